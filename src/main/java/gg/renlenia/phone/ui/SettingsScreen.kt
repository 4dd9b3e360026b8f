/*
 * Builds and draws a scrollable settings screen: a rail of tabs on the left and, on the right, a
 * pane of row specs that rows() rebuilds on every render. Most rows hold no value of their own.
 * They read through a getter lambda and write through a setter lambda into the options of
 * class_310.method_1551(), PhoneData, Prefs, VoiceConfig, CrosshairStore, IrisBridge or the pack
 * repository. While drawing, each interactive row records a hit rectangle in clicks or a slider
 * track in tracks. The mouse and key handlers then test the rectangles from the last frame, so
 * input only reaches what the previous render drew. Key capture, slider dragging, the scroll
 * offset, a send throttle and small caches for devices, shader packs and resource packs carry over
 * between frames.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.PhoneClient
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import gg.renlenia.phone.voice.MicCapture
import gg.renlenia.phone.voice.VoiceConfig
import gg.renlenia.phone.voice.VoiceManager
import gg.renlenia.phone.voice.VoicePlayback

import java.io.File
import java.util.Locale

import kotlin.math.roundToInt

import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3288
import net.minecraft.class_332
import net.minecraft.class_3419
import net.minecraft.class_3675
import net.minecraft.class_437
import net.minecraft.class_7172
import net.minecraft.class_7291

import org.lwjgl.glfw.GLFW

/**
 * Einstellungs-Bildschirm: eigene Tabs (CityLink, Fadenkreuz, Tasten, Voice)
 * plus die Minecraft-Optionen nach Kategorien — u. a. Audio, Sichtfeld,
 * Grafik und vollständige Tastenbelegung.
 */
class SettingsScreen(private val parent: class_437?) : class_437(class_2561.method_43470("Einstellungen")) {

    /**
     * ARGB colours with full alpha; the hex literals exceed the Int range, so toInt keeps their
     * bit pattern as a signed Int.
     */
    private val cInk = 0xFFF6F8FB.toInt()
    private val cMut = 0xFFC2CAD6.toInt()
    private val cDim = 0xFF8A93A2.toInt()
    private val blue = 0xFF0A7DFF.toInt()
    private val green = 0xFF2ECC71.toInt()
    private val red = 0xFFFF5468.toInt()
    private val gold = 0xFFF0D38A.toInt()

    /**
     * One entry of the left rail: id selects the branch in rows() and decides whether the gold
     * frame is drawn, while label and glyph are only shown.
     */
    private data class Tab(val id: String, val label: String, val glyph: String)

    /**
     * List order is the rail order, and tab indexes into it; rows() matches on id, so an id with
     * no branch there yields an empty pane.
     */
    private val tabs = listOf(
        Tab("fourb", "4Blocks", "◆"),
        Tab("xhair", "Fadenkreuz", "✛"),
        Tab("fourb-keys", "4Blocks Tasten", "⌨"),
        Tab("voice", "Voice-Chat", "◈"),
        Tab("fov", "Sichtfeld", "◉"),
        Tab("audio", "Audio", "♪"),
        Tab("video", "Grafik", "▦"),
        Tab("shader", "Shader", "☀"),
        Tab("packs", "Ressourcenpakete", "▤"),
        Tab("controls", "Steuerung", "⌨"),
        Tab("language", "Sprache", "\u2690"),
        Tab("chat", "Chat", "✎"),
        Tab("access", "Barrierefreiheit", "◍"),
    )

    /**
     * Index into tabs of the shown tab; changing it through the rail also resets scrollY and
     * cancels key capture.
     */
    private var tab = 0
    /**
     * Tabs whose id is in this set get a gold frame in the rail; the strings must match the Tab
     * ids exactly.
     */
    private val ownTabIds = setOf("fourb", "xhair", "fourb-keys", "voice")
    /**
     * Pixel offset of the pane content; the wheel handler only keeps it at zero or above, and the
     * render clamps it to the current maximum on each frame.
     */
    private var scrollY = 0

    // Hit-Regionen (pro Frame neu aufgebaut)
    private val clicks = ArrayList<Pair<IntArray, (Int) -> Unit>>()
    /**
     * Slider hit areas of the last frame, each paired with the Track that turns an x position into
     * a fraction; left presses test these before clicks.
     */
    private val tracks = ArrayList<Pair<IntArray, Track>>()
    /**
     * Track grabbed by a left press; while set, drag events keep moving it, and a release clears
     * it.
     */
    private var drag: Track? = null
    /**
     * KeyRow waiting for a key or mouse button. It is an object from an earlier frame, but its
     * bind closure still refers to the same key mapping or config fields, so invoking it later
     * still reaches them.
     */
    private var capturing: KeyRow? = null

    // Geräte-Listen für Voice (geladen, solange sie leer sind)
    private var micDevices: List<String> = emptyList()
    /**
     * Both device lists are filled lazily, here and again in cycleDevice, whenever they are still
     * empty.
     */
    private var outDevices: List<String> = emptyList()

    /**
     * Fetches device names only while a list is empty, so repeated calls on this instance don't
     * enumerate again after a fetch succeeded. A throwing fetch is swallowed and leaves the list
     * empty for a later retry. It also asks the server for the request settings through PhoneNet
     * and ignores send errors.
     */
    override fun method_25426() {
        if (micDevices.isEmpty()) runCatching { micDevices = MicCapture.inputDevices() }
        if (outDevices.isEmpty()) runCatching { outDevices = VoicePlayback.outputDevices() }
        // Anfrage-Einstellungen frisch vom Server holen
        runCatching { PhoneNet.send("{\"t\":\"settings.requests.get\"}") }
    }

    // Schiene eines Schiebereglers: x-Bereich und Setter für den Anteil 0..1
    private data class Track(val x0: Int, val x1: Int, val apply: (Double) -> Unit)

    // ── Zeilen-Modell ──────────────────────────────────────────────────
    private sealed interface RowSpec { val h: Int }
    /**
     * Each row kind fixes its height h, which the render sums for the scroll size and uses to
     * stack rows one under another.
     */
    private class ToggleRow(val label: String, val get: () -> Boolean, val set: (Boolean) -> Unit) : RowSpec {
        override val h = 30
    }
    private class CycleRow(val label: String, val value: () -> String, val next: (Int) -> Unit) : RowSpec {
        override val h = 30
    }
    /**
     * A meter slider is 10 pixels taller to make room for the live microphone level bar drawn
     * under its track.
     */
    private class SliderRow(val label: String, val frac: () -> Double, val setFrac: (Double) -> Unit, val value: () -> String, val meter: Boolean = false) : RowSpec {
        override val h = if (meter) 40 else 30
    }
    /**
     * bind receives a code and a flag that is true for mouse buttons; unbind is what a right-click
     * on the row calls.
     */
    private class KeyRow(val label: String, val current: () -> String, val bind: (Int, Boolean) -> Unit, val unbind: () -> Unit) : RowSpec {
        override val h = 26
    }
    private class Header(val text: String) : RowSpec { override val h = 26 }
    private class Note(val text: String) : RowSpec { override val h = 22 }
    // Auswahl-Zeile (z.B. Sprache): füllt die ganze Breite, Häkchen falls aktiv
    private class PickRow(val label: String, val selected: () -> Boolean, val onPick: () -> Unit) : RowSpec {
        /**
         * selected is asked at draw time, so the checkmark follows the live state.
         */
        override val h = 24
    }

    // Prozent-Formatter für die meisten Schieberegler
    private val pctD: (Double) -> String = { "${(it * 100).roundToInt()}%" }

    /** Anzeigetext eines Optionswerts (An/Aus, übersetzter Name oder toString). */
    internal fun valueLabel(v: Any?): String = when (v) {
        is Boolean -> if (v) "An" else "Aus"
        is class_7291 -> runCatching { v.method_42627().string }.getOrDefault(v.toString())
        else -> v?.toString() ?: "—"
    }

    /** Boolesche Option als Schalter-Zeile. */
    private fun toggleRow(label: String, o: class_7172<Boolean>): ToggleRow =
        ToggleRow(label, { o.method_41753() }, { o.method_41748(it) })

