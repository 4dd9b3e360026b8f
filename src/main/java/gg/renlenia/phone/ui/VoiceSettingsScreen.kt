/*
 * Builds a voice chat settings screen whose buttons and sliders read and write VoiceConfig and
 * VoiceManager directly, and every change calls rebuild so labels are regenerated from the stored
 * values. The layout method stacks the widgets and records the meter row and test button position,
 * which the render method later uses to draw the level meter, the speaker icon and the connection
 * status. A key-binding button sets capturing, and the next key press or mouse click is routed
 * through bindTo into the matching VoiceConfig fields. The companion's injectButton adds an entry
 * button to another screen, taking over the telemetry button's slot when it finds one.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.voice.MicCapture
import gg.renlenia.phone.voice.VoiceConfig
import gg.renlenia.phone.voice.VoiceManager
import gg.renlenia.phone.voice.VoicePlayback

import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_357
import net.minecraft.class_3675
import net.minecraft.class_4185
import net.minecraft.class_429
import net.minecraft.class_437
import net.minecraft.class_5244

class VoiceSettingsScreen(private val parent: class_437?) : class_437(class_2561.method_43470("Voice-Chat")) {

    /**
     * Device names cached here; cycleMic and cycleOut fetch them again only when a list is empty.
     */
    private var devices: List<String> = emptyList()
    private var outDevices: List<String> = emptyList()
    // 0 = none, 1..3 = capturing a key for a given action
    private var capturing = 0
    /**
     * meterY, testBtnX and testBtnY are written during layout and read while rendering, so drawing
     * depends on layout having run first.
     */
    private var meterY = 0
    private var testBtnX = 0
    private var testBtnY = 0

    /**
     * Lays widgets out in one 300-pixel column centred on the screen, with 20-high rows placed 22
     * pixels apart, and refreshes both device lists on every run, including each rebuild.
     */
    override fun method_25426() {
        devices = MicCapture.inputDevices()
        outDevices = VoicePlayback.outputDevices()
        val cx = field_22789 / 2
        val bw = 300
        val bx = cx - bw / 2
        var y = 30

        method_37063(class_4185.method_46430(class_2561.method_43470(onOff("Voice-Chat", VoiceConfig.enabled))) {
            VoiceConfig.enabled = !VoiceConfig.enabled
            rebuild()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470("Modus: " + if (VoiceConfig.pushToTalk) "Push-to-Talk" else "Sprachaktivierung")) {
            VoiceConfig.pushToTalk = !VoiceConfig.pushToTalk
            rebuild()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        // Clicking only arms capture for slot 1; the binding itself is written by the next key or
        // mouse input handled further down.
        method_37063(class_4185.method_46430(class_2561.method_43470("Push-to-Talk-Taste: " + bindLabel(capturing == 1, VoiceConfig.pttKey, VoiceConfig.pttMouse))) {
            capturing = 1; rebuild()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470("Mikrofon-Stumm-Taste: " + bindLabel(capturing == 2, VoiceConfig.muteKey, VoiceConfig.muteMouse))) {
            capturing = 2; rebuild()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470("Voice-Stumm-Taste (alles): " + bindLabel(capturing == 3, VoiceConfig.deafenKey, VoiceConfig.deafenMouse))) {
            capturing = 3; rebuild()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        val thrW = bw - 26
        // Slider position is the threshold divided by 0.5 and clamped to 0..1, so the slider
        // covers thresholds 0 to 0.5; e.g. threshold 0.1 gives position 0.2 and the label 20%.
        method_37063(object : class_357(bx, y, thrW, 20, class_2561.method_43473(), (VoiceConfig.activationThreshold / 0.5).coerceIn(0.0, 1.0)) {
            // Calls the label override at construction so the slider shows its text before it is
            // first moved.
            init { method_25346() }
            override fun method_25346() { method_25355(class_2561.method_43470("Aktivierungs-Schwelle: " + pct(field_22753))) }
            override fun method_25344() { VoiceConfig.activationThreshold = field_22753 * 0.5 }
        })
        // Stored so the render method can draw the speaker icon centred on this unlabelled 24-wide
        // button.
        testBtnX = bx + thrW + 2
        testBtnY = y
        method_37063(class_4185.method_46430(class_2561.method_43473()) {
            VoiceManager.isTestMode = !VoiceManager.isTestMode
            rebuild()
        }.method_46434(testBtnX, y, 24, 20).method_46431())
        y += 22

        // Reserves a 10-pixel gap where the 6-high level meter is drawn during rendering.
        meterY = y
        y += 10

        // Gain 0..3 maps linearly onto the slider; e.g. micVolume 1.5 gives position 0.5 and the
        // label 150%.
        method_37063(object : class_357(bx, y, bw, 20, class_2561.method_43473(), (VoiceConfig.micVolume / 3.0).coerceIn(0.0, 1.0)) {
            init { method_25346() }
            override fun method_25346() { method_25355(class_2561.method_43470("Mikrofon-Verstärkung: " + (field_22753 * 300).toInt() + "%")) }
            override fun method_25344() { VoiceConfig.micVolume = field_22753 * 3.0 }
        })
        y += 22

        // Same scheme with range 0..2: outVolume 1.0 sits at 0.5 and shows 100%.
        method_37063(object : class_357(bx, y, bw, 20, class_2561.method_43473(), (VoiceConfig.outVolume / 2.0).coerceIn(0.0, 1.0)) {
            init { method_25346() }
            override fun method_25346() { method_25355(class_2561.method_43470("Wiedergabe-Lautstärke: " + (field_22753 * 200).toInt() + "%")) }
            override fun method_25344() { VoiceConfig.outVolume = field_22753 * 2.0 }
        })
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470(onOff("Geräuschunterdrückung", VoiceConfig.noiseSuppression))) {
            VoiceConfig.noiseSuppression = !VoiceConfig.noiseSuppression
            rebuild()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470("Mikrofon: " + micLabel())) {
            cycleMic()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470("Ausgabegerät: " + outLabel())) {
            cycleOut()
        }.method_46434(bx, y, bw, 20).method_46431())
        y += 22

        y += 6
        method_37063(class_4185.method_46430(class_5244.field_24334) { method_25419() }
            .method_46434(cx - 100, y, 200, 20).method_46431())
    }

    /**
     * Runs method_37067 and then the layout again, so every label is rebuilt from the current
     * VoiceConfig values after each setting change.
     */
    private fun rebuild() { method_37067(); method_25426() }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.method_25394(g, mouseX, mouseY, partialTick)
        g.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFFFF.toInt())

        drawSpeaker(g, testBtnX + 12, testBtnY + 10, VoiceManager.isTestMode)

        val bw = 300
        val bx = field_22789 / 2 - bw / 2
        // Level and threshold use the same 0.5 ceiling as the threshold slider, so the fill and
        // the marker share one scale; e.g. level 0.05 fills 30 of 300 pixels, and the fill changes
        // colour once the level reaches the threshold.
        val level = (VoiceManager.micLevel() / 0.5).coerceIn(0.0, 1.0)
        val thr = (VoiceConfig.activationThreshold / 0.5).coerceIn(0.0, 1.0)
        g.method_25294(bx, meterY, bx + bw, meterY + 6, 0xC0101820.toInt())
        val over = level >= thr
        val fillW = (bw * level).toInt()
        g.method_25294(bx, meterY, bx + fillW, meterY + 6, if (over) 0xFF34C759.toInt() else 0xFF5B93D6.toInt())
        val mx = bx + (bw * thr).toInt()
        g.method_25294(mx, meterY - 1, mx + 1, meterY + 7, 0xFFFFD166.toInt())

        val connected = VoiceManager.isConnected()
        g.method_27534(field_22793, class_2561.method_43470(if (connected) "verbunden" else "nicht verbunden"),
            field_22789 / 2, field_22790 - 26, if (connected) 0xFF55E06A.toInt() else 0xFF9AA3AE.toInt())
    }

    /**
     * Draws a small speaker from filled rectangles around (cx, cy): a body block, a cone that
     * widens over four steps and two vertical bars, coloured by whether test mode is on.
     */
    private fun drawSpeaker(g: class_332, cx: Int, cy: Int, on: Boolean) {
        val c = if (on) 0xFF34C759.toInt() else 0xFFE6ECF5.toInt()
        g.method_25294(cx - 6, cy - 2, cx - 3, cy + 3, c)
        for (dx in 0..3) g.method_25294(cx - 3 + dx, cy - 2 - dx, cx - 2 + dx, cy + 3 + dx, c)
        g.method_25294(cx + 3, cy - 2, cx + 4, cy + 3, c)
        g.method_25294(cx + 5, cy - 4, cx + 6, cy + 5, c)
    }

    // ---- Mikrofon / Ausgabegerät ----

    private fun micLabel(): String {
        // A blank name stands for the default device; longer names are cut to 24 characters.
        val d = VoiceConfig.micDevice
        return if (d.isBlank()) "Standard" else d.take(24)
    }

    private fun cycleMic() {
        if (devices.isEmpty()) devices = MicCapture.inputDevices()
        // The blank default comes first, so cycling runs default, each device in order, then
        // default again; e.g. with [A, B] and B selected, index 2 wraps to 0. A stored name
        // missing from the list gives -1, which is clamped to 0, so the next pick is the first
        // device.
        val options = listOf("") + devices
        val cur = options.indexOf(VoiceConfig.micDevice).coerceAtLeast(0)
        VoiceConfig.micDevice = options[(cur + 1) % options.size]
        rebuild()
    }

    private fun outLabel(): String {
        val d = VoiceConfig.outputDevice
        return if (d.isBlank()) "Standard" else d.take(24)
    }

    private fun cycleOut() {
        if (outDevices.isEmpty()) outDevices = VoicePlayback.outputDevices()
        // Same cycle as cycleMic, over output devices.
        val options = listOf("") + outDevices
        val cur = options.indexOf(VoiceConfig.outputDevice).coerceAtLeast(0)
        VoiceConfig.outputDevice = options[(cur + 1) % options.size]
        rebuild()
    }

    // ---- key capture ----

    override fun method_25404(input: class_11908): Boolean {
        // While capturing, every key press is consumed here and ends capture, whether or not a
        // binding was written.
        if (capturing != 0) {
            val kc = input.comp_4795()
            if (kc != 256) bindTo(capturing, kc, false)  // ESC bricht nur ab, Belegung bleibt
            capturing = 0; rebuild(); return true
        }
        return super.method_25404(input)
    }

    override fun method_25402(click: class_11909, doubleClick: Boolean): Boolean {
        // Any mouse click during capture binds that button, with the mouse flag set so the code is
        // stored as a mouse button.
        if (capturing != 0) {
            bindTo(capturing, click.method_74245(), true)
            capturing = 0; rebuild(); return true
        }
        return super.method_25402(click, doubleClick)
    }

    /**
     * Targets 1 to 3 match the capture slots set by the three binding buttons; any other value
     * changes nothing.
     */
    private fun bindTo(target: Int, code: Int, mouse: Boolean) {
        when (target) {
            1 -> { VoiceConfig.pttKey = code; VoiceConfig.pttMouse = mouse }
            2 -> { VoiceConfig.muteKey = code; VoiceConfig.muteMouse = mouse }
            3 -> { VoiceConfig.deafenKey = code; VoiceConfig.deafenMouse = mouse }
        }
    }

    override fun method_25419() {
        // Test mode is switched off on close so it does not stay active after leaving; the client
        // reference may be null, in which case nothing is opened.
        VoiceManager.isTestMode = false
        field_22787?.method_1507(parent)
    }

    private fun bindLabel(capturingThis: Boolean, code: Int, mouse: Boolean): String =
        if (capturingThis) "» Taste drücken … «" else keyName(code, mouse)

    private fun keyName(code: Int, mouse: Boolean): String {
        // Negative codes mean no binding.
        if (code < 0) return "§7Nicht belegt§r"
        // Looks the code up as a mouse or keyboard input and takes its display name; if the lookup
        // throws, the fallback is "Maus n" with n one above the code, or "Taste n" with the raw
        // code.
        val o = runCatching {
            val type = if (mouse) class_3675.class_307.field_1672 else class_3675.class_307.field_1668
            type.method_1447(code).method_27445().string
        }
        val s = if (mouse) "Maus ${code + 1}" else "Taste $code"
        return o.getOrNull() ?: s
    }

    /**
     * The § codes colour the on/off word and reset the colour after it.
     */
    private fun onOff(label: String, on: Boolean) = "$label: " + (if (on) "§aAn§r" else "§cAus§r")

    /**
     * Truncates a 0..1 value to a whole percentage; 0.257 gives 25%.
     */
    internal fun pct(v: Double) = "${(v * 100).toInt()}%"

    companion object {
        /**
         * Matches buttons by their text against the translated options.telemetry label, takes that
         * button's bounds and removes it so the voice button fills the same slot; otherwise the
         * new button goes at x 6, 26 pixels above the bottom edge, 130 wide.
         */
        fun injectButton(screen: class_429) {
            val buttons = Screens.getButtons(screen)
            val teleLabel = class_2561.method_43471("options.telemetry").string
            val tele = buttons.firstOrNull { it.method_25369().string == teleLabel }
            val bx: Int; val by: Int; val bw: Int; val bh: Int
            if (tele != null) {
                bx = tele.method_46426(); by = tele.method_46427(); bw = tele.method_25368(); bh = tele.method_25364()
                buttons.remove(tele)
            } else {
                bx = 6; by = screen.field_22790 - 26; bw = 130; bh = 20
            }
            buttons.add(class_4185.method_46430(class_2561.method_43470("Voice-Chat…")) {
                // The host screen becomes the parent, so closing the voice screen returns to it.
                class_310.method_1551().method_1507(VoiceSettingsScreen(screen))
            }.method_46434(bx, by, bw, bh).method_46431())
        }
    }
}
