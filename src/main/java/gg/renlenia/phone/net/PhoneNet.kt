package gg.renlenia.phone.net

import com.google.gson.JsonObject
import gg.renlenia.phone.EmoteHideState
import gg.renlenia.phone.ui.CityMapImage
import gg.renlenia.phone.weapon.WeaponClient
import gg.renlenia.phone.weapon.WeaponSounds
import java.util.concurrent.ConcurrentHashMap
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_442
import net.minecraft.class_5498
import org.slf4j.LoggerFactory

/**
 * Client-Netzwerk des Phones. Registriert das Custom-Payload-Paar (S2C+C2S),
 * empfängt Server-Nachrichten und sendet JSON-Pakete an den Server.
 */
object PhoneNet {

    private var updateNotified = false

    // Hello wird beim Join bis zur Bestätigung mehrfach gesendet.
    @Volatile private var helloTries = 0
    @Volatile private var tickCounter = 0
    /** Frist für den clientseitigen Disconnect nach `net.leave` (ms epoch). */
    @Volatile private var leaveDeadline: Long = 0
    @Volatile private var emoteCamPrev: class_5498? = null

    fun init() {
        PayloadTypeRegistry.playS2C().register(PhonePayload.TYPE, PhonePayload.CODEC)
        PayloadTypeRegistry.playC2S().register(PhonePayload.TYPE, PhonePayload.CODEC)

        // Server → Client.
        ClientPlayNetworking.registerGlobalReceiver(PhonePayload.TYPE) { payload, context -> handlePayload(payload, context) }

        // Beim Beitritt State leeren und den Handshake anstoßen — mit Retry, bis der Server bestätigt.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            PhoneData.reset(); TabletData.reset(); TradeData.clear(); AdminJailData.reset()
            // A new connection should be able to show the update notice again.
            updateNotified = false // pro Verbindung zurücksetzen
            helloTries = 12
            EmoteHideState.clear() // Emote-Ausblenden zurücksetzen
            // Stadtkarten-Zustand pro Sitzung zurücksetzen.
            CityMapImage.resetForRejoin()
            sendHello()
        }

        // Den Handshake (erneut) senden, sobald der verbundene Server unseren Kanal registriert hat.
        C2SPlayChannelEvents.REGISTER.register { _, _, _, channels ->
            if (channels.any { it == PhonePayload.ID }) {
                // Re-arm the retry budget, since registration can happen after the join hello was
                // already sent and lost.
                helloTries = 12
                sendHello()
            }
        }

        // Frist für Netzwerk-Verlassen prüfen; Hello-Retry: solange noch nicht verbunden,
        // alle 20 Ticks erneut senden (begrenzt pro Join).
        ClientTickEvents.END_CLIENT_TICK.register {
            // A deadline of 0 means no leave is pending; clientDisconnect clears it, so this fires
            // only once.
            if (leaveDeadline != 0L && System.currentTimeMillis() >= leaveDeadline) clientDisconnect()
            // Retrying stops once the server has confirmed (connected) or the budget set at join
            // or channel registration runs out.
            if (helloTries <= 0 || PhoneData.connected) return@register
            // The counter is shared across joins and never reset, so the first retry may come
            // after fewer than 20 ticks.
            if (++tickCounter % 20 != 0) return@register
            // With 12 tries at one every 20 ticks, the hello is retried for about 12 seconds at 20
            // ticks per second.
            helloTries--; sendHello()
        }