    /** Enum-Option als Zyklus-Zeile (vor-/rückwärts). */
    private inline fun <reified T : Enum<T>> enumRow(label: String, o: class_7172<T>): CycleRow {
        // The enum's declaration order is the cycle order.
        val vals = enumValues<T>().toList()
        // Steps d places with wrap-around: with five constants, index 4 and d = 1 give floorMod(5,
        // 5) = 0. If the current value isn't found, indexOf yields -1, so d = 1 lands on the first
        // constant and d = -1 on floorMod(-2, 5) = 3.
        return CycleRow(label, { valueLabel(o.method_41753()) }, { d -> val i = vals.indexOf(o.method_41753()); o.method_41748(vals[Math.floorMod(i + d, vals.size)]) })
    }

    /** Double-Option als Schieberegler über `min..max`. */
    private fun sliderD(label: String, o: class_7172<Double>, min: Double, max: Double, fmt: (Double) -> String = pctD): SliderRow =
        SliderRow(label, { ((o.method_41753() - min) / (max - min)).coerceIn(0.0, 1.0) }, { f -> o.method_41748(min + f * (max - min)) }, { fmt(o.method_41753()) })

    /** Maximum der Fahrzeug-Lautstärke in Prozent. */
    private val MAX_VEH_VOL = 200
    /**
     * Time in milliseconds of the last vehicle volume message, used to throttle setVehicleVolume.
     */
    private var lastVehVolSent = 0L

    /** Int-Option als Schieberegler über `min..max`. */
    private fun sliderI(label: String, o: class_7172<Int>, min: Int, max: Int, fmt: (Int) -> String): SliderRow =
        SliderRow(label, { ((o.method_41753() - min).toDouble() / (max - min)).coerceIn(0.0, 1.0) }, { f -> o.method_41748(min + (f * (max - min)).roundToInt()) }, { fmt(o.method_41753()) })

    /**
     * Zero shows as automatic, any other value as a factor such as 3×.
     */
    private fun guiScaleLabel(v: Int): String = if (v == 0) "Automatisch" else "$v×"

    /** GUI-Skalierung ist eine Ganzzahl 0 (auto) … max — als Zyklus-Zeile. */
    private fun cycleGuiScale(o: class_7172<*>, dir: Int) {
        // The cast is unchecked; the option is then read and written as Int.
        @Suppress("UNCHECKED_CAST") val opt = o as class_7172<Int>
        val cur = opt.method_41753()
        // The upper bound of the cycle is fixed at 4 here and is not read from the option.
        val max = 4
        // Double modulo keeps the result in 0..4 in both directions: 4 + 1 gives 5 % 5 = 0, and 0
        // - 1 gives (-1 % 5 + 5) % 5 = 4.
        opt.method_41748(((cur + dir) % (max + 1) + (max + 1)) % (max + 1))
    }

    /**
     * Clamps to 0..MAX_VEH_VOL, updates PhoneData at once and sends to the server at most once per
     * 120 ms.
     */
    private fun setVehicleVolume(percent: Int) {
        val v = percent.coerceIn(0, MAX_VEH_VOL)
        // An unchanged value returns before the throttle clock is read, so dragging over the same
        // percent sends nothing.
        if (v == PhoneData.vehicleVolume) return
        PhoneData.vehicleVolume = v       // lokale Vorschau sofort
        // Gedrosselt senden (höchstens alle 120 ms).
        val now = System.currentTimeMillis()
        // Example: after a send at t = 0 ms, a move at t = 50 only updates the local value, and a
        // move at t = 170 sends the value current at that moment.
        if (now - lastVehVolSent < 120) return
        lastVehVolSent = now
        PhoneNet.send("""{"t":"settings.phone.vehvol","v":$v}""")
    }

