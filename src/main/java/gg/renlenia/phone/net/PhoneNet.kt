package gg.renlenia.phone.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import gg.renlenia.phone.EmoteHideState
import gg.renlenia.phone.ui.CityMapImage
import gg.renlenia.phone.update.AutoUpdater
import gg.renlenia.phone.weapon.WeaponClient
import gg.renlenia.phone.weapon.WeaponSounds
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2960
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

    private fun JsonObject.strOrNull(k: String): String? =
        get(k)?.takeIf { !it.isJsonNull }?.asString

    private fun argb(hex: String?, fallback: Int): Int {
        if (hex == null) return fallback
        val s = hex.trim().removePrefix("#")
        if (s.length != 6) return fallback
        // A sign is accepted here, so "-12345" parses and ORing it with the alpha byte yields a
        // negative colour rather than the fallback.
        val v = s.toIntOrNull(16) ?: return fallback
        return (0xFF shl 24) or v
    }
    private fun parseFeedItems(o: JsonObject): List<PhoneData.FeedEntry> {
        val arr = o.getAsJsonArray("items") ?: return emptyList()
        return arr.mapNotNull { e ->
            val j = e.asJsonObject
            // Feed items without an author are dropped; every other field falls back to an empty
            // or zero default.
            val author = j.strOrNull("author") ?: return@mapNotNull null
            PhoneData.FeedEntry(
                author, j.strOrNull("caption") ?: "", j.get("likes")?.asInt ?: 0,
                j.get("id")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                j.get("accent")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                j.strOrNull("authorUuid") ?: "",
                j.get("img")?.asBoolean ?: false, j.get("comments")?.asInt ?: 0,
                j.get("ts")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                j.strOrNull("loc"), j.get("liked")?.asBoolean ?: false
            )
        }
    }
    private fun decodeCityMap(base64: String) {
        val mc = class_310.method_1551()
        mc.execute {
            try {
                val bytes = Base64.getDecoder().decode(base64)
                val img = class_1011.method_4309(ByteArrayInputStream(bytes))
                val tex = class_1043({ "mrp_citymap" }, img)
                val locId = class_2960.method_60655("mrp_phone", "citymap")
                // The previous map texture is released before the new one is registered under the
                // same id, and a failure in that release is ignored.
                PhoneData.cityMapLoc?.let { runCatching { mc.method_1531().method_4615(it) } }
                mc.method_1531().method_4616(locId, tex)
                PhoneData.cityMapLoc = locId
                PhoneData.cityMapMissing = false
            } catch (_: Throwable) {
                // undecodable map: keep the previous state
            }
        }
    }
    private fun checkUpdate(client: class_310) {
        val latest = PhoneData.latestVersion ?: return
        // updateNotified is never reset, so the chat notice and AutoUpdater.check() fire at most
        // once per game session.
        if (!updateNotified && isNewer(latest, modVersion())) {
            updateNotified = true
            AutoUpdater.check()
            val msg = class_2561.method_43470("[server.example] ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("Neue Version ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("v$latest").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(" wird geladen — beim nächsten Spielstart ist sie drin.").method_27692(class_124.field_1068))
            client.field_1705.method_1743().method_1812(msg)
        }
    }
    private fun parseAccentHex(hex: String?): Int {
        // The "#" is stripped before trimming, so " #ABCDEF" with a leading space fails the length
        // check and falls back to the default accent.
        val h = hex?.removePrefix("#")?.trim()?.takeIf { it.length == 6 }
            ?: return 0xFF5A6472.toInt() // default accent
        // Parsing as Long and masking to 24 bits keeps the alpha always 0xFF; for example "3A7BD5"
        // gives 0xFF3A7BD5.
        val rgb = runCatching { h.toLong(16).toInt() }.getOrNull() ?: return 0xFF5A6472.toInt()
        return (0xFF shl 24) or (rgb and 0xFFFFFF)
    }
    private fun parseLayoutApps(arr: JsonArray?): List<PhoneData.LayoutApp>? {
        // A null result means the layout was absent, which is distinct from an empty list.
        if (arr == null) return null
        val out = ArrayList<PhoneData.LayoutApp>(arr.size())
        for (el in arr) {
            // Entries that are not objects or that lack an id are skipped, and label falls back to
            // the id.
            val j = runCatching { el.asJsonObject }.getOrNull() ?: continue
            val id = j.strOrNull("id") ?: continue
            out.add(PhoneData.LayoutApp(id, j.strOrNull("label") ?: id, parseAccentHex(j.strOrNull("accent"))))
        }
        return out
    }
    fun modVersion(): String {
        val v = FabricLoader.getInstance().getModContainer("mrp_phone").map({ it.metadata.version.friendlyString }).orElse("0.0.0"); return v
    }
    private fun isNewer(a: String, b: String): Boolean {
        // Each dot-separated part keeps only its digits, and a part with no digits counts as 0, so
        // "1.2.3-beta" reads as [1, 2, 3] and "1.x" as [1, 0].
        fun parts(v: String): List<Int> = v.split('.').map { p -> p.filter { it.isDigit() }.toIntOrNull() ?: 0 }
        val pa = parts(a); val pb = parts(b)
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" are equal and neither is newer.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Число из JSON или [def], если поля нет, оно null или не конечное. */
    private fun readFloatOr(j: JsonObject, name: String, def: Float): Float {
        val e = j[name]
        val v = if (e == null || e.isJsonNull) def else e.asFloat
        // abs() is false for NaN, so NaN and both infinities fall back to def as well.
        return if (abs(v) <= Float.MAX_VALUE) v else def
    }

    private fun parseUuids(o: JsonObject, k: String): List<UUID> =
        o.getAsJsonArray(k)?.mapNotNull {
            // Malformed UUID strings are skipped. A missing array yields an empty list.
            try { UUID.fromString(it.asString) } catch (_: Throwable) { null }
        } ?: emptyList()

    private fun parseVehPersons(o: JsonObject, key: String): List<PhoneData.VehPerson> =
        o.getAsJsonArray(key)?.mapNotNull {
            val j = it.asJsonObject
            // Entries without a uuid are skipped, and a missing name defaults to "Spieler".
            val u = j.strOrNull("uuid") ?: return@mapNotNull null
            PhoneData.VehPerson(u, j.strOrNull("name") ?: "Spieler")
        } ?: emptyList()

    /** База версии до суффиксов вида "+mc1.21" / "-dev" — только числа через точку. */
    private fun versionParts(v: String): List<Int> =
        v.takeWhile { it.isDigit() || it == '.' }.split(".").mapNotNull { it.toIntOrNull() }

    private fun handlePayload(payload: PhonePayload, context: ClientPlayNetworking.Context) {
        val json = payload.json
        // The json is captured here, and handling is queued on the client executor. Any throwable
        // is reported instead of escaping the task.
        context.client().execute {
            try { handle(json, context.client()) } catch (t: Throwable) { reportError("net.handle", t) }
        }
    }

    private fun modVersion(it: ModContainer) = it.metadata.version.friendlyString

    /** Декодирует base64-картинку поста и регистрирует её как текстуру. */
    private fun decodeInstaImageTask(id: Long, base64: String, mc: class_310) {
        try {
            val bytes = Base64.getDecoder().decode(base64)
            val img = class_1011.method_4309(ByteArrayInputStream(bytes))
            val tex = class_1043({ "mrp_insta_$id" }, img)
            val loc = class_2960.method_60655("mrp_phone", "insta/$id")
            mc.method_1531().method_4616(loc, tex)
            // The aspect ratio is stored only when the divisor is positive, which avoids dividing
            // by zero. A missing aspect does not block the texture from being registered.
            if (img.method_4323() > 0) PhoneData.instaImgAspect[id] = img.method_4307().toFloat() / img.method_4323()
            PhoneData.instaImg[id] = loc
        } catch (_: Throwable) {
            // битая/неподдерживаемая картинка — тихо пропускаем
        }
        // Cleared even when decoding fails, so a broken image never stays pending forever.
        PhoneData.instaImgPending.remove(id)
    }

    /** Как [decodeInstaImageTask], но для сторис (отдельные Identifier и id). */
    private fun decodeStoryImageTask(id: Long, base64: String, mc: class_310) {
        try {
            val bytes = Base64.getDecoder().decode(base64)
            val img = class_1011.method_4309(ByteArrayInputStream(bytes))
            val tex = class_1043({ "mrp_story_$id" }, img)
            val loc = class_2960.method_60655("mrp_phone", "story/$id")
            mc.method_1531().method_4616(loc, tex)
            if (img.method_4323() > 0) PhoneData.instaStoryImgAspect[id] = img.method_4307().toFloat() / img.method_4323()
            PhoneData.instaStoryImg[id] = loc
        } catch (_: Throwable) {
        }
        // Cleared on failure too, so the story id does not stay pending.
        PhoneData.instaStoryImgPending.remove(id)
    }
}
