/*
 * Runs the client side of the phone's server link, with one custom payload type registered in both
 * directions that carries a JSON string. On join, init's hooks reset the client-side state and
 * send a hello. A tick hook repeats the hello every 20 ticks until the server's own "hello" sets
 * PhoneData.connected or the retry budget runs out. Incoming payloads go through handlePayload
 * onto the client's executor. From there, handle parses them and dispatches on "t" to helpers that
 * write into PhoneData, TabletData, TradeData, AdminJailData and other UI state, or open screens.
 * Outgoing messages all pass through send, and handling failures go back to the server through the
 * throttled reportError.
 */
package gg.renlenia.phone.net

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import gg.renlenia.phone.EmoteHideState
import gg.renlenia.phone.render.SeaMask
import gg.renlenia.phone.ui.AdminJailScreen
import gg.renlenia.phone.ui.AppearancePickerScreen
import gg.renlenia.phone.ui.AppearanceScreen
import gg.renlenia.phone.ui.AusweisCardScreen
import gg.renlenia.phone.ui.CallScreen
import gg.renlenia.phone.ui.CityMapImage
import gg.renlenia.phone.ui.DealerScreen
import gg.renlenia.phone.ui.FuelScreen
import gg.renlenia.phone.ui.GarmentCache
import gg.renlenia.phone.ui.HeadCache
import gg.renlenia.phone.ui.MgBoardScreen
import gg.renlenia.phone.ui.MouthState
import gg.renlenia.phone.ui.PhonePoseState
import gg.renlenia.phone.ui.PreviewMannequin
import gg.renlenia.phone.ui.SelfiePoseState
import gg.renlenia.phone.ui.Sfx
import gg.renlenia.phone.ui.TradeScreen
import gg.renlenia.phone.ui.VehProdScreen
import gg.renlenia.phone.ui.VehicleMenuScreen
import gg.renlenia.phone.ui.VideoCallScreen
import gg.renlenia.phone.update.AutoUpdater
import gg.renlenia.phone.voice.VoiceManager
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
import net.minecraft.class_437
import net.minecraft.class_442
import net.minecraft.class_5498
import org.slf4j.LoggerFactory

/**
 * Client-Netzwerk des Phones. Registriert das Custom-Payload-Paar (S2C+C2S),
 * empfängt Server-Nachrichten und sendet JSON-Pakete an den Server.
 */
object PhoneNet {
    /**
     * Set by checkUpdate when it shows the update notice, and cleared on JOIN. A newer version is
     * therefore announced at most once per connection.
     */
    private var updateNotified = false

    // Hello wird beim Join bis zur Bestätigung mehrfach gesendet.
    @Volatile private var helloTries = 0
    /**
     * Counts only the ticks that reach the retry check while a hello is still pending. It is never
     * reset, so the first retry after a join comes on whichever later tick makes it a multiple of
     * 20, within 1 to 20 ticks.
     */
    @Volatile private var tickCounter = 0
    /** Frist für den clientseitigen Disconnect nach `net.leave` (ms epoch). */
    @Volatile private var leaveDeadline: Long = 0
    @Volatile private var emoteCamPrev: class_5498? = null

    /**
     * Needs to run once, before any connection. It registers the payload codec for both
     * directions, the receiver, and the four lifecycle hooks that drive the handshake and the
     * resets.
     */
    fun init() {
        // The S2C registration lets the receiver decode server messages. The C2S one is what lets
        // send's canSend check pass once the server announces the channel.
        PayloadTypeRegistry.playS2C().register(PhonePayload.TYPE, PhonePayload.CODEC)
        PayloadTypeRegistry.playC2S().register(PhonePayload.TYPE, PhonePayload.CODEC)

        // Server → Client.
        ClientPlayNetworking.registerGlobalReceiver(PhonePayload.TYPE) { payload, context -> handlePayload(payload, context) }

        // Beim Beitritt State leeren und den Handshake anstoßen — mit Retry, bis der Server bestätigt.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            PhoneData.reset(); TabletData.reset(); TradeData.clear(); AdminJailData.reset()
            updateNotified = false // pro Verbindung zurücksetzen
            // Retry budget for this join. At 20 ticks per retry, 12 tries cover about 240 ticks,
            // roughly twelve seconds at the usual 20 ticks per second.
            helloTries = 12
            EmoteHideState.clear() // Emote-Ausblenden zurücksetzen
            // Stadtkarten-Zustand pro Sitzung zurücksetzen.
            CityMapImage.resetForRejoin()
            // This first hello is dropped by send when the server has not yet registered the
            // channel. The REGISTER hook and the tick retries cover that case.
            sendHello()
        }

        // Den Handshake (erneut) senden, sobald der verbundene Server unseren Kanal registriert hat.
        C2SPlayChannelEvents.REGISTER.register { _, _, _, channels ->
            if (channels.any { it == PhonePayload.ID }) {
                // Restores the full retry budget, because the earlier hellos may have been sent
                // before the channel existed and so were never delivered.
                helloTries = 12
                sendHello()
            }
        }

        // Frist für Netzwerk-Verlassen prüfen; Hello-Retry: solange noch nicht verbunden,
        // alle 20 Ticks erneut senden (begrenzt pro Join).
        ClientTickEvents.END_CLIENT_TICK.register {
            // Runs every tick whatever the connection state. clientDisconnect zeroes the deadline
            // first, so this fires at most once per leaveNetwork call.
            if (leaveDeadline != 0L && System.currentTimeMillis() >= leaveDeadline) clientDisconnect()
            // Retries stop once the server's "hello" has set connected, or once the budget from
            // JOIN or REGISTER is used up.
            if (helloTries <= 0 || PhoneData.connected) return@register
            // Pre-increment, so a retry happens only on ticks where the counter reaches 20, 40, 60
            // and so on.
            if (++tickCounter % 20 != 0) return@register
            // With a budget of 12, this adds at most 12 hellos after the immediate one from JOIN
            // or REGISTER.
            helloTries--; sendHello()
        }