    // ── Inhalt je Tab bauen ────────────────────────────────────────────
    private fun rows(): List<RowSpec> {
        // Options object used by most tabs; rows below read and write its entries through getter
        // and setter lambdas.
        val o = class_310.method_1551().field_1690
        // Rows are built fresh on each call, and the render calls this once per frame, so every
        // lambda sees the current objects.
        return when (tabs[tab].id) {
            "language" -> {
                // One PickRow per entry of the map from method_4665, keyed by language code.
                val rows = mutableListOf<RowSpec>()
                rows.add(Header("Sprache wählen"))
                val mc = class_310.method_1551()
                val lm = mc.method_1526()
                // The current code is captured once per build; because the list is rebuilt on
                // every frame, the checkmark still moves after a pick.
                val current = lm.method_4669()
                for ((code, def) in lm.method_4665()) {
                    rows.add(PickRow(def.method_48303().string, { code == current }) { selectLanguage(code) })
                }
                rows
            }
            "access" -> buildList<RowSpec> {
                add(Header("Lesbarkeit"))
                // Sliders here all span 0..1 and show percent through pctD; the menu blur slider
                // spans 0..10 and shows the plain number.
                addAll(listOf(
                    sliderD("Text-Hintergrund", o.method_42550(), 0.0, 1.0),
                    toggleRow("Nur Chat-Hintergrund", o.method_42445()),
                    toggleRow("Hoher Kontrast", o.method_49600()),
                    toggleRow("Kontrast-Umrandung", o.method_64858()),
                    sliderI("Menü-Unschärfe", o.method_57702(), 0, 10) { "$it" },
                    Header("Ansage & Effekte"),
                    enumRow("Vorleser", o.method_42476()),
                    toggleRow("Untertitel", o.method_42443()),
                    sliderD("Sichtfeld-Effekte", o.method_42454(), 0.0, 1.0),
                    sliderD("Dunkelheits-Pulsieren", o.method_42472(), 0.0, 1.0),
                    sliderD("Schadens-Neigung", o.method_48974(), 0.0, 1.0),
                    sliderD("Hinweis-Dauer", o.method_48191(), 0.0, 1.0),
                    toggleRow("Autospringen", o.method_42423()),
                ))
            }
            "shader" -> shaderRows()
            "controls" -> buildList<RowSpec> {
                add(Header("Maus"))
                // Sensitivity shows its value times 200, so a stored 0.5 reads 100%.
                addAll(listOf(
                    sliderD("Empfindlichkeit", o.method_42495(), 0.0, 1.0) { "${((it) * 200).roundToInt()}%" },
                    toggleRow("Maus-Y invertieren", o.method_42438()),
                    toggleRow("Autospringen", o.method_42423()),
                    toggleRow("Schleichen umschalten", o.method_42449()),
                    toggleRow("Sprinten umschalten", o.method_42450()),
                ))
                add(Header("Tastenbelegung"))
                add(Note("Zeile anklicken, dann Taste drücken · Rechtsklick = Standard · ESC bricht ab"))
                var lastCat: class_304.class_11900? = null
                // Walks the key mappings in the order of field_1839, skipping those IrisBridge
                // marks as shader mod keys.
                for (km in o.field_1839) {
                    // Tasten der Shader-Mods (Iris) gehören in deren Menü -> hier weglassen.
                    if (IrisBridge.isShaderModKey(km)) continue
                    // A category header is added only when the category differs from the previous
                    // mapping's, so one category gets a single header only if its mappings are
                    // next to each other.
                    val cat = km.method_1423()
                    if (cat != lastCat) {
                        // If reading the category name throws, the header falls back to Sonstiges.
                        add(Header(runCatching { cat.method_74697().string }.getOrDefault("Sonstiges")))
                        lastCat = cat
                    }
                    // The label is the translation of the mapping's key string.
                    val label = class_2561.method_43471(km.method_1431()).string
                    // The bind closure picks class_3675.class_307.field_1672 for mouse codes and
                    // field_1668 for key codes; right-click passes the mapping's own method_1429
                    // value back into method_1422.
                    add(
                        KeyRow(
                            label,
                            { km.method_16007().string },
                            { code, mouse ->
                                km.method_1422(if (mouse) class_3675.class_307.field_1672.method_1447(code)
                                else class_3675.class_307.field_1668.method_1447(code))
                                // After each change class_304.method_1426() is called, then the
                                // options' method_1640 inside runCatching, so an exception there
                                // doesn't abort the handler.
                                class_304.method_1426()
                                runCatching { o.method_1640() }
                            },
                            { km.method_1422(km.method_1429()); class_304.method_1426(); runCatching { o.method_1640() } },
                        ),
                    )
                }
            }
            "fov" -> buildList<RowSpec> {
                add(Header("Ansicht"))
                // The field of view slider spans 30..110: fraction 0.5 sets 30 + round(40.0) = 70.
                addAll(listOf(
                    sliderI("Sichtfeld", o.method_41808(), 30, 110) { "$it" },
                    sliderD("Sichtfeld-Effekte", o.method_42454(), 0.0, 1.0),
                    sliderD("Bildschirm-Effekte", o.method_42453(), 0.0, 1.0),
                    toggleRow("Kamera-Wackeln", o.method_42448()),
                    Note("Das Sichtfeld bestimmt, wie viel du gleichzeitig siehst — höher = weiter."),
                ))
            }
            "chat" -> buildList<RowSpec> {
                add(Header("Chat"))
                // The delay slider spans 0..6 and formats with one decimal in Locale.ROOT, so a
                // value of 3 reads 3.0 s whatever the system locale.
                addAll(listOf(
                    enumRow("Chat", o.method_42539()),
                    toggleRow("Farben", o.method_42427()),
                    toggleRow("Weblinks", o.method_42429()),
                    toggleRow("Link-Warnung", o.method_42431()),
                    toggleRow("Befehls-Vorschläge", o.method_42425()),
                    Header("Darstellung"),
                    sliderD("Deckkraft", o.method_42542(), 0.0, 1.0),
                    sliderD("Text-Hintergrund", o.method_42550(), 0.0, 1.0),
                    sliderD("Chat-Größe", o.method_42554(), 0.0, 1.0),
                    sliderD("Chat-Breite", o.method_42556(), 0.0, 1.0),
                    sliderD("Höhe (fokussiert)", o.method_41803(), 0.0, 1.0),
                    sliderD("Höhe (unfokussiert)", o.method_41801(), 0.0, 1.0),
                    sliderD("Zeilenabstand", o.method_42546(), 0.0, 1.0),
                    sliderD("Verzögerung", o.method_42561(), 0.0, 6.0) { "%.1f s".format(Locale.ROOT, it) },
                ))
            }
            "audio" -> buildList<RowSpec> {
                add(Header("Lautstärke"))
                // One volume slider per constant of class_3419, in declaration order, each
                // labelled through soundLabel.
                for (s in class_3419.values()) {
                    val label = soundLabel(s)
                    add(sliderD(label, o.method_45578(s), 0.0, 1.0))
                }
                // Eigene Kategorie: Fahrzeuggeräusche, die Einstellung liegt beim Server.
                add(
                    SliderRow(
                        "Fahrzeuggeräusche",
                        { PhoneData.vehicleVolume.toDouble() / MAX_VEH_VOL },
                        { f -> setVehicleVolume((f * MAX_VEH_VOL).roundToInt()) },
                        { "${PhoneData.vehicleVolume} %" },
                    ),
                )
                // The vehicle slider above maps fraction f to round(f × 200) percent: f = 0.37
                // gives 74. setVehicleVolume both previews that value and throttles its sending.
                add(Note("Fahrzeuggeräusche (Motor, Hupe, Sirene) gelten für dich auf jedem Gerät — die Einstellung liegt beim Server."))
                add(Header("Wiedergabe"))
                addAll(listOf(
                    toggleRow("Untertitel anzeigen", o.method_42443()),
                    toggleRow("Richtungs-Audio", o.method_42444()),
                ))
            }
            "fourb" -> listOf(
                Header("CityLink"),
                ToggleRow(
                    "Anfragen (Handschlag/Handel) stumm",
                    { PhoneData.reqMuteGeneral },
                    { on ->
                        PhoneData.reqMuteGeneral = on
                        // The local flag is set first, so the switch shows the new state on the
                        // next frame, then the JSON message carries it to the server.
                        PhoneNet.send("""{"t":"settings.requests.mute","on":$on}""")
                    },
                ),
                Note("Stummgeschaltete Anfragen erscheinen nur im Chat (unten links)."),
                Header("Ortungsdienste"),
                ToggleRow(
                    "Standort mit Kontakten teilen",
                    { PhoneData.shareContacts },
                    { on ->
                        PhoneData.shareContacts = on
                        // Contacts and faction are sent as separate messages, each carrying only
                        // its own key.
                        PhoneNet.send("""{"t":"settings.location.share","contacts":$on}""")
                    },
                ),
                ToggleRow(
                    "Standort mit Fraktion teilen",
                    { PhoneData.shareFaction },
                    { on ->
                        PhoneData.shareFaction = on
                        PhoneNet.send("""{"t":"settings.location.share","faction":$on}""")
                    },
                ),
                Note("Aus: Die jeweilige Gruppe sieht deinen Standort nicht mehr als Punkt auf der Karte."),
                Header("Namensschilder"),
                ToggleRow("Spielernamen anzeigen", { Prefs.showPlayerNames }, { Prefs.showPlayerNames = it }),
                ToggleRow("Eigenen Namen anzeigen", { Prefs.showOwnName }, { Prefs.showOwnName = it }),
                Note("Aus: keine Namen über den Köpfen — gut für Videos und Bilder."),
                Header("Minimap"),
                ToggleRow("3D-Minimap", { Prefs.minimap3d }, { Prefs.minimap3d = it }),
                Note("An: gekippte 3D-Ansicht (Kamera hinter dir). Aus: flache 2D-Karte von oben."),
            )
            "packs" -> resourcePackRows()
            "video" -> buildList<RowSpec> {
                add(Header("Darstellung"))
                // Render distance 2..32 at fraction 0.5 gives 2 + 15 = 17 chunks; the frame rate
                // slider runs 10..260 and shows Unbegrenzt above 250.
                addAll(listOf(
                    enumRow("Grafik", o.method_42534()),
                    sliderI("Render-Distanz", o.method_42503(), 2, 32) { "$it Chunks" },
                    sliderI("Simulations-Distanz", o.method_42510(), 5, 32) { "$it Chunks" },
                    sliderI("Max. Bildrate", o.method_42524(), 10, 260) { if (it > 250) "Unbegrenzt" else "$it fps" },
                    sliderD("Helligkeit", o.method_42473(), 0.0, 1.0),
                    CycleRow("Fenster-Skalierung", { guiScaleLabel(o.method_42474().method_41753()) },
                        { d -> cycleGuiScale(o.method_42474(), d) }),
                ))
                add(Header("Effekte & Qualität"))
                // Biome blend radius 0..7 and mipmap levels 0..4 use the same integer slider
                // mapping with rounding.
                addAll(listOf(
                    enumRow("Wolken", o.method_42528()),
                    enumRow("Partikel", o.method_42475()),
                    toggleRow("Ambient Occlusion", o.method_41792()),
                    toggleRow("Vollbild", o.method_42447()),
                    toggleRow("V-Sync", o.method_42433()),
                    toggleRow("Objekt-Schatten", o.method_42435()),
                    sliderI("Biom-Mischradius", o.method_41805(), 0, 7) { "$it" },
                    sliderI("Mipmap-Stufen", o.method_42563(), 0, 4) { "$it" },
                    enumRow("Angriffsanzeige", o.method_42565()),
                ))
            }
            "voice" -> buildList<RowSpec> {
                add(Header("Voice-Chat"))
                add(ToggleRow("Voice-Chat aktiv", { VoiceConfig.enabled }, { VoiceConfig.enabled = it }))
                // The mode row ignores the direction, so either click button flips push-to-talk.
                add(CycleRow("Modus", { if (VoiceConfig.pushToTalk) "Push-to-Talk" else "Sprachaktivierung" }, { VoiceConfig.pushToTalk = !VoiceConfig.pushToTalk }))
                add(Header("Tasten"))
                // Voice keys keep a code and a mouse flag in VoiceConfig; each setter writes both,
                // so code and flag stay paired.
                add(voiceKey("Push-to-Talk", { VoiceConfig.pttKey }, { VoiceConfig.pttMouse }, { c, m -> VoiceConfig.pttKey = c; VoiceConfig.pttMouse = m }))
                add(voiceKey("Mikrofon stumm", { VoiceConfig.muteKey }, { VoiceConfig.muteMouse }, { c, m -> VoiceConfig.muteKey = c; VoiceConfig.muteMouse = m }))
                add(voiceKey("Alles stumm (Deafen)", { VoiceConfig.deafenKey }, { VoiceConfig.deafenMouse }, { c, m -> VoiceConfig.deafenKey = c; VoiceConfig.deafenMouse = m }))
                add(Header("Mikrofon"))
                // The threshold lives in 0..0.5 and the slider shows it as a share of 0.5: a
                // threshold of 0.1 is fraction 0.2 and reads 20%. meter = true draws the live mic
                // level beneath it.
                add(SliderRow("Aktivierungs-Schwelle", { (VoiceConfig.activationThreshold / 0.5).coerceIn(0.0, 1.0) }, { f -> VoiceConfig.activationThreshold = f * 0.5 }, { "${(VoiceConfig.activationThreshold / 0.5 * 100).roundToInt()}%" }, meter = true))
                // Test mode is switched off again when the screen closes.
                add(ToggleRow("Mikrofon testen (Talkback)", { VoiceManager.isTestMode }, { VoiceManager.isTestMode = it }))
                // Gain spans 0..3, and the label shows the raw factor in percent: fraction 0.5
                // sets 1.5 and reads 150%.
                add(SliderRow("Mikrofon-Verstärkung", { (VoiceConfig.micVolume / 3.0).coerceIn(0.0, 1.0) }, { f -> VoiceConfig.micVolume = f * 3.0 }, { "${(VoiceConfig.micVolume * 100).roundToInt()}%" }))
                // Playback spans 0..2 in the same way, so full right reads 200%.
                add(SliderRow("Wiedergabe-Lautstärke", { (VoiceConfig.outVolume / 2.0).coerceIn(0.0, 1.0) }, { f -> VoiceConfig.outVolume = f * 2.0 }, { "${(VoiceConfig.outVolume * 100).roundToInt()}%" }))
                add(Header("Geräte"))
                // Device rows cycle through the system default plus the listed devices; see
                // cycleDevice.
                add(CycleRow("Mikrofon", { deviceLabel(VoiceConfig.micDevice) }, { d -> cycleDevice(true, d) }))
                add(CycleRow("Ausgabegerät", { deviceLabel(VoiceConfig.outputDevice) }, { d -> cycleDevice(false, d) }))
            }
            "xhair" -> crosshairRows()
            "fourb-keys" -> buildList<RowSpec> {
                add(Header("CityLink-Tastenbelegung"))
                add(Note("Zeile anklicken, dann Taste drücken · Rechtsklick = Standard · ESC bricht ab"))
                // Same rebind logic as the controls tab, applied to the label and mapping pairs of
                // PhoneClient.rebindableKeys.
                val opts = class_310.method_1551().field_1690
                for ((label, km) in PhoneClient.rebindableKeys) {
                    add(
                        KeyRow(
                            label,
                            { km.method_16007().string },
                            { code, mouse ->
                                km.method_1422(if (mouse) class_3675.class_307.field_1672.method_1447(code)
                                else class_3675.class_307.field_1668.method_1447(code))
                                class_304.method_1426()
                                runCatching { opts.method_1640() }
                            },
                            { km.method_1422(km.method_1429()); class_304.method_1426(); runCatching { opts.method_1640() } },
                        ),
                    )
                }
                add(Header("Voice-Tasten"))
                add(Note("Push-to-Talk und Stummschalten liegen im Tab „Voice-Chat”."))
            }
            else -> emptyList()
        }
    }