        // Beim Verlassen alles zurücksetzen, damit der nächste Login neu lädt.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            PhoneData.reset(); TabletData.reset(); TradeData.clear(); AdminJailData.reset(); helloTries = 0
            // Clearing the deadline keeps a pending leave from disconnecting the next session.
            leaveDeadline = 0L; EmoteHideState.clear()
            WeaponClient.clear() // Waffen-Client-State beim Disconnect freigeben
            WeaponSounds.clearPending()
        }
    }

    /**
     * Der Handshake: der Client meldet seine Mod-Version und seine Feature-Capabilities.
     */
    private fun sendHello() {
        val hello = JsonObject().apply {
            addProperty("t", "hello")
            addProperty("mod", modVersion())
            addProperty("cc", true)
            addProperty("mg", true)
            addProperty("tr", true)
            addProperty("np", true)
            addProperty("aj", true)
        }
        send(hello.toString())
    }

    /** Drosselung der Fehlerberichte: max. 20 pro Minute, je (Stelle|Klasse) max. 1 pro Minute. */
    private val errSeen = ConcurrentHashMap<String, Long>()
    @Volatile private var errWindowStart = 0L
    @Volatile private var errCount = 0

    fun reportError(where: String, t: Throwable) {
        runCatching {
            val now = System.currentTimeMillis()
            // The window is fixed and resets 60 s after its start rather than sliding: with 20
            // reports at second 59, up to 20 more may go out at second 61.
            if (now - errWindowStart > 60_000L) { errWindowStart = now; errCount = 0 }
            if (errCount >= 20) return
            // Anonymous classes have a blank simple name, so the full name is used instead.
            val cls = t.javaClass.simpleName.ifBlank { t.javaClass.name }
            val key = "$where|$cls"
            val last = errSeen[key]
            // Each (where|class) pair is reported at most once a minute, and a report suppressed
            // here does not count toward the 20 per window.
            if (last != null && now - last < 60_000L) return
            errSeen[key] = now; errCount++
            val screen = runCatching {
                class_310.method_1551().field_1755?.javaClass?.simpleName
            }.getOrNull().orEmpty()
            send(JsonObject().apply {
                addProperty("t", "clienterror")
                // Fields are cut to fixed lengths so a report stays small and well below the send
                // limit.
                addProperty("where", where.take(60))
                addProperty("cls", cls.take(80))
                addProperty("msg", (t.message ?: "").take(300))
                addProperty("mod", modVersion())
                addProperty("screen", screen.take(60))
            }.toString())
        }
    }

    /**
     * Sendet JSON an den Server. Pakete über 32000 Byte werden verworfen;
     * ohne Server, der den Kanal kennt, ist der Aufruf ein No-op.
     */
    fun send(json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Oversized payloads are dropped rather than truncated, because a cut JSON string would
        // not parse on the server.
        if (bytes.size > 32000) {
            LoggerFactory.getLogger("mrp_phone").warn(
                "Payload zu groß ({} B > 32000) — verworfen statt Verbindung zu riskieren.",
                bytes.size,
            )
            return
        }
        // Without a server that registered the channel, send is a silent no-op, so early hellos
        // before registration are simply lost; the retry in the tick handler covers that.
        if (ClientPlayNetworking.canSend(PhonePayload.TYPE)) {
            runCatching { ClientPlayNetworking.send(PhonePayload(json)) }
        }
    }

    /** Fordert die App `app` beim Server an. */
    fun request(app: String) {
        send(JsonObject().apply {
            addProperty("t", "req")
            addProperty("app", app)
        }.toString())
    }

    /** Meldet dem Server, dass das Phone geöffnet wurde. */
    fun open() = send("""{"t":"open"}""")

    fun close() = send("""{"t":"close"}""")

    /**
     * Bittet den Server, das Netzwerk zu verlassen. Trennt der Server nicht
     * innerhalb von 2 s, trennt der Client selbst (siehe Tick-Handler).
     * Liefert `false`, wenn der Kanal nicht verfügbar ist.
     */
    fun leaveNetwork(): Boolean {
        if (!ClientPlayNetworking.canSend(PhonePayload.TYPE)) return false
        send("""{"t":"net.leave"}""")
        // If the server has not dropped the connection after 2 s, the tick handler disconnects on
        // its own.
        leaveDeadline = System.currentTimeMillis() + 2000L // Notanker gegen Server-Schweigen
        return true
    }

    /** Trennt die Verbindung clientseitig; scheitert das, wird ersatzweise getrennt und der Titelbildschirm geöffnet. */
    private fun clientDisconnect() {
        leaveDeadline = 0L
        val mc = class_310.method_1551()
        // If the normal disconnect throws, fall back to a plain disconnect with a reason and open
        // the title screen; each step is guarded so one failure does not skip the next.
        runCatching { mc.method_18096(class_442(), false) }.onFailure {
            runCatching { mc.method_73360(class_2561.method_43470("Netzwerk verlassen")) }
            runCatching { mc.method_1507(class_442()) }
        }
    }

    /** Meldet dem Server, dass die Karte benutzt wurde. */
    fun mapUsed() = send("""{"t":"map.used"}""")

    /** Fordert beim Server eine Voice-Session an. */
    fun requestVoiceSession() = send("""{"t":"voice.session"}""")

    /**
     * Übernimmt die Fahrzeug-Tunings (scale, yaw, x, y, z) vom Server; nicht mehr
     * gelieferte Einträge werden entfernt, fehlerhafte Einträge übersprungen.
     */
    private fun applyVehTune(keys: JsonObject?) {
        if (keys == null) return
        val next = HashMap<String, FloatArray>()
        for ((k, v) in keys.entrySet()) {
            runCatching {
                val j = v.asJsonObject
                // A missing field falls back to its default; a wrongly typed field throws and the
                // whole entry is skipped.
                fun f(name: String, def: Float): Float = if (j.has(name)) j.get(name).asFloat else def
                next[k] = floatArrayOf(f("scale", 1.0f), f("yaw", 0.0f), f("x", 0.0f), f("y", 0.0f), f("z", 0.0f))
            }
        }
        // Drop tunings the server no longer sends first, then overwrite the rest, so the map ends
        // up holding exactly the entries parsed this round; an entry that failed to parse is
        // removed too.
        PhoneData.vehicleTune.keys.retainAll(next.keys)
        PhoneData.vehicleTune.putAll(next)
    }
}