        // Beim Verlassen alles zurücksetzen, damit der nächste Login neu lädt.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            PhoneData.reset(); TabletData.reset(); TradeData.clear(); AdminJailData.reset(); helloTries = 0
            // Clearing the deadline keeps a leave request that is still pending from disconnecting
            // a later session.
            leaveDeadline = 0L; EmoteHideState.clear()
            WeaponClient.clear() // Waffen-Client-State beim Disconnect freigeben
            // Drops weapon sounds that were queued but not yet played, so they do not carry over
            // into the next server.
            WeaponSounds.clearPending()
        }
    }

    /**
     * Der Handshake: der Client meldet seine Mod-Version und seine Feature-Capabilities.
     */
    private fun sendHello() {
        // "t" is the kind the server dispatches on, and "mod" lets the server compare versions and
        // answer with latestVersion. The remaining boolean keys are the capability flags, all sent
        // as true.
        val hello = JsonObject().apply {
            addProperty("t", "hello")
            addProperty("mod", modVersion())
            addProperty("cc", true)
            addProperty("mg", true)
            addProperty("tr", true)
            addProperty("np", true)
            addProperty("aj", true)
        }
        // A no-op while the channel is not sendable, which is why init resends on channel
        // registration and on ticks.
        send(hello.toString())
    }

    /** Drosselung der Fehlerberichte: max. 20 pro Minute, je (Stelle|Klasse) max. 1 pro Minute. */
    private val errSeen = ConcurrentHashMap<String, Long>()
    /**
     * Start of the current fixed 60-second reporting window. A new window begins with the first
     * report that arrives more than 60 s after this.
     */
    @Volatile private var errWindowStart = 0L
    /**
     * Reports sent in the current window. It is only incremented when a report actually goes out.
     */
    @Volatile private var errCount = 0

    /**
     * Everything runs inside runCatching, so reporting can never throw back into its caller, such
     * as handlePayload. Example: the same where and class at 0 s and again at 30 s sends only the
     * first report. At 61 s it goes out again, if the window total is still under 20.
     */
    fun reportError(where: String, t: Throwable) {
        runCatching {
            val now = System.currentTimeMillis()
            // The window is fixed rather than sliding. Twenty reports at 59 s can be followed by
            // twenty more at 61 s.
            if (now - errWindowStart > 60_000L) { errWindowStart = now; errCount = 0 }
            // The global cap is checked before the per-key check, so reports dropped here do not
            // update the key's timestamp.
            if (errCount >= 20) return
            // Anonymous and some synthetic classes have a blank simple name, so the fully
            // qualified name is used for them instead.
            val cls = t.javaClass.simpleName.ifBlank { t.javaClass.name }
            val key = "$where|$cls"
            val last = errSeen[key]
            // A key seen within the last 60 s is dropped. Otherwise its timestamp is refreshed
            // below. Entries are overwritten and never removed.
            if (last != null && now - last < 60_000L) return
            errSeen[key] = now; errCount++
            val screen = runCatching {
                // Class name of the screen open on the client, if any, as context for the report.
                // It is an empty string when there is none or the lookup fails.
                class_310.method_1551().field_1755?.javaClass?.simpleName
            }.getOrNull().orEmpty()
            send(JsonObject().apply {
                addProperty("t", "clienterror")
                // Fields are cut to fixed lengths, which keeps a report far below send's
                // 32000-byte limit however long the exception message is.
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
        // The limit counts UTF-8 bytes, not characters. A 20000-character string of two-byte
        // characters is 40000 bytes and is dropped.
        val bytes = json.toByteArray(Charsets.UTF_8)
        if (bytes.size > 32000) {
            LoggerFactory.getLogger("mrp_phone").warn(
                "Payload zu groß ({} B > 32000) — verworfen statt Verbindung zu riskieren.",
                bytes.size,
            )
            return
        }
        // Before the server has registered the channel, the message is dropped silently. A send
        // that throws is swallowed too, so callers never see a failure.
        if (ClientPlayNetworking.canSend(PhonePayload.TYPE)) {
            runCatching { ClientPlayNetworking.send(PhonePayload(json)) }
        }
    }

    /** Fordert die App `app` beim Server an. */
    fun request(app: String) {
        // Built through JsonObject rather than a string template, so any quotes or backslashes in
        // the app name are escaped correctly.
        send(JsonObject().apply {
            addProperty("t", "req")
            addProperty("app", app)
        }.toString())
    }

    /** Meldet dem Server, dass das Phone geöffnet wurde. */
    fun open() = send("""{"t":"open"}""")

    /**
     * Counterpart to open, sent as a fixed JSON literal.
     */
    fun close() = send("""{"t":"close"}""")

    /**
     * Bittet den Server, das Netzwerk zu verlassen. Trennt der Server nicht
     * innerhalb von 2 s, trennt der Client selbst (siehe Tick-Handler).
     * Liefert `false`, wenn der Kanal nicht verfügbar ist.
     */
    fun leaveNetwork(): Boolean {
        // Checked before anything else, so no disconnect deadline is armed when the leave message
        // could not have gone out.
        if (!ClientPlayNetworking.canSend(PhonePayload.TYPE)) return false
        send("""{"t":"net.leave"}""")
        // The END_CLIENT_TICK hook compares this deadline with the current time on every tick and
        // calls clientDisconnect once it has passed.
        leaveDeadline = System.currentTimeMillis() + 2000L // Notanker gegen Server-Schweigen
        return true
    }

    /** Trennt die Verbindung clientseitig; scheitert das, wird ersatzweise getrennt und der Titelbildschirm geöffnet. */
    private fun clientDisconnect() {
        // Cleared first, so the tick hook cannot call this again on the next tick, even if every
        // attempt below throws.
        leaveDeadline = 0L
        val mc = class_310.method_1551()
        // The first attempt passes a fresh class_442 and false. Only if it throws are the two
        // fallbacks tried, each in its own runCatching so one failing does not skip the other.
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
        // A reply without a tune object changes nothing. Existing tunes are kept rather than
        // cleared.
        if (keys == null) return
        // Filled completely before vehicleTune is touched, so the removal below compares against
        // the full new key set.
        val next = HashMap<String, FloatArray>()
        for ((k, v) in keys.entrySet()) {
            // A malformed entry is skipped, for example one that is not an object or has a
            // non-numeric field. Since it never enters next, retainAll also removes any older tune
            // stored for that key.
            runCatching {
                val j = v.asJsonObject
                // A missing field takes its neutral default, which is scale 1 and 0 for yaw and
                // the offsets.
                fun f(name: String, def: Float): Float = if (j.has(name)) j.get(name).asFloat else def
                // Positional layout, with index 0 as scale, 1 as yaw and 2 to 4 as x, y, z.
                // Readers of vehicleTune depend on this order.
                next[k] = floatArrayOf(f("scale", 1.0f), f("yaw", 0.0f), f("x", 0.0f), f("y", 0.0f), f("z", 0.0f))
            }
        }
        // retainAll on the keys view removes the map entries whose key the server no longer sends.
        // putAll then adds or overwrites the rest.
        PhoneData.vehicleTune.keys.retainAll(next.keys)
        PhoneData.vehicleTune.putAll(next)
    }

    /**
     * An absent key and an explicit JSON null both give null.
     */
    private fun JsonObject.strOrNull(k: String): String? =
        get(k)?.takeIf { !it.isJsonNull }?.asString

    /**
     * Accepts exactly six hex digits, with an optional leading '#' and surrounding spaces.
     * Example: " #1a2b3c" becomes 0xFF1A2B3C, while "#FFF" or an eight-digit value returns the
     * fallback.
     */
    private fun argb(hex: String?, fallback: Int): Int {
        if (hex == null) return fallback
        val s = hex.trim().removePrefix("#")
        if (s.length != 6) return fallback
        val v = s.toIntOrNull(16) ?: return fallback
        // The alpha byte is always forced to fully opaque, so server colours cannot carry
        // transparency.
        return (0xFF shl 24) or v
    }
    /**
     * An entry without "author" is dropped. Missing numbers default to 0 and missing flags to
     * false, and the location stays null when absent.
     */
    private fun parseFeedItems(o: JsonObject): List<PhoneData.FeedEntry> {
        val arr = o.getAsJsonArray("items") ?: return emptyList()
        return arr.mapNotNull { e ->
            val j = e.asJsonObject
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
    /**
     * Decoding and texture registration are queued on the client executor rather than done inline.
     * The texture's id is the same on every call, so each new map replaces the one before.
     */
    private fun decodeCityMap(base64: String) {
        val mc = class_310.method_1551()
        mc.execute {
            try {
                // Any step from here on that throws leaves cityMapLoc and cityMapMissing exactly
                // as they were.
                val bytes = Base64.getDecoder().decode(base64)
                val img = class_1011.method_4309(ByteArrayInputStream(bytes))
                val tex = class_1043({ "mrp_citymap" }, img)
                val locId = class_2960.method_60655("mrp_phone", "citymap")
                // The texture registered for the previous map is released before the new one is
                // registered. A failure to release is ignored.
                PhoneData.cityMapLoc?.let { runCatching { mc.method_1531().method_4615(it) } }
                mc.method_1531().method_4616(locId, tex)
                // Set only after registration succeeds, so readers never see a location that has
                // no texture behind it.
                PhoneData.cityMapLoc = locId
                PhoneData.cityMapMissing = false
            } catch (_: Throwable) {
                // undecodable map: keep the previous state
            }
        }
    }
    private fun checkUpdate(client: class_310) {
        // Nothing happens until a server "hello" has supplied latestVersion.
        val latest = PhoneData.latestVersion ?: return
        // updateNotified is reset on each join, so the chat notice and AutoUpdater.check() fire at most
        // once per connection.
        if (!updateNotified && isNewer(latest, modVersion())) {
            // Set before the notice and the updater run, so a later "hello" on the same connection
            // cannot trigger them a second time.
            updateNotified = true
            // The updater is started before the chat line is shown.
            AutoUpdater.check()
            // The notice is built from four separately coloured text parts and posted to the chat
            // display below.
            val msg = class_2561.method_43470("[server.example] ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("Neue Version ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("v$latest").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(" wird geladen — beim nächsten Spielstart ist sie drin.").method_27692(class_124.field_1068))
            client.field_1705.method_1743().method_1812(msg)
        }
    }
    /**
     * Like argb, but it trims after removing '#', masks the value to 24 bits, and falls back to a
     * fixed default accent instead of a caller-supplied fallback. Example: "#334455" becomes
     * 0xFF334455.
     */
    private fun parseAccentHex(hex: String?): Int {
        // Null input, or anything that is not six characters after cleanup, returns the default.
        val h = hex?.removePrefix("#")?.trim()?.takeIf { it.length == 6 }
            ?: return 0xFF5A6472.toInt() // default accent
        // Non-hex text such as "zzzzzz" fails to parse and also returns the default.
        val rgb = runCatching { h.toLong(16).toInt() }.getOrNull() ?: return 0xFF5A6472.toInt()
        return (0xFF shl 24) or (rgb and 0xFFFFFF)
    }
    /**
     * Returns null when no array is present, so state keeps the old layout. An empty array gives
     * an empty list, which clears it.
     */
    private fun parseLayoutApps(arr: JsonArray?): List<PhoneData.LayoutApp>? {
        if (arr == null) return null
        val out = ArrayList<PhoneData.LayoutApp>(arr.size())
        for (el in arr) {
            // Entries that are not objects, or that lack an "id", are skipped. A missing label
            // falls back to the id.
            val j = runCatching { el.asJsonObject }.getOrNull() ?: continue
            val id = j.strOrNull("id") ?: continue
            out.add(PhoneData.LayoutApp(id, j.strOrNull("label") ?: id, parseAccentHex(j.strOrNull("accent"))))
        }
        return out
    }
    /**
     * Returns "0.0.0" when no mod container with this id is loaded. Any server version with a
     * non-zero part then counts as newer.
     */
    fun modVersion(): String {
        val v = FabricLoader.getInstance().getModContainer("mrp_phone").map { modVersion(it) }.orElse("0.0.0"); return v
    }
    /**
     * Compares version parts numerically from the left, padding the shorter list with zeros.
     * Example: "1.10.0" against "1.9.5" gives true, because 10 > 9. "1.2" against "1.2.0" is equal
     * and gives false.
     */
    private fun isNewer(a: String, b: String): Boolean {
        // Only the numeric base counts (versionParts), so "1.2.3+mc1.21" reads as [1, 2, 3].
        val pa = versionParts(a); val pb = versionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        // Equal versions are not newer, so no notice is shown.
        return false
    }

    /** Число из JSON или [def], если поля нет, оно null или не конечное. */
    private fun readFloatOr(j: JsonObject, name: String, def: Float): Float {
        // An absent key or JSON null gives the default. A non-numeric string would throw in
        // asFloat, which is why callers check numOrNull first.
        val e = j[name]
        val v = if (e == null || e.isJsonNull) def else e.asFloat
        // NaN and the infinities both fail this test, since abs(NaN) <= MAX_VALUE is false, so
        // they fall back to the default.
        return if (abs(v) <= Float.MAX_VALUE) v else def
    }

    private fun parseUuids(o: JsonObject, k: String): List<UUID> =
        o.getAsJsonArray(k)?.mapNotNull {
            // Strings that are not valid UUIDs are skipped. A missing array gives an empty list,
            // which callers store as "no players".
            try { UUID.fromString(it.asString) } catch (_: Throwable) { null }
        } ?: emptyList()

    private fun parseVehPersons(o: JsonObject, key: String): List<PhoneData.VehPerson> =
        o.getAsJsonArray(key)?.mapNotNull {
            // A non-object entry throws here, outside any catch in this helper. That ends the
            // handling of the whole message and is reported through handlePayload.
            val j = it.asJsonObject
            // Entries without "uuid" are dropped. A missing name defaults to "Spieler".
            val u = j.strOrNull("uuid") ?: return@mapNotNull null
            PhoneData.VehPerson(u, j.strOrNull("name") ?: "Spieler")
        } ?: emptyList()

    /** База версии до суффиксов вида "+mc1.21" / "-dev" — только числа через точку. */
    private fun versionParts(v: String): List<Int> =
        v.takeWhile { it.isDigit() || it == '.' }.split(".").mapNotNull { it.toIntOrNull() }

    /**
     * The JSON is taken from the payload right away, and handling is deferred to the client's
     * executor. Any throwable from handle is reported under "net.handle" instead of escaping.
     */
    private fun handlePayload(payload: PhonePayload, context: ClientPlayNetworking.Context) {
        val json = payload.json
        context.client().execute {
            try { handle(json, context.client()) } catch (t: Throwable) { reportError("net.handle", t) }
        }
    }

    /**
     * Applies one server message (on the client thread): parses it and dispatches on its "t".
     * A reply to a client request comes under the request's name; `{"t":"req","app":X}` is answered
     * as `{"t":"req","app":X, ...}` with the keys of "state". An unknown kind, or a key that is
     * missing or of the wrong type, leaves the state as it was.
     */
    private fun handle(json: String, client: class_310) {
        // Malformed JSON throws from the parser and is reported by handlePayload. Valid JSON that
        // is not an object is ignored quietly.
        val o = JsonParser.parseString(json) as? JsonObject ?: return
        // Messages without a "t" kind are ignored.
        val t = o.textOrNull("t") ?: return
        // One timestamp per message, shared by every field set below. Fields such as smsNotifyAt
        // and lookAt record when that message arrived.
        val now = System.currentTimeMillis()
        when (t) {
            "hello" -> {
                // Link flags are applied first. Then "enabled" defaults to true when absent, and
                // connected is set, which stops the tick hook's hello retries.
                link(o)
                o.bool("vehicleMeshesEnabled") { PhoneData.vehicleMeshesEnabled = it }
                o.str("latestVersion") { PhoneData.latestVersion = it }
                PhoneData.enabled = o.boolOrNull("enabled") ?: true
                PhoneData.connected = true
                // Runs after latestVersion has been stored, so the comparison uses this hello's
                // value.
                checkUpdate(client)
            }
            "link.check" -> link(o)
            "state", "req" -> state(o)
            "furniture.open" -> PhoneData.furnitureShopOpen = true
            "supermarket.open" -> PhoneData.supermarketShopOpen = true
            "notify" -> {
                // A notification without a title is ignored. The body defaults to empty and the
                // kind to "info".
                val n = PhoneData.Notify(o.textOrNull("title") ?: return, o.textOrNull("body") ?: "", o.textOrNull("kind") ?: "info", now)
                PhoneData.notifications += n
                // Airplane mode suppresses only the sound. The notification is still stored.
                if (!PhoneData.airplane) Sfx.notifyChime()
            }
            "sms.notify" -> with(PhoneData) {
                // "peer" is required. Without it, none of the SMS notice fields change.
                val peer = o.textOrNull("peer") ?: return
                smsNotifyName = o.textOrNull("name") ?: ""; smsNotifyPreview = o.textOrNull("preview") ?: ""
                smsNotifyPeer = peer; smsNotifyAt = now
            }
            "sms.open" -> {
                val peer = o.textOrNull("peer") ?: return
                // Without a conversation array, convPeer is left unchanged as well. A message
                // entry without "text" is skipped by objsOrNull's per-element catch.
                PhoneData.conversation = o.objsOrNull("conversation") { j ->
                    PhoneData.ChatMsg(j["me"]?.asBoolean ?: false, j["text"].asString) } ?: return
                PhoneData.convPeer = peer
            }
            "funk.evt" -> with(PhoneData) {
                // Kind and timestamp are updated only when "msg" is present.
                funkEvtMsg = o.textOrNull("msg") ?: return; funkEvtKind = o.textOrNull("kind") ?: ""; funkEvtAt = now
            }
            "call", "call.open" -> call(o, client, t == "call.open")
            "look" -> with(PhoneData) {
                // "uuid" is required. Missing wanted and duty values reset to 0 and false, so
                // values from an earlier look never carry over.
                val uuid = o.textOrNull("uuid") ?: return
                lookName = o.textOrNull("name") ?: ""; lookWanted = o.numOrNull("wanted")?.toInt() ?: 0
                lookDuty = o.boolOrNull("duty") ?: false; lookUuid = uuid; lookAt = now
            }
            "interact.open" -> with(PhoneData) {
                // A tab or action without "id" is skipped. A tab with no actions array gets an
                // empty list. Without a tabs array the menu does not open.
                ixTabs = o.objsOrNull("tabs") { j ->
                    PhoneData.IxTab(j["id"].asString, j.textOrNull("label") ?: "", j.objsOrNull("actions") { a ->
                        PhoneData.IxAction(a["id"].asString, a.textOrNull("label") ?: "") } ?: emptyList())
                } ?: return
                o.str("uuid") { ixTarget = it }; o.str("name") { ixTargetName = it }
                // The timestamp records when this menu was opened.
                ixOpen = true; ixAt = now
            }
            "handshake" -> with(PhoneData) {
                // "from" is required. A missing name becomes empty.
                handshakeFrom = o.textOrNull("from") ?: return; handshakeName = o.textOrNull("name") ?: ""; handshakeAt = now
            }
            "ausweis.open" -> client.method_1507(AusweisCardScreen(o.textOrNull("name") ?: return, o.numOrNull("nr")?.toLong() ?: 0L,
                o.textOrNull("birth") ?: "", o.textOrNull("gender") ?: "", o.textOrNull("status") ?: "", o.textOrNull("issued") ?: "",
                o.textOrNull("uuid") ?: ""))
            "map.full" -> with(PhoneData) {
                // Markers are applied before the position check, so they update even when a reply
                // carries no coordinates.
                o.objsOrNull("markers") { j ->
                    PhoneData.WorldMarker(j["x"].asInt, j["z"].asInt, j.textOrNull("name") ?: "", j.textOrNull("cat") ?: "") }?.let { worldMarkers = it }
                // Both x and z are required before any position, yaw or loaded flag changes.
                val x = o.numOrNull("x") ?: return; val z = o.numOrNull("z") ?: return
                // A yaw that is present and numeric but not finite keeps the previous yaw, through
                // readFloatOr.
                worldX = x.toDouble(); worldZ = z.toDouble(); o.numOrNull("yaw")?.let { worldYaw = readFloatOr(o, "yaw", worldYaw) }; worldLoaded = true
            }
            "map.image" -> with(PhoneData) {
                // Without "img", the bounds stay untouched as well.
                val img = o.textOrNull("img") ?: return
                // Image and bounds change together: a reply whose image is not base64 keeps both.
                if (runCatching { Base64.getDecoder().decode(img) }.isFailure) return
                // Bounds are stored right away, while the texture is only swapped later on the
                // client executor by decodeCityMap.
                o.int("minX") { cityMapMinX = it }; o.int("minZ") { cityMapMinZ = it }; o.dbl("bpp") { cityMapBpp = it }
                o.int("w") { cityMapW = it }; o.int("h") { cityMapH = it }
                // Queues the decode. If the PNG itself fails there, the previous texture stays
                // registered.
                decodeCityMap(img)
            }
            "map.nav" -> PhoneData.navRoute = o.listOrNull("route") { it.asDouble }?.toDoubleArray() ?: return
            "faction.locs" -> PhoneData.factionLocs = o.objsOrNull("locs") { j ->
                PhoneData.FactionLoc(j["uuid"].asString, j.textOrNull("name") ?: "", j["x"].asDouble, j["z"].asDouble) } ?: return
            "gw.zones" -> PhoneData.turfZones = o.objsOrNull("zones") { j ->
                PhoneData.TurfZone(j["id"].asString, j.textOrNull("name") ?: "", j.textOrNull("world") ?: "",
                    j.getAsJsonArray("pts").map { it.asDouble }.toDoubleArray(), j["cx"].asDouble, j["cy"]?.asDouble ?: 0.0, j["cz"].asDouble,
                    j.textOrNull("owner") ?: "", argb(j.textOrNull("color"), 0xFF9AA0A6.toInt()), j["since"]?.asLong ?: 0L,
                    j["defenses"]?.asInt ?: 0, j["income"]?.asLong ?: 0L, j["contested"]?.asBoolean ?: false)
            } ?: return
            "safe.zones" -> PhoneData.safeZones = o.objsOrNull("zones") { j ->
                PhoneData.SafeZone(j["x"].asDouble, j["z"].asDouble, j["r"].asDouble) } ?: return
            "gw" -> gangWar(o)
            "gw.kill" -> PhoneData.addKill(PhoneData.KillEntry(o.textOrNull("killer") ?: "", argb(o.textOrNull("killerColor"), -1),
                o.textOrNull("victim") ?: return, argb(o.textOrNull("victimColor"), -1), o.numOrNull("distance")?.toInt() ?: 0,
                o.textOrNull("weapon") ?: "", now))
            "gw.invite" -> gangWarInvite(o)
            "downed" -> with(PhoneData) {
                // "on" is required. Every other field updates only when present, so omitted ones
                // keep their last value.
                downedOn = o.boolOrNull("on") ?: return
                o.str("head") { downedHead = it }; o.str("sub") { downedSub = it }; o.str("bar") { downedBar = it }
                // A progress value that is not finite keeps the previous progress.
                o.str("hint") { downedHint = it }; o.numOrNull("progress")?.let { downedProgress = readFloatOr(o, "progress", downedProgress) }
                // Missing "ready" or "medics" leave their previous values.
                o.bool("ready") { downedReady = it }; o.int("medics") { downedMedics = it }
            }
            "mg", "mg.open" -> { minigame(o); if (t == "mg.open") show(client) { MgBoardScreen() } }
            "fuel.open" -> with(PhoneData) {
                // Missing fuel fields keep their previous values. The screen opens either way.
                o.int("pct") { fuelPct = it }; o.int("liters") { fuelLiters = it }; o.int("cap") { fuelCap = it }
                o.long("costFull") { fuelCostFull = it }
                // Opened only if no FuelScreen is already showing, so an update does not reset an
                // open screen.
                show(client) { FuelScreen() }
            }
            "vehicle.menu", "vehicle.menu.open" -> with(PhoneData) {
                // A present array replaces the list, even an empty one. An absent key keeps the
                // current list.
                val access = if (o.has("access")) parseVehPersons(o, "access") else vmAccess
                val nearby = if (o.has("nearby")) parseVehPersons(o, "nearby") else vmNearby
                // Lock state and drive mode change only when present in the message.
                o.bool("locked") { vmLocked = it }; o.int("driveMode") { vmDriveMode = it }
                vmAccess = access; vmNearby = nearby; vmAt = now
                // Only the ".open" variant opens the menu. Plain "vehicle.menu" updates an open
                // screen's data without opening one.
                if (t == "vehicle.menu.open") show(client) { VehicleMenuScreen() }
            }
            "vehprod", "vehprod.open" -> with(PhoneData) {
                // A vehicle entry without "name" is skipped. Materials default to an empty list.
                o.objsOrNull("vehicles") { j ->
                    PhoneData.VpVehicle(j["name"].asString, j.textOrNull("model") ?: "", j["fee"]?.asLong ?: 0L, j["hours"]?.asDouble ?: 0.0,
                        j["affordable"]?.asBoolean ?: false, j.objsOrNull("materials") { m ->
                            PhoneData.VpMaterial(m.textOrNull("label") ?: "", m["have"]?.asInt ?: 0, m["need"]?.asInt ?: 0) } ?: emptyList())
                }?.let { vpVehicles = it }
                // The timestamp is set on every update, even when no vehicle list came with it.
                o.long("cash") { vpCash = it }; vpAt = now
                // As with the vehicle menu, only the ".open" variant shows the screen.
                if (t == "vehprod.open") show(client) { VehProdScreen() }
            }
            "dealer.open" -> {
                // Without an items array, the stock is unchanged and no screen opens.
                PhoneData.dealerItems = o.objsOrNull("items") { j ->
                    PhoneData.VehicleEntry(j["name"].asString, false, model = j.textOrNull("model") ?: "", price = j["price"]?.asLong ?: 0L,
                        speed = j["speed"]?.asDouble ?: 0.0, desc = j.textOrNull("desc") ?: "", type = j.textOrNull("type") ?: "")
                } ?: return
                // Not opened again if a dealer screen is already up.
                show(client) { DealerScreen() }
            }
            "veh.offer" -> PhoneData.vehOffer = if (o.boolOrNull("active") == false) null
                else PhoneData.VehOffer(o.textOrNull("from") ?: return, o.textOrNull("fromUuid") ?: "", o.textOrNull("veh") ?: return,
                    o.numOrNull("id")?.toLong() ?: return)
            "veh.models" -> o.objsOrNull("models") { j ->
                j["id"].asInt to PhoneData.VehModel(j["key"].asString, j.listOrNull("cols") { it.asInt }?.toIntArray(),
                    now + (j["ttl"]?.asLong ?: 30_000L), j["bw"]?.asDouble ?: 0.0, j["bl"]?.asDouble ?: 0.0, j["bh"]?.asDouble ?: 0.0,
                    j["byoff"]?.asDouble ?: 0.0)
            }?.let { PhoneData.vehicleModels.putAll(it) }
            "veh.tune" -> applyVehTune(o["tune"] as? JsonObject)
            "trade", "trade.open" -> {
                // TradeData reads the message itself. The screen is opened after the data is in
                // place, then notified of the update.
                TradeData.apply(o)
                // Only "trade.open" shows the screen. Both variants then refresh an open
                // TradeScreen.
                if (t == "trade.open") show(client) { TradeScreen() }
                (client.field_1755 as? TradeScreen)?.onServerUpdate()
            }
            // Cleared first, so closing the screen does not send another close.
            "trade.close" -> { TradeData.clear(); if (client.field_1755 is TradeScreen) client.method_1507(null) }
            "ajail" -> with(AdminJailData) {
                // An offense without "key" is skipped. Each list is replaced only when its array
                // is present.
                o.objsOrNull("catalog") { j ->
                    AdminJailData.Offense(j["key"].asString, j.textOrNull("label") ?: "", j["ms"]?.asLong ?: 0L, j.textOrNull("icon") ?: "",
                        j.textOrNull("hint") ?: "", j["uses"]?.asInt ?: 0)
                }?.let { catalog = it }
                // A player entry without "uuid" is skipped.
                o.objsOrNull("players") { j ->
                    AdminJailData.Candidate(j["uuid"].asString, j.textOrNull("name") ?: "", j.textOrNull("mc") ?: "", j["ausweis"]?.asLong ?: 0L,
                        j["online"]?.asBoolean ?: false, j["lastSeen"]?.asLong ?: 0L, j["jailedRemainMs"]?.asLong ?: 0L)
                }?.let { players = it }
                // Marked loaded after any "ajail" message, even one that carried neither list.
                loaded = true
            }
            "ajail.open" -> show(client) { AdminJailScreen() }
            "ajail.hud" -> with(AdminJailData) {
                // "on" is required. The other HUD fields update only when present.
                hudOn = o.boolOrNull("on") ?: return
                o.long("remainMs") { hudRemainMs = it }; o.long("totalMs") { hudTotalMs = it }
                o.str("reason") { hudReason = it }; o.str("by") { hudBy = it }; o.bool("inCircle") { hudInCircle = it }
                o.bool("hasCircle") { hudHasCircle = it }; o.dbl("circleX") { hudCircleX = it }; o.dbl("circleZ") { hudCircleZ = it }
                // Stamp of this update, recorded alongside the remaining-time values sent with it.
                o.long("nextMoveMs") { hudNextMoveMs = it }; hudStamp = now
            }
            "tablet.open" -> with(TabletData) {
                // Unlike most handlers, a missing flag here resets access to false rather than
                // keeping it.
                accessPolice = o.boolOrNull("police") ?: false; accessMedic = o.boolOrNull("medic") ?: false
                accessFire = o.boolOrNull("fire") ?: false; accessChecked = true
            }
            "tablet.list" -> {
                // Without a rows array nothing changes. A missing badge colour becomes 0 through
                // argb's fallback.
                val rows = o.objsOrNull("rows") { j ->
                    TabletData.Row(j.textOrNull("title") ?: "", j.textOrNull("sub") ?: "", j.textOrNull("badge") ?: "",
                        argb(j.textOrNull("badgeColor"), 0), j.textOrNull("id") ?: "")
                } ?: return
                // Rows for an unknown or missing app are discarded.
                when (o.textOrNull("app")) {
                    "police" -> TabletData.policeRows = rows; "medic" -> TabletData.medicRows = rows; "fire" -> TabletData.fireRows = rows
                }
            }
            "tablet.detail" -> {
                // Detail rows without "k" are skipped. The title resets to empty when absent,
                // while the id is kept.
                TabletData.detailRows = o.objsOrNull("rows") { j -> j["k"].asString to (j.textOrNull("v") ?: "") } ?: return
                TabletData.detailTitle = o.textOrNull("title") ?: ""; o.str("id") { TabletData.detailId = it }
            }
            "wardrobe.shop" -> wardrobe(o)
            "wardrobe.open" -> show(client) { AppearanceScreen() }
            "wardrobe.img" -> GarmentCache.receive(o["id"].asInt, Base64.getDecoder().decode(o["png"].asString))
            "wardrobe.preview" -> PreviewMannequin.receive(Base64.getDecoder().decode(o["png"].asString), o["seq"].asInt)
            "appearance.face", "appearance.hair", "appearance.mouth" -> {
                // Without an options array, the list and the current choice both stay as they
                // were.
                val opts = o.objsOrNull("options") { j -> PhoneData.AppearanceOption(j["id"].asString, j.textOrNull("name") ?: "") } ?: return
                // Stores the part after the first dot as the category. "appearance.hair" gives
                // "hair".
                PhoneData.appearanceList = t.substringAfter('.') to opts
                o.str("current") { PhoneData.appearanceCurrent = it }
            }
            "appearance.open" -> o.str("kind") { PhoneData.appearanceOpen = it }
            "appearance.pick" -> client.method_1507(AppearancePickerScreen(o.textOrNull("kind") ?: return))
            "char.create", "char.name" -> with(PhoneData) {
                // Each flag and the error change only when present.
                o.bool("active") { charCreateActive = it }; o.bool("needsName") { charCreateNeedsName = it }
                o.str("error") { charCreateError = it }
            }
            // The bubble holds its text and the time it disappears.
            "bubble" -> PhoneData.bubbles[o.textOrNull("uuid") ?: return] =
                (o.textOrNull("text") ?: return) to now + (o.numOrNull("ms")?.toLong() ?: 6000L)
            "mouth" -> { strMap(o, "talking")?.let { MouthState.update(it) }; strMap(o, "styles")?.let { MouthState.updateStyles(it) } }
            "phone.pose" -> PhonePoseState.setOthers(parseUuids(o, "ear"), parseUuids(o, "hand"))
            "camera.selfie" -> SelfiePoseState.setOthers(parseUuids(o, "uuids"))
            "emote" -> EmoteHideState.set(UUID.fromString(o["uuid"].asString), o.boolOrNull("hidden") ?: return)
            "sea.mask" -> {
                // Without a rects array, the mask is left unchanged.
                val r = o.listOrNull("rects") { it.asInt } ?: return
                // The list is cut to whole groups of four, so 10 ints become 8, which is two
                // rects. A missing waterY keeps the mask's current value.
                SeaMask.set(r.take(r.size / 4 * 4).toIntArray(), o.numOrNull("waterY")?.toInt() ?: SeaMask.waterY)
            }
            "weapon" -> WeaponClient.onState(o)
            "voice.session" -> VoiceManager.onVoiceSession(o.textOrNull("token") ?: return, o.textOrNull("wsUrl") ?: return,
                o.textOrNull("district") ?: "")
            "head.get" -> HeadCache.onPng(o.textOrNull("uuid") ?: return, o.textOrNull("png") ?: return, o.boolOrNull("online"))
            "insta.img" -> decodeInstaImageTask(o["id"].asLong, o.textOrNull("img") ?: return, client)
            "insta.story.img" -> decodeStoryImageTask(o["id"].asLong, o.textOrNull("img") ?: return, client)
        }
    }

    /** Account-link flags, from "hello" and the "link.check" reply. */
    private fun link(o: JsonObject): Unit = with(PhoneData) {
        // Each link field changes only when present in the message.
        o.bool("linkNeeded") { linkNeeded = it }; o.bool("linkDiscord") { linkDiscord = it }
        o.bool("linkMs") { linkMs = it }; o.str("linkUrl") { linkUrl = it }
    }

    /** Status values and phone app data ("state" and app replies): each key fills the field of its name. */
    private fun state(o: JsonObject): Unit = with(PhoneData) {
        // The feed ("items") and the layout throw on a malformed entry, so they are parsed before anything is assigned.
        val posts = if (o.has("items")) parseFeedItems(o) else null; val apps = parseLayoutApps(o["layoutApps"] as? JsonArray)
        // Plain status values, each applied only when present with a numeric type.
        o.long("balance") { balance = it }; o.long("coins") { coins = it }; o.int("thirst") { thirst = it }; o.int("hunger") { hunger = it }
        o.dbl("carryKg") { carryKg = it }; o.dbl("carryCap") { carryCap = it }; o.int("wanted") { wanted = it }
        o.long("ausweis") { ausweis = it }; o.str("rpName") { rpName = it }
        // An empty string clears job, faction and number.
        o.str("job") { job = it.ifEmpty { null } }; o.str("faction") { faction = it.ifEmpty { null } }
        o.str("myNumber") { myNumber = it.ifEmpty { null } }; o.int("jobLevel") { jobLevel = it }; o.dbl("jobXp") { jobXp = it }
        o.bool("onDuty") { onDuty = it }; o.bool("staff") { staff = it }; o.bool("premium") { premium = it }; o.bool("cinematic") { cinematic = it }
        // The entry time is set only on a change from out-of-vehicle to in-vehicle. Repeated true
        // values keep the original time.
        o.bool("inVehicle") { if (it && !inVehicle) vehicleEnteredAt = System.currentTimeMillis(); inVehicle = it }
        o.int("driveFuelPct") { driveFuelPct = it }; o.long("jailRemainMs") { jailRemainMs = it }; o.long("jailTotalMs") { jailTotalMs = it }
        // A stamina value that is not finite keeps the previous one.
        o.numOrNull("stamina")?.let { stamina = readFloatOr(o, "stamina", stamina) }; o.bool("staminaBreathless") { staminaBreathless = it }
        o.bool("tabPolice") { tabPolice = it }; o.bool("tabMedic") { tabMedic = it }; o.bool("tabFire") { tabFire = it }
        o.str("funkCh") { funkCh = it }; o.str("funkViewCh") { funkViewCh = it }; o.bool("funkHasFaction") { funkHasFaction = it }
        o.listOrNull("funkTalkers") { it.asString }?.let { funkTalkers = it }
        // Stored as a set, so a name the server repeats counts once.
        o.listOrNull("citylinkUsers") { it.asString }?.let { citylinkUsers = it.toSet() }
        // A plate line without "text" is skipped. A missing colour becomes -1 through argb's
        // fallback.
        o.objsOrNull("selfPlate") { j ->
            PhoneData.PlateLine(j["text"].asString, argb(j.textOrNull("color"), -1), j["bold"]?.asBoolean ?: false) }?.let { selfPlate = it }
        o.bool("firstStepsActive") { firstStepsActive = it }; o.int("firstStepsDone") { firstStepsDone = it }
        o.int("firstStepsTotal") { firstStepsTotal = it }
        // A step without "title" is skipped, and a missing "done" reads as false.
        o.objsOrNull("firstSteps") { j ->
            PhoneData.FirstStepItem(j["title"].asString, j.textOrNull("desc") ?: "", j["done"]?.asBoolean ?: false) }?.let { firstSteps = it }
        // Contacts without "name" are skipped.
        o.objsOrNull("contacts") { j ->
            PhoneData.ContactEntry(j["name"].asString, j.textOrNull("sub") ?: "", j.textOrNull("uuid") ?: "") }?.let { contacts = it }
        // Threads without "who" are skipped, and unread defaults to 0.
        o.objsOrNull("threads") { j ->
            PhoneData.ThreadEntry(j["who"].asString, j.textOrNull("preview") ?: "", j.textOrNull("uuid") ?: "", j["unread"]?.asInt ?: 0)
        }?.let { threads = it }
        // A history entry missing its label or amount is skipped.
        o.objsOrNull("bankHistory") { j -> PhoneData.BankTx(j["label"].asString, j["amount"].asLong) }?.let { bankHistory = it }
        // The feed and layout parsed above are assigned only here, after the other fields.
        posts?.let { feed = it }
        apps?.let { layoutApps = it }
        // Furniture items without "id" are skipped. The currency defaults to "$".
        o.objsOrNull("furnitureItems") { j ->
            PhoneData.FurnitureItem(j["id"].asString, j.textOrNull("name") ?: "", j.textOrNull("cat") ?: "", j.textOrNull("cur") ?: "$",
                j["price"]?.asLong ?: 0L, j.textOrNull("rarity") ?: "", j.textOrNull("model") ?: "", j.textOrNull("mat") ?: "",
                j["fav"]?.asBoolean ?: false)
        }?.let { furnitureItems = it }
        o.objsOrNull("furnitureCats") { j ->
            PhoneData.FurnitureCat(j["id"].asString, j.textOrNull("name") ?: "", j.textOrNull("cur") ?: "$") }?.let { furnitureCats = it }
        // Favourites become a set, while the history below keeps its order and any duplicates.
        o.listOrNull("furnitureFavs") { it.asString }?.let { furnitureFavs = it.toSet() }
        o.listOrNull("furnitureHist") { it.asString }?.let { furnitureHist = it }
        o.long("furnitureDollar") { furnitureDollar = it }; o.long("furnitureCoins") { furnitureCoins = it }
        o.bool("furnitureCanBuy") { furnitureCanBuy = it }
        // Market items without "id" are skipped. The material namespace defaults to "minecraft".
        o.objsOrNull("supermarketItems") { j ->
            PhoneData.MarketItem(j["id"].asString, j.textOrNull("name") ?: "", j["price"]?.asLong ?: 0L, j.textOrNull("mat") ?: "",
                j.textOrNull("desc") ?: "", j.textOrNull("matns") ?: "minecraft")
        }?.let { supermarketItems = it }
        // Supermarket balance and buy permission change only when present.
        o.long("supermarketDollar") { supermarketDollar = it }; o.bool("supermarketCanBuy") { supermarketCanBuy = it }
    }

    /** Call state; with [screen] ("call.open") it also shows the call screen, for a video call that is not ringing the video screen. */
    private fun call(o: JsonObject, client: class_310, screen: Boolean): Unit = with(PhoneData) {
        // "state" is required. Without it, no call field changes.
        val state = o.textOrNull("state") ?: return
        o.str("other") { callOther = it }; o.str("uuid") { callPeerUuid = it }
        o.bool("video") { callVideo = it }; o.bool("speaker") { callSpeaker = it }
        // The start time is set only when entering "active", so repeated active updates keep the
        // running call duration.
        if (state == "active" && callState != "active") callSince = System.currentTimeMillis()
        callState = state
        // callVideo may come from an earlier message when this one omits "video". The video screen
        // is set directly each time, while CallScreen is skipped if one is already open.
        if (screen) if (callVideo && state != "ring") client.method_1507(VideoCallScreen(callOther)) else show(client) { CallScreen() }
    }

    /** Gang-war match state; "active": false ends it. Colours are "#RRGGBB". */
    private fun gangWar(o: JsonObject): Unit = with(PhoneData) {
        // A missing "active" ignores the message, and false clears the match.
        if (!(o.boolOrNull("active") ?: return)) { clearGangWar(); return }
        o.str("zone") { gwZone = it }; o.str("modeLabel") { gwModeLabel = it }; o.str("phase") { gwPhase = it }; o.str("side") { gwSide = it }
        // totalSecs is stored as at least 1, so 0 or a negative value becomes 1.
        o.int("secs") { gwSecs = it }; o.int("totalSecs") { gwTotalSecs = it.coerceAtLeast(1) }; o.int("target") { gwTarget = it }
        // argb falls back to the current colour, so a missing or bad colour leaves a side's colour
        // unchanged.
        o.str("aName") { gwAName = it }; gwAColor = argb(o.textOrNull("aColor"), gwAColor); o.int("aScore") { gwAScore = it }
        o.int("aAlive") { gwAAlive = it }; o.str("dName") { gwDName = it }; gwDColor = argb(o.textOrNull("dColor"), gwDColor)
        o.int("dScore") { gwDScore = it }; o.int("dAlive") { gwDAlive = it }
        o.str("flag") { gwFlag = it }; o.dbl("flagX") { gwFlagX = it }; o.dbl("flagZ") { gwFlagZ = it }
        o.bool("drop") { gwDrop = it }; o.dbl("dropX") { gwDropX = it }; o.dbl("dropZ") { gwDropZ = it }
        // Set last, after all the fields present in the message have been applied.
        gwActive = true
    }

    /** A gang-war invite open for "secs" seconds; "active": false withdraws it. */
    private fun gangWarInvite(o: JsonObject): Unit = with(PhoneData) {
        // Only an explicit false withdraws the invite. A missing "active" is treated like an open
        // invite.
        if (o.boolOrNull("active") == false) { clearGangWarInvite(); return }
        // "secs" is required. Example: 30 sets gwInviteUntil to now plus 30000 ms.
        val secs = o.numOrNull("secs")?.toLong() ?: return
        // Text fields reset to empty when absent, unlike the colours, which keep their previous
        // value.
        gwInviteZone = o.textOrNull("zone") ?: ""; gwInviteMode = o.textOrNull("mode") ?: ""; gwInviteBrief = o.textOrNull("brief") ?: ""
        gwInviteA = o.textOrNull("a") ?: ""; gwInviteAColor = argb(o.textOrNull("aColor"), gwInviteAColor)
        gwInviteD = o.textOrNull("d") ?: ""; gwInviteDColor = argb(o.textOrNull("dColor"), gwInviteDColor)
        gwInviteSide = o.textOrNull("side") ?: ""; gwInviteUntil = System.currentTimeMillis() + secs * 1000L; gwInvite = true
        // The alert plays each time an invite is accepted here, including updates to one that is
        // already open.
        Sfx.gangWarAlert()
    }

    /** Minigame board and lobby; owner and token are padded to the length of kind, which the board indexes them by. */
    private fun minigame(o: JsonObject): Unit = with(PhoneData) {
        // The board's length comes from "kind", or from the previous kind when it is absent.
        val kind = o.listOrNull("kind") { it.asInt }?.toIntArray() ?: mgKind
        val owner = o.listOrNull("owner") { it.asInt } ?: mgOwner.asList()
        val token = o.listOrNull("token") { it.asInt } ?: mgToken.asList()
        // Owner and token are resized to kind's length, with missing slots filled by 0 and -1.
        // Example: kind of size 4, owner [1, 2] and no token give owner [1, 2, 0, 0] and token
        // [-1, -1, -1, -1]. Longer lists are truncated.
        mgOwner = IntArray(kind.size) { owner.getOrElse(it) { 0 } }; mgToken = IntArray(kind.size) { token.getOrElse(it) { -1 } }; mgKind = kind
        // These arrays are replaced only when present, and are not resized to match kind.
        o.listOrNull("highlight") { it.asBoolean }?.let { mgHighlight = it.toBooleanArray() }
        o.listOrNull("legal") { it.asBoolean }?.let { mgLegal = it.toBooleanArray() }
        o.listOrNull("blk") { it.asString }?.let { mgBlk = it.toTypedArray() }
        // A missing score defaults to -1 and a missing turn flag to false.
        o.objsOrNull("players") { j ->
            PhoneData.MgPlayer(j.textOrNull("uuid") ?: "", j.textOrNull("name") ?: "", j["bot"]?.asBoolean ?: false, j["score"]?.asInt ?: -1,
                j["turn"]?.asBoolean ?: false)
        }?.let { mgPlayers = it }
        // Game settings and lobby fields change only when present.
        o.str("game") { mgGame = it }; o.int("cols") { mgCols = it }; o.int("rows") { mgRows = it }; o.bool("lobby") { mgLobby = it }
        o.int("botCount") { mgBotCount = it }; o.int("minPlayers") { mgMinPlayers = it }; o.int("maxSeats") { mgMaxSeats = it }
        o.str("headline") { mgHeadline = it }; o.int("status") { mgStatus = it }
        o.bool("showBot") { mgShowBot = it }; o.bool("showRevanche") { mgShowRevanche = it }
        // Stake fields change only when present.
        o.long("stake") { mgStake = it }; o.int("stakeConfirmed") { mgStakeConfirmed = it }; o.int("stakeTotal") { mgStakeTotal = it }
        o.bool("stakeMine") { mgStakeMine = it }; o.bool("stakeEditable") { mgStakeEditable = it }; o.bool("stakeBooking") { mgStakeBooking = it }
        o.bool("stakeLive") { mgStakeLive = it }; o.long("pot") { mgPot = it }
    }

    /** The wardrobe catalogue ("wardrobe.shop" reply); "worn" maps a category to the worn item id. */
    private fun wardrobe(o: JsonObject): Unit = with(PhoneData) {
        // The category and currency default to empty and the gender to "unisex". A missing colour
        // becomes -1.
        o.objsOrNull("items") { j ->
            PhoneData.WardrobeItem(j["id"].asInt, j.textOrNull("name") ?: "", j.textOrNull("category") ?: "", j["price"]?.asLong ?: 0L,
                j.textOrNull("currency") ?: "", j.textOrNull("gender") ?: "unisex", j["owned"]?.asBoolean ?: false, j.textOrNull("type") ?: "",
                j["color"]?.asInt ?: -1, j.textOrNull("vgroup") ?: "")
        }?.let { wardrobeItems = it }
        (o["worn"] as? JsonObject)?.let { w -> wardrobeWorn = w.keySet().mapNotNull { k -> w.numOrNull(k)?.let { k to it.toInt() } }.toMap() }
        // Balances and gender change only when present.
        o.long("bal") { wardrobeBal = it }; o.long("coins") { wardrobeCoins = it }; o.str("gender") { wardrobeGender = it }
        // A message always gets a fresh timestamp, even when its text matches the last one.
        o.str("msg") { wardrobeMsg = it; wardrobeMsgAt = System.currentTimeMillis() }
    }

    /** Opens the screen [make] builds unless one of its type is open already (replacing it would lose its state). */
    private inline fun <reified S : class_437> show(client: class_310, make: () -> S) {
        // The reified type check keeps a screen of the same class, and its state, open. A
        // different screen is replaced.
        if (client.field_1755 !is S) client.method_1507(make())
    }

    /** The string (or number as text) under [k]; null when absent, null or not a primitive. */
    private fun JsonObject.textOrNull(k: String): String? = (get(k) as? JsonPrimitive)?.asString
    /**
     * Numbers only. A numeric string such as "5" gives null here, while textOrNull would return
     * "5".
     */
    private fun JsonObject.numOrNull(k: String): Number? = (get(k) as? JsonPrimitive)?.takeIf { it.isNumber }?.asNumber
    /**
     * Booleans only. The string "true" gives null.
     */
    private fun JsonObject.boolOrNull(k: String): Boolean? = (get(k) as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean
    // Setters for optional keys: [set] runs only when the key holds a value of the type.
    private inline fun JsonObject.str(k: String, set: (String) -> Unit) { textOrNull(k)?.let(set) }
    /**
     * The setter runs only for a real JSON boolean.
     */
    private inline fun JsonObject.bool(k: String, set: (Boolean) -> Unit) { boolOrNull(k)?.let(set) }
    /**
     * Converts through Number.toInt, so 3.9 is stored as 3.
     */
    private inline fun JsonObject.int(k: String, set: (Int) -> Unit) { numOrNull(k)?.let { set(it.toInt()) } }
    /**
     * Fractional numbers are truncated toward zero.
     */
    private inline fun JsonObject.long(k: String, set: (Long) -> Unit) { numOrNull(k)?.let { set(it.toLong()) } }
    /**
     * Converts any JSON number to Double.
     */
    private inline fun JsonObject.dbl(k: String, set: (Double) -> Unit) { numOrNull(k)?.let { set(it.toDouble()) } }

    /** The array under [k] mapped by [f], skipping the elements [f] fails on; null when [k] holds no array. */
    private fun <T : Any> JsonObject.listOrNull(k: String, f: (JsonElement) -> T): List<T>? =
        (get(k) as? JsonArray)?.mapNotNull { runCatching { f(it) }.getOrNull() }
    /**
     * Entries that are not objects make asJsonObject throw, and listOrNull's catch skips them.
     */
    private fun <T : Any> JsonObject.objsOrNull(k: String, f: (JsonObject) -> T): List<T>? = listOrNull(k) { f(it.asJsonObject) }

    /** A `{uuid: style}` object as a map; null when [k] holds no object. */
    private fun strMap(o: JsonObject, k: String): Map<String, String>? =
        (o[k] as? JsonObject)?.let { m -> m.keySet().associateWith { m.textOrNull(it) ?: "" } }

    /**
     * Returns the version string as the loader displays it. modVersion() reports this for the
     * loaded mod.
     */
    private fun modVersion(it: ModContainer) = it.metadata.version.friendlyString

    /** Декодирует base64-картинку поста и регистрирует её как текстуру. */
    private fun decodeInstaImageTask(id: Long, base64: String, mc: class_310) {
        // Runs directly on the client thread, because handle already runs inside the client
        // executor.
        try {
            val bytes = Base64.getDecoder().decode(base64)
            val img = class_1011.method_4309(ByteArrayInputStream(bytes))
            val tex = class_1043({ "mrp_insta_$id" }, img)
            val loc = class_2960.method_60655("mrp_phone", "insta/$id")
            mc.method_1531().method_4616(loc, tex)
            // The aspect ratio is method_4307 divided by method_4323. It is skipped when the
            // divisor is 0, to avoid dividing by zero.
            if (img.method_4323() > 0) PhoneData.instaImgAspect[id] = img.method_4307().toFloat() / img.method_4323()
            // Published after registration, so a stored location always has a texture behind it.
            PhoneData.instaImg[id] = loc
        } catch (_: Throwable) {
            // битая/неподдерживаемая картинка — тихо пропускаем
        }
        // Cleared on both success and failure, so a failed image does not stay marked as pending.
        PhoneData.instaImgPending.remove(id)
    }

    /** Как [decodeInstaImageTask], но для сторис (отдельные Identifier и id). */
    private fun decodeStoryImageTask(id: Long, base64: String, mc: class_310) {
        // Uses the same steps as the post images, but with its own texture names and maps.
        try {
            val bytes = Base64.getDecoder().decode(base64)
            val img = class_1011.method_4309(ByteArrayInputStream(bytes))
            val tex = class_1043({ "mrp_story_$id" }, img)
            val loc = class_2960.method_60655("mrp_phone", "story/$id")
            mc.method_1531().method_4616(loc, tex)
            // Same ratio as for posts, skipped when the divisor is 0.
            if (img.method_4323() > 0) PhoneData.instaStoryImgAspect[id] = img.method_4307().toFloat() / img.method_4323()
            PhoneData.instaStoryImg[id] = loc
        } catch (_: Throwable) {
        }
        // Cleared whether decoding succeeded or not.
        PhoneData.instaStoryImgPending.remove(id)
    }
}