    /** Voice-Tastenbelegung: mouse=true → Maustaste (code = Button-Index). */
    private fun voiceKey(
        label: String,
        code: () -> Int,
        mouse: () -> Boolean,
        set: (Int, Boolean) -> Unit,
    ): KeyRow = KeyRow(
        label,
        { keyName(code(), mouse()) },
        { c, m -> set(c, m) },
        { set(-1, false) },
    )

    /**
     * Style values 0 to 2 have their own names; 3 and any other value show T-Form.
     */
    private fun styleName(s: Int) = when (s) {
        0 -> "Kreuz"
        1 -> "Punkt"
        2 -> "Kreis"
        else -> "T-Form"
    }

    /** Generische Ganzzahl-Zeile für das Fadenkreuz. */
    private fun xInt(label: String, min: Int, max: Int, get: () -> Int, set: (Int) -> Unit, fmt: (Int) -> String = { "$it px" }) =
        SliderRow(
            label,
            { ((get() - min).toDouble() / (max - min)).coerceIn(0.0, 1.0) },
            { f -> set(min + (f * (max - min)).roundToInt()); CrosshairStore.save() },
            { fmt(get()) },
        )

    /** Fadenkreuz-Seite: Live-Vorschau, jede Eigenschaft einzeln einstellbar,
     *  Profile und Weitergabe per Code. */
    private var xhairMsg = ""
    /**
     * Builds the crosshair page against the profile that is active at build time.
     */
    private fun crosshairRows(): List<RowSpec> {
        // c is fetched once per build; because rows are rebuilt each frame, later frames point at
        // a newly chosen profile after a switch.
        val c = CrosshairStore.active()
        return buildList<RowSpec> {
            // Global switches and profile controls come first; the preview row reads the active
            // profile through a lambda at each draw.
            addAll(listOf(
                ToggleRow("Fadenkreuz-System aktiv", { CrosshairStore.systemEnabled }, { CrosshairStore.systemEnabled = it }),
                ToggleRow("Nur mit Waffe anzeigen", { CrosshairStore.weaponOnly }, { CrosshairStore.weaponOnly = it }),
                Note("Standard: immer sichtbar. Mit „Nur mit Waffe” erscheint es nur mit Waffe in der Hand."),
                Header("Profil"),
                CycleRow("Aktives Profil", { "${CrosshairStore.index() + 1}/${CrosshairStore.count()} · ${CrosshairStore.activeName()}" }, { d -> CrosshairStore.cycle(d) }),
                PickRow("＋  Neues Profil (Kopie)", { false }) { CrosshairStore.addProfile() },
                PickRow("\ud83d\uddd1  Dieses Profil löschen", { false }) { CrosshairStore.deleteActive() },
                Header("Vorschau & Stil"),
                PreviewRow({ CrosshairStore.active() }),
            ))
            // Every edit writes into c and then calls CrosshairStore.save(), which xInt adds for
            // sliders. Style wraps over four values: 3 + 1 gives 0, and 0 - 1 gives 3. Opacity
            // 5..100 at fraction 0.5 gives 5 + round(47.5) = 53.
            addAll(listOf(
                CycleRow("Stil", { styleName(c.style) }, { d -> c.style = ((c.style + d) % 4 + 4) % 4; CrosshairStore.save() }),
                xInt("Länge", 0, 20, { c.length }, { c.length = it }),
                xInt("Dicke", 1, 8, { c.thickness }, { c.thickness = it }),
                xInt("Mittel-Lücke", 0, 16, { c.gap }, { c.gap = it }),
                xInt("Mittelpunkt", 0, 8, { c.dot }, { c.dot = it }, { if (it == 0) "aus" else "$it px" }),
                ToggleRow("Schwarzer Rand (Outline)", { c.outline }, { c.outline = it; CrosshairStore.save() }),
                xInt("Deckkraft", 5, 100, { c.opacity }, { c.opacity = it }, { "$it%" }),
                Header("Farbe"),
                xInt("Rot", 0, 255, { c.r }, { c.r = it }, { "$it" }),
                xInt("Grün", 0, 255, { c.g }, { c.g = it }, { "$it" }),
                xInt("Blau", 0, 255, { c.b }, { c.b = it }, { "$it" }),
                Header("Exportieren / Importieren"),
                Note("Code: ${CrosshairStore.exportActive()}"),
                PickRow("\ud83d\udccb  Exportieren (in Zwischenablage)", { false }) {
                    // The export code is computed for the note on every build and again here for
                    // the clipboard.
                    runCatching { class_310.method_1551().field_1774.method_1455(CrosshairStore.exportActive()) }
                    xhairMsg = "In die Zwischenablage kopiert."
                },
                PickRow("⬇  Importieren (aus Zwischenablage)", { false }) {
                    // A failing clipboard read becomes an empty string, which importToActive then
                    // judges like any other text.
                    val code = runCatching { class_310.method_1551().field_1774.method_1460() }.getOrDefault("")
                    xhairMsg = if (CrosshairStore.importToActive(code)) "Fadenkreuz importiert ✓" else "Ungültiger Code in der Zwischenablage."
                },
            ))
            // The last export or import message stays on the page until the other action replaces
            // it.
            if (xhairMsg.isNotEmpty()) add(Note(xhairMsg))
        }
    }

    // ── Iris-Shader ──────────────────────────────────────────────────────
    // Die Shader selbst steuert der Iris-Mod. Wir stellen nur einen
    // Ein/Aus-Schalter, die Liste der Shaderpakete zum Auswählen und
    // Knöpfe für Iris' Einstellungs-/Ordner-Dialog bereit — keine eigene
    // Re-Implementierung von Iris' Optionen. Ohne Iris: Hinweis.
    /** null = Liste ist ungültig und muss beim nächsten Bauen neu geladen werden
     *  (nach Auswahl/Umschalten), damit das Einlesen nicht jeden Frame läuft. */
    private var shaderPacks: List<String>? = null
    /**
     * Status line shown under the shader list; each toggle or pick replaces it.
     */
    private var shaderMsg = ""

    /**
     * Without Iris, only a hint and the folder button are returned.
     */
    private fun shaderRows(): List<RowSpec> {
        if (!IrisBridge.installed) {
            return listOf(
                Header("Shader"),
                Note("Es ist kein Shader-Mod installiert."),
                Note("Installiere „Iris Shaders“, um Shader nutzen zu können."),
                Header("Ordner"),
                PickRow("\ud83d\udcc1  Shader-Ordner öffnen", { false }) { IrisBridge.openShaderFolder() },
            )
        }
        // on is read once per build and decides the selected state of the Aus row and of the pack
        // rows.
        val on = IrisBridge.shadersEnabled()
        return buildList<RowSpec> {
            add(Header("Shader"))
            // The switch reads shadersEnabled live, and its setter clears the pack cache so the
            // next build lists the packs again.
            add(ToggleRow("Shader aktiv", { IrisBridge.shadersEnabled() },
                { v -> IrisBridge.setShadersEnabled(v); shaderPacks = null; shaderMsg = if (v) "Shader eingeschaltet." else "Shader ausgeschaltet." }))
            add(PickRow("⚙  Erweiterte Shader-Einstellungen öffnen", { false }) {
                IrisBridge.openScreen(this@SettingsScreen)
            })
            add(Header("Shaderpaket wählen"))
            add(PickRow("Aus (kein Shader)", { !on }) {
                IrisBridge.setShadersEnabled(false); shaderPacks = null; shaderMsg = "Shader ausgeschaltet."
            })
            // The pack list is read from IrisBridge only when the cache is null, so the listing
            // doesn't run on every frame; it is reused until a toggle or pick clears it.
            val packs = shaderPacks ?: IrisBridge.listPacks().also { shaderPacks = it }
            val current = IrisBridge.currentPack()
            if (packs.isEmpty()) add(Note("Keine Shaderpakete gefunden. Lege .zip-Pakete in den Shader-Ordner."))
            for (pack in packs) {
                val name = pack.removeSuffix(".zip")
                // A pack shows the checkmark only while shaders are on and its full file name
                // equals currentPack(); the label drops a .zip suffix, the comparison does not.
                add(PickRow(name, { on && pack == current }) {
                    // The boolean from applyPack picks the message; the cache is cleared in both
                    // cases.
                    shaderMsg = if (IrisBridge.applyPack(pack)) "„$name“ aktiviert ✓"
                        else "Konnte Shader nicht setzen — nutze „Erweiterte Shader-Einstellungen“."
                    shaderPacks = null   // Auswahl hat sich geändert --> Häkchen neu laden
                })
            }
            add(Header("Ordner"))
            add(PickRow("\ud83d\udcc1  Shader-Ordner öffnen", { false }) { IrisBridge.openShaderFolder() })
            if (shaderMsg.isNotEmpty()) add(Note(shaderMsg))
        }
    }

    // ── Ressourcenpakete ────────────────────────────────────────────────
    // Aktive und verfügbare Pakete als Schalter-Liste. Pflicht- und fest
    // platzierte Pakete sind als "erforderlich" markiert und nicht abwählbar.
    private class PackRow(
        val title: String,
        val desc: String,
        val on: Boolean,
        val locked: Boolean,
        val incompat: Boolean,
        val toggle: () -> Unit,
    ) : RowSpec { override val h = 34 }

    /**
     * Snapshots of the pack repository for the packs tab; packsLoaded decides whether ensurePacks
     * reads them again.
     */
    private var packsSelected: List<class_3288> = emptyList()
    private var packsAvailable: List<class_3288> = emptyList()
    private var packsLoaded = false

    /**
     * Reloads only on the first call or when forced.
     */
    private fun ensurePacks(force: Boolean = false) {
        if (packsLoaded && !force) return
        // An exception inside leaves the previous lists in place; packsLoaded is still set
        // afterwards, so a failed read isn't repeated every frame and is only retried by a forced
        // reload.
        runCatching {
            val repo = class_310.method_1551().method_1520()
            repo.method_14445()        // Paketliste neu einlesen
            // Ids from method_29210 as a set, so available packs can be filtered by id.
            val sel = repo.method_29210().toSet()
            packsSelected = repo.method_14444().toList()
            // Available keeps only packs whose id is not in that set, so a selected pack doesn't
            // also appear as available.
            packsAvailable = repo.method_14441().filter { it.method_14463() !in sel }
        }
        packsLoaded = true
    }

    /**
     * Each read is wrapped: a failing title falls back to the id, the description to empty, and
     * locked and incompat to false. The toggle asks for the opposite of the shown state.
     */
    private fun packRow(p: class_3288, on: Boolean) = PackRow(
        runCatching { p.method_14457().string }.getOrDefault(p.method_14463()),
        runCatching { p.method_14459().string }.getOrDefault(""),
        on,
        runCatching { p.method_14465() || p.method_14464() }.getOrDefault(false),
        runCatching { !p.method_14460().method_14437() }.getOrDefault(false),
    ) { togglePack(p, !on) }

    /**
     * Fills the packs tab from the cached lists, with a note in place of an empty section.
     */
    private fun resourcePackRows(): List<RowSpec> {
        ensurePacks()
        val rows = mutableListOf<RowSpec>()
        rows.add(Header("Ressourcenpakete"))
        rows.add(Note("Schalte Pakete an oder aus. Server-Pakete sind fest vorgegeben."))
        rows.add(Header("Aktiv"))
        if (packsSelected.isEmpty()) rows.add(Note("Keine aktiv."))
        for (p in packsSelected) rows.add(packRow(p, true))
        rows.add(Header("Verfügbar"))
        if (packsAvailable.isEmpty()) rows.add(Note("Keine weiteren Pakete gefunden."))
        for (p in packsAvailable) rows.add(packRow(p, false))
        rows.add(Header("Ordner"))
        rows.add(PickRow("\ud83d\udcc1  Paket-Ordner öffnen", { false }) { openResourcePackFolder() })
        return rows
    }

    /**
     * Packs for which method_14465 is true, or whose check throws, are left unchanged.
     */
    private fun togglePack(p: class_3288, enable: Boolean) {
        if (runCatching { p.method_14465() }.getOrDefault(true)) return   // Pflichtpaket
        val repo = class_310.method_1551().method_1520()
        // Works on a mutable copy of the selected ids, which is then handed back to the
        // repository.
        val ids = repo.method_29210().toMutableList()
        if (enable) {
            // An id already in the list is not added again, so enabling twice doesn't duplicate
            // it.
            if (p.method_14463() !in ids) {
                // Packs whose position is field_14280 go to the end of the id list, and all
                // others go to the front.
                if (runCatching { p.method_14466() == class_3288.class_3289.field_14280 }.getOrDefault(false)) ids.add(p.method_14463())
                else ids.add(0, p.method_14463())
            }
        } else ids.remove(p.method_14463())
        // After setting the ids, the options are rebuilt from the repository and the cached lists
        // are reloaded, in that order, so the next frame shows the new state.
        runCatching { repo.method_14447(ids) }
        applyPackSelection()
        ensurePacks(force = true)
    }

    /**
     * Mirrors the repository's selection into the two id lists of the options.
     */
    private fun applyPackSelection() {
        val mc = class_310.method_1551()
        val o = mc.field_1690
        // Copied with toList before clearing, so the later comparison sees the old contents.
        val before = o.field_1887.toList()
        o.field_1887.clear()
        o.field_1846.clear()
        for (p in mc.method_1520().method_14444()) {
            // Packs with method_14465 true, or whose check throws, are kept out of both lists.
            if (runCatching { p.method_14465() }.getOrDefault(true)) continue
            o.field_1887.add(p.method_14463())
            // field_1846 gets only ids whose method_14437 check is false, the same test PackRow
            // uses for its incompatible mark.
            if (runCatching { !p.method_14460().method_14437() }.getOrDefault(false)) o.field_1846.add(p.method_14463())
        }
        runCatching { o.method_1640() }
        // method_1521 runs only if the id list changed, so a selection that ends in the same order
        // only calls method_1640.
        if (o.field_1887 != before) runCatching { mc.method_1521() }
    }

    /**
     * The resourcepacks folder under field_1697 is created when missing and passed as a URI to
     * class_156.method_668().method_673; any exception is swallowed.
     */
    private fun openResourcePackFolder() {
        runCatching {
            val dir = File(class_310.method_1551().field_1697, "resourcepacks")
            if (!dir.exists()) dir.mkdirs()
            class_156.method_668().method_673(dir.toURI())
        }
    }

    // ── Rendern ────────────────────────────────────────────────────────
    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // Hit regions are rebuilt from scratch on each frame so they match what is drawn.
        clicks.clear(); tracks.clear()
        g.method_25296(0, 0, field_22789, field_22790, 0xC805070B.toInt(), 0x9005070B.toInt())
        // Ränder wachsen mit der Breite.
        val pad = (field_22789 * 0.05f).toInt().coerceIn(24, 70)
        // The title is drawn at scale 2.4, left-aligned at pad, which is 5% of the width held to
        // 24..70 pixels: a width of 960 gives 48.
        scaledText(g, pad, 30, "EINSTELLUNGEN", cInk, 2.4f, align = 0, maxW = field_22789)
        g.method_51433(field_22793, "Dein Spiel, deine Regeln.", pad, 60, cDim, false)

        // Tab-Leiste links
        val railW = 210; val railX = pad; var ty = 86
        // Rail rows stack downwards from y = 86 with a 2-pixel gap.
        for ((i, t) in tabs.withIndex()) {
            // Row height splits the height minus 130 over all tabs and is capped at 30: a height
            // of 540 gives 410 / 13 = 31, minus 2 = 29.
            val on = i == tab; val rh = ((field_22790 - 130) / tabs.size - 2).coerceAtMost(30)
            val hov = mouseX in railX..(railX + railW) && mouseY in ty..(ty + rh)
            if (on || hov) g.method_25294(railX, ty, railX + railW, ty + rh, if (on) 0x1FFFFFFF else 0x12FFFFFF)
            // Tabs in ownTabIds get a one-pixel gold frame built from four thin rectangles.
            if (t.id in ownTabIds) {
                g.method_25294(railX, ty, railX + railW, ty + 1, gold)
                g.method_25294(railX, ty + rh - 1, railX + railW, ty + rh, gold)
                g.method_25294(railX, ty, railX + 1, ty + rh, gold)
                g.method_25294(railX + railW - 1, ty, railX + railW, ty + rh, gold)
            }
            // Blue marker on the left edge of the active tab, inset 6 pixels at top and bottom.
            if (on) g.method_25294(railX, ty + 6, railX + 4, ty + rh - 6, blue)
            val col = if (on) cInk else if (hov) cInk else cMut
            scaledText(g, railX + 16, ty + rh / 2 - 6, t.glyph, if (on) blue else col, 1.15f, align = 0, maxW = 24)
            g.method_51433(field_22793, t.label, railX + 42, ty + (rh - 8) / 2, col, false)
            val idx = i
            // Switching tabs resets scroll and cancels capture; a click on the active tab changes
            // nothing.
            click(railX, ty, railX + railW, ty + rh) { if (tab != idx) { tab = idx; scrollY = 0; capturing = null } }
            ty += rh + 2
        }

        // Inhalt rechts (scrollbar) – Breite wächst mit.
        val px0 = railX + railW + 34
        // The pane runs from right of the rail to pad from the right edge, and from y = 86 down to
        // 44 above the bottom.
        val paneX1 = field_22789 - pad
        val paneTop = 86
        val paneBot = field_22790 - 44
        roundRect(g, px0 - 16, paneTop - 8, paneX1 + 8, paneBot + 8, 0x4A0A1120, 10)
        g.method_25294(px0 - 16, paneTop - 8, paneX1 + 8, paneTop - 7, 0x22FFFFFF)
        val cx0 = px0; val cx1 = paneX1 - 8

        val list = rows()
        // Content height is the sum of row heights plus 8 spare pixels.
        val total = list.sumOf { it.h } + 8
        val viewH = paneBot - paneTop
        // maxScroll is zero when everything fits, which also pins scrollY to zero.
        val maxScroll = (total - viewH).coerceAtLeast(0)
        // Clamping here keeps the wheel from scrolling past the end, since the wheel handler only
        // checks the lower bound.
        scrollY = scrollY.coerceIn(0, maxScroll)

        g.method_44379(px0 - 16, paneTop, paneX1 + 8, paneBot)
        var y = paneTop + 4 - scrollY
        for (row in list) {
            // Only rows overlapping the pane are drawn, and drawRow is where hit areas are
            // registered, so rows outside the pane can't be clicked or dragged.
            if (y + row.h > paneTop && y < paneBot) drawRow(g, row, cx0, cx1, y, mouseX, mouseY)
            y += row.h
        }
        g.method_44380()
        if (maxScroll > 0) {
            // Thumb height is viewH² / total, at least 24 pixels: viewH 410 and total 820 give
            // 205.
            val sbH = (viewH * viewH / total).coerceAtLeast(24)
            // Thumb position scales scrollY over maxScroll: with those numbers maxScroll is 410,
            // and scrollY 205 puts the thumb 205 × 205 / 410 = 102 pixels down.
            val sbY = paneTop + (viewH - sbH) * scrollY / maxScroll
            g.method_25294(paneX1 + 2, paneTop, paneX1 + 5, paneBot, 0x18FFFFFF)
            g.method_25294(paneX1 + 2, sbY, paneX1 + 5, sbY + sbH, 0x66FFFFFF)
        }

        g.method_51433(field_22793, "ESC  Zurück", paneX1 - 66, field_22790 - 30, cMut, false)
        super.method_25394(g, mouseX, mouseY, delta)
    }

    /**
     * Draws one row at y and, for interactive kinds, records its hit area; the branch follows the
     * row's class.
     */
    private fun drawRow(g: class_332, row: RowSpec, x0: Int, x1: Int, y: Int, mouseX: Int, mouseY: Int) {
        // Hover uses inclusive bounds over the full row height.
        val hov = mouseX in x0..x1 && mouseY in y..(y + row.h)
        when (row) {
            is Header -> {
                // Header text sits near the bottom of its row, beside a short blue rule 18 pixels
                // wide.
                g.method_25294(x0, y + row.h - 8, x0 + 18, y + row.h - 7, blue)
                scaledText(g, x0 + 24, y + row.h - 15, row.text.uppercase(Locale.ROOT), gold, 0.95f, align = 0, maxW = x1 - x0)
            }
            is Note -> g.method_51433(field_22793, row.text, x0, y + 6, cDim, false)
            is ToggleRow -> {
                if (hov) g.method_25294(x0 - 8, y, x1 + 8, y + row.h - 2, 0x10FFFFFF)
                g.method_51433(field_22793, row.label, x0, y + (row.h - 8) / 2, cInk, false)
                val on = row.get()
                // The switch is 44 by 20 pixels at the right edge; the knob sits right and green
                // when on, left and grey when off.
                val bw = 44; val bh = 20; val bx = x1 - bw; val by = y + (row.h - bh) / 2
                roundRect(g, bx, by, bx + bw, by + bh, if (on) 0xFF184D2E.toInt() else 0xFF2A2F38.toInt(), 10)
                val kx = if (on) bx + bw - 18 else bx + 2
                roundRect(g, kx, by + 2, kx + 16, by + bh - 2, if (on) green else 0xFF9AA3AE.toInt(), 8)
                // The click flips the value read again at click time, not the one drawn.
                click(x0 - 8, y, x1 + 8, y + row.h) { row.set(!row.get()) }
            }
            is CycleRow -> {
                if (hov) g.method_25294(x0 - 8, y, x1 + 8, y + row.h - 2, 0x10FFFFFF)
                g.method_51433(field_22793, row.label, x0, y + (row.h - 8) / 2, cInk, false)
                val v = row.value()
                val vy = y + (row.h - 8) / 2
                // The value is right-aligned: › at x1 - 6, the value ending 16 pixels before x1,
                // and ‹ 10 pixels left of the value.
                g.method_51433(field_22793, "›", x1 - 6, vy, cDim, false)
                val vw = field_22793.method_1727(v)
                g.method_51433(field_22793, v, x1 - 16 - vw, vy, blue, false)
                g.method_51433(field_22793, "‹", x1 - 16 - vw - 10, vy, cDim, false)
                // Mouse button 1 steps backwards, any other button forwards.
                click(x0 - 8, y, x1 + 8, y + row.h) { d -> row.next(if (d == 1) -1 else 1) }
            }
            is SliderRow -> {
                // The hover band is a fixed 26 pixels, so on a 40-pixel meter row the level bar
                // area isn't highlighted.
                if (hov) g.method_25294(x0 - 8, y, x1 + 8, y + 26, 0x0CFFFFFF)
                g.method_51433(field_22793, row.label, x0, y + 4, cInk, false)
                val v = row.value()
                g.method_51433(field_22793, v, x1 - field_22793.method_1727(v), y + 4, cMut, false)
                // The track runs from x0 to x1 - 8 and is 4 pixels tall at y + 18.
                val ty = y + 18; val tx0 = x0; val tx1 = x1 - 8
                g.method_25294(tx0, ty, tx1, ty + 4, 0xFF20262F.toInt())
                // The fraction is clamped again here, so a getter outside 0..1 can't move the knob
                // off the track.
                val f = row.frac().coerceIn(0.0, 1.0)
                // Knob x: a 400-pixel track at fraction 0.25 places it 100 pixels from tx0.
                val kx = tx0 + ((tx1 - tx0) * f).toInt()
                g.method_25294(tx0, ty, kx, ty + 4, blue)
                roundRect(g, kx - 3, ty - 4, kx + 3, ty + 8, cInk, 3)
                val track = Track(tx0, tx1) { f2 -> row.setFrac(f2) }
                // The hit area reaches 6 pixels above and 10 below the bar, so the thin track is
                // easier to grab.
                tracks.add(intArrayOf(tx0, ty - 6, tx1, ty + 10) to track)
                if (row.meter) {
                    // Echtzeit-Mikrofonpegel + Schwelle (nur zur Ansicht).
                    val my = y + 30
                    // The level is divided by the same 0.5 as the threshold, so the bar and the
                    // gold marker share one scale.
                    val level = (VoiceManager.micLevel() / 0.5).coerceIn(0.0, 1.0)
                    val thr = row.frac().coerceIn(0.0, 1.0)
                    g.method_25294(tx0, my, tx1, my + 5, 0xC0101820.toInt())
                    // The bar turns green once the level reaches the threshold, and stays blue
                    // below it.
                    val over = level >= thr
                    g.method_25294(tx0, my, tx0 + ((tx1 - tx0) * level).toInt(), my + 5,
                        if (over) green else 0xFF5B93D6.toInt())
                    val mx = tx0 + ((tx1 - tx0) * thr).toInt()
                    g.method_25294(mx, my - 1, mx + 1, my + 6, gold)
                }
            }
            is KeyRow -> {
                if (hov) g.method_25294(x0 - 8, y, x1 + 8, y + row.h - 2, 0x10FFFFFF)
                g.method_51433(field_22793, row.label, x0, y + (row.h - 8) / 2, cInk, false)
                // Rows are rebuilt every frame, so the capturing row is found by its label.
                val cap = capturing?.label == row.label
                val txt = if (cap) "Drücke eine Taste" else row.current()
                // The key button is 120 pixels wide at the right and inset 2 pixels from the row
                // top.
                val bw = 120; val bx = x1 - bw; val by = y + 2; val bh = row.h - 6
                roundRect(g, bx, by, x1, by + bh, if (cap) 0xFF2A3D5A.toInt() else 0xFF1B212B.toInt(), 5)
                scaledText(g, (bx + x1) / 2, by + (bh - 8) / 2, txt, if (cap) gold else cInk, 0.9f, align = 1, maxW = bw)
                // The right button (1) unbinds and stops capturing; any other button starts
                // capture for this row, and the next key or mouse press binds it.
                click(bx, by, x1, by + bh) { btn ->
                    if (btn == 1) { row.unbind(); capturing = null } else capturing = row
                }
            }
            is PickRow -> {
                val sel = row.selected()
                // A selected row gets a stronger band, a blue left bar and a green checkmark.
                if (sel || hov) g.method_25294(x0 - 8, y, x1 + 8, y + row.h - 2, if (sel) 0x1FFFFFFF else 0x10FFFFFF)
                if (sel) g.method_25294(x0 - 8, y + 4, x0 - 5, y + row.h - 6, blue)
                g.method_51433(field_22793, row.label, x0, y + (row.h - 8) / 2, if (sel) cInk else cMut, false)
                if (sel) g.method_51433(field_22793, "✓", x1 - 10, y + (row.h - 8) / 2, green, false)
                click(x0 - 8, y, x1 + 8, y + row.h) { row.onPick() }
            }
            is PackRow -> {
                // Locked packs get no hover band, no switch and no click area, only the
                // erforderlich tag.
                if (hov && !row.locked) g.method_25294(x0 - 8, y, x1 + 8, y + row.h - 2, 0x10FFFFFF)
                g.method_51433(field_22793, row.title, x0, y + 5, if (row.incompat) red else cInk, false)
                // The subtitle is cut to 72 characters; incompatible packs prefix it with a
                // warning and draw the title red.
                val sub = (if (row.incompat) "Nicht kompatibel · " else "") + row.desc
                if (sub.isNotEmpty()) g.method_51433(field_22793, sub.take(72), x0, y + 19, cDim, false)
                if (row.locked) {
                    val tag = "erforderlich"
                    g.method_51433(field_22793, tag, x1 - field_22793.method_1727(tag), y + (row.h - 8) / 2, cDim, false)
                } else {
                    // Toggle wie bei den anderen Optionen: grün = an, grau = aus.
                    val bw = 44; val bh = 20; val bx = x1 - bw; val by = y + (row.h - bh) / 2
                    roundRect(g, bx, by, bx + bw, by + bh, if (row.on) 0xFF184D2E.toInt() else 0xFF2A2F38.toInt(), 10)
                    val kx = if (row.on) bx + bw - 18 else bx + 2
                    roundRect(g, kx, by + 2, kx + 16, by + bh - 2, if (row.on) green else 0xFF9AA3AE.toInt(), 8)
                    click(x0 - 8, y, x1 + 8, y + row.h) { row.toggle() }
                }
            }
            is PreviewRow -> {
                // The preview box fills the 92-pixel row minus 12, and the crosshair is drawn at
                // its centre; an exception from CrosshairHud.draw is swallowed, so the rest of the
                // screen still draws.
                val boxH = row.h - 12
                roundRect(g, x0, y + 4, x1, y + 4 + boxH, 0xFF0A0E15.toInt(), 6)
                g.method_25294(x0, y + 4, x1, y + 5, 0x22FFFFFF)
                g.method_51433(field_22793, "Vorschau (echte Größe · mit Waffe)", x0 + 6, y + 8, cDim, false)
                runCatching { CrosshairHud.draw(g, (x0 + x1) / 2, y + 4 + boxH / 2, row.cfg()) }
            }
        }
    }

    /**
     * cfg is asked at each draw, so the preview follows profile switches and edits.
     */
    private class PreviewRow(val cfg: () -> CrosshairConfig) : RowSpec { override val h = 92 }

    /**
     * The mouse handler tests later-added regions first, so where areas overlap the one registered
     * last wins.
     */
    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, a: (Int) -> Unit) {
        clicks.add(intArrayOf(x0, y0, x1, y1) to a)
    }

    /**
     * Tests the regions recorded in the last render, newest first.
     */
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt(); val btn = event.method_74245()
        // While a KeyRow waits, any mouse button is bound to it as a mouse code, the press is
        // consumed and capture ends.
        if (capturing != null) { capturing?.bind?.invoke(btn, true); capturing = null; return true }
        // Only left presses grab slider tracks; the fraction is applied at once, and drag then
        // follows the movement.
        if (btn == 0) {
            for (i in tracks.indices.reversed()) {
                val (r, t) = tracks[i]
                if (mx in r[0]..r[2] && my in r[1]..r[3]) { drag = t; applyTrack(t, mx); return true }
            }
        }
        // Remaining presses go to the click handlers with the button index; when nothing was hit,
        // super gets the event.
        for (i in clicks.indices.reversed()) {
            val (r, a) = clicks[i]
            if (mx in r[0]..r[2] && my in r[1]..r[3]) { a(btn); return true }
        }
        return super.method_25402(event, doubleClick)
    }

    /**
     * Release ends any drag and still passes the event on.
     */
    override fun method_25406(event: class_11909): Boolean { drag = null; return super.method_25406(event) }

    override fun method_25403(event: class_11909, dx: Double, dy: Double): Boolean {
        // While dragging only the x position matters, so the pointer may leave the track
        // vertically.
        drag?.let { applyTrack(it, event.comp_4798().toInt()); return true }
        return super.method_25403(event, dx, dy)
    }

    private fun applyTrack(t: Track, mx: Int) {
        // Fraction from x: track 300..700 with the mouse at 400 gives 100 / 400 = 0.25. The width
        // is held to at least 1 so a zero-width track can't divide by zero, and positions outside
        // the track clamp to 0 or 1.
        val f = ((mx - t.x0).toDouble() / (t.x1 - t.x0).coerceAtLeast(1)).coerceIn(0.0, 1.0)
        t.apply.invoke(f)
    }

    override fun method_25401(mx: Double, my: Double, sx: Double, sy: Double): Boolean {
        // Each wheel step moves 24 pixels, towards the top for positive sy; only the lower bound
        // is enforced here and the upper one in the next render. The event is always reported as
        // handled.
        scrollY = (scrollY - (sy * 24).toInt()).coerceAtLeast(0); return true
    }

    /**
     * A waiting KeyRow takes the next key; ESC cancels instead of binding, and capture ends either
     * way.
     */
    override fun method_25404(event: class_11908): Boolean {
        val cap = capturing
        if (cap != null) {
            if (event.comp_4795() != GLFW.GLFW_KEY_ESCAPE) cap.bind(event.comp_4795(), false)
            capturing = null; return true
        }
        // ESC without capture closes through method_25419, so the same cleanup runs as for any
        // close there.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true }
        return super.method_25404(event)
    }

    /**
     * Leaves talkback test mode and calls the options' method_1640. It then opens the parent if
     * one was given, otherwise null when field_1687 is set, and otherwise a new MrpTitleScreen.
     */
    override fun method_25419() {
        runCatching { VoiceManager.isTestMode = false }   // Test-Modus hier beenden
        runCatching { class_310.method_1551().field_1690.method_1640() }
        val mc = class_310.method_1551()
        when {
            parent != null -> mc.method_1507(parent)
            mc.field_1687 != null -> mc.method_1507(null)
            else -> mc.method_1507(MrpTitleScreen())
        }
    }

    override fun method_25421(): Boolean = false

    /**
     * German names for the listed sound categories; any other constant shows its enum name
     * lowercased with the first letter capitalised.
     */
    private fun soundLabel(s: class_3419): String = when (s) {
        class_3419.field_15250 -> "Gesamt"
        class_3419.field_15253 -> "Musik"
        class_3419.field_15247 -> "Schallplatten"
        class_3419.field_15252 -> "Wetter"
        class_3419.field_15245 -> "Blöcke"
        class_3419.field_15251 -> "Feindselige Kreaturen"
        class_3419.field_15254 -> "Freundliche Kreaturen"
        class_3419.field_15248 -> "Spieler"
        class_3419.field_15256 -> "Umgebung"
        class_3419.field_15246 -> "Stimmen"
        class_3419.field_61058 -> "Oberfläche"
        else -> s.name.lowercase().replaceFirstChar { it.uppercase() }
    }

    /**
     * A blank name reads Standard; other names are cut to 26 characters so they fit the cycle row.
     */
    private fun deviceLabel(d: String): String = if (d.isBlank()) "Standard" else d.take(26)

    /**
     * Cycles through the default device and the known ones, loading a list first if it is still
     * empty.
     */
    private fun cycleDevice(mic: Boolean, dir: Int) {
        val list = if (mic) { if (micDevices.isEmpty()) micDevices = MicCapture.inputDevices(); micDevices }
        else { if (outDevices.isEmpty()) outDevices = VoicePlayback.outputDevices(); outDevices }
        // The empty string at index 0 stands for the system default.
        val options = listOf("") + list   // "" = Systemstandard
        val cur = if (mic) VoiceConfig.micDevice else VoiceConfig.outputDevice
        // An unknown stored name counts as the default.
        val i = options.indexOf(cur).let { if (it < 0) 0 else it }
        // Wraps in both directions: with devices A and B, current B is index 2, and dir 1 gives
        // floorMod(3, 3) = 0, the default.
        val nv = options[Math.floorMod(i + dir, options.size)]
        if (mic) VoiceConfig.micDevice = nv else VoiceConfig.outputDevice = nv
    }

    /**
     * Negative codes mean unbound.
     */
    private fun keyName(code: Int, mouse: Boolean): String {
        if (code < 0) return "Nicht belegt"
        // Fallback for when the lookup throws; mouse buttons show 1-based, so code 0 reads Maus 1.
        val fallback = if (mouse) "Maus ${code + 1}" else "Taste $code"
        return runCatching {
            val t = if (mouse) class_3675.class_307.field_1672 else class_3675.class_307.field_1668
            t.method_1447(code).method_27445().string
        }.getOrDefault(fallback)
    }

    /** Setzt die Anzeigesprache direkt — wie das Vanilla-Sprachmenü. */
    private fun selectLanguage(code: String) {
        val mc = class_310.method_1551()
        val lm = mc.method_1526()
        // Picking the current language returns at once and skips the reload.
        if (lm.method_4669() == code) return
        lm.method_4667(code)
        // The code is also stored in field_1883 of the options; method_1521 runs after that, and
        // then method_1640.
        mc.field_1690.field_1883 = code
        mc.method_1521()
        runCatching { mc.field_1690.method_1640() }
    }

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // The radius is limited to half the smaller side. A centre column and left and right
        // strips shortened by r leave the corner squares empty.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c); g.method_25294(x0, y0 + r, x0 + r, y1 - r, c); g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    /** Skalierter Text; `align` 0=left, 1=center, 2=right (bezogen auf x). */
    private fun scaledText(g: class_332, x: Int, y: Int, t: String, color: Int, s: Float, align: Int, maxW: Int) {
        // The scale applies to everything between push and pop, so positions are divided by s
        // before drawing.
        g.method_51448().pushMatrix()
        g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        // Width w is in unscaled units, so alignment subtracts from x / s: the title at x 48 with
        // s 2.4 is drawn at 20, which the scale maps back to 48 on screen.
        val fx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, t, fx.toInt(), (y / s).toInt(), color, false)
        g.method_51448().popMatrix()
    }
}
