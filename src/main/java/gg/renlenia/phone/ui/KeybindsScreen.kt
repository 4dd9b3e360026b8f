/*
 * Lists every rebindable key on one scrollable page and rebinds keys in two steps: a row's button
 * stores that row's index in capturing, and the next key or mouse press is sent to that entry's
 * bind or unbind. Fabric key mappings and the three voice keys share the Bindable interface, so
 * the screen treats both kinds alike. After every change, rebuild clears all buttons and recreates
 * them from current state, which is how row text, the capture prompt and the scroll position reach
 * the screen.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.PhoneClient
import gg.renlenia.phone.voice.VoiceConfig
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_3675
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5244

/**
 * Belegungs-Übersicht: alle Tasten-/Maus-Belegungen aus einer Seite.
 * Zeigt sowohl normale Fabric-KeyBindings als auch die Voice-
 * Tasten; Klick auf einen Eintrag → “Taste drücken …” → die nächste Taste
 * oder Maustaste wird belegt. Esc löscht die Belegung.
 */
class KeybindsScreen(private val parent: class_437?) :
    class_437(class_2561.method_43470("Tastenbelegungen")) {

    private interface Bindable {
        val label: String
        fun current(): String
        fun bind(code: Int, mouse: Boolean)
        fun unbind()
    }

    private inner class FabricKey(
        override val label: String,
        private val km: class_304,
    ) : Bindable {
        override fun current(): String = km.method_16007().string
        override fun bind(code: Int, mouse: Boolean) {
            // The mouse flag picks which input type turns the code into a key before it is stored;
            // the static method_1426 call and the options call follow every change, and
            // runCatching swallows any exception from the latter so the new binding still stands.
            km.method_1422(
                if (mouse) class_3675.class_307.field_1672.method_1447(code)
                else class_3675.class_307.field_1668.method_1447(code)
            )
            class_304.method_1426()
            runCatching { class_310.method_1551().field_1690.method_1640() }
        }
        override fun unbind() {
            km.method_1422(class_3675.field_16237)
            class_304.method_1426()
            runCatching { class_310.method_1551().field_1690.method_1640() }
        }
    }

    private inner class VoiceKey(override val label: String, private val slot: Int) : Bindable {
        override fun current(): String = keyName(codeOf(), mouseOf())
        override fun bind(code: Int, mouse: Boolean) {
            // Slot 1 is push-to-talk and slot 2 is mute; any other slot value falls through to
            // deafen, which is where slot 3 lands.
            when (slot) {
                1 -> { VoiceConfig.pttKey = code; VoiceConfig.pttMouse = mouse }
                2 -> { VoiceConfig.muteKey = code; VoiceConfig.muteMouse = mouse }
                else -> { VoiceConfig.deafenKey = code; VoiceConfig.deafenMouse = mouse }
            }
        }
        override fun unbind() = bind(-1, false)
        private fun codeOf() = when (slot) {
            1 -> VoiceConfig.pttKey
            2 -> VoiceConfig.muteKey
            else -> VoiceConfig.deafenKey
        }
        private fun mouseOf() = when (slot) {
            1 -> VoiceConfig.pttMouse
            2 -> VoiceConfig.muteMouse
            else -> VoiceConfig.deafenMouse
        }
    }

    /**
     * Fabric keys come first, then the three voice slots; the order must stay fixed because
     * capturing stores a position in this list.
     */
    private val entries: List<Bindable> by lazy {
        PhoneClient.rebindableKeys.map { (name, km) -> FabricKey(name, km) } +
        listOf(
            VoiceKey("Voice – Push-to-Talk", 1),
            VoiceKey("Voice – Mikrofon stumm", 2),
            VoiceKey("Voice – alles stumm (deafen)", 3),
        )
    }

    /**
     * Index into entries of the row waiting for input, or -1 when none is; the handlers test
     * entries.indices, so any out-of-range value also means idle.
     */
    private var capturing = -1
    private var scroll = 0
    private var maxScroll = 0

    override fun method_25426() = rebuild()

    private fun rebuild() {
        method_37067()
        val cx = field_22789 / 2; val bw = 320; val bx = cx - bw / 2; val top = 40
        val bottom = field_22790 - 36
        // Rows are 20 pixels apart, so 12 entries on a 300-pixel-high screen need 240 pixels
        // against a visible band of 224 (top 40, bottom 264), giving maxScroll 16; clamping scroll
        // keeps it valid after a resize.
        maxScroll = (entries.size * 20 - (bottom - top)).coerceAtLeast(0)
        scroll = scroll.coerceIn(0, maxScroll)

        var y = top - scroll
        entries.forEachIndexed { i, e ->
            if (y >= top && y + 18 <= bottom) {
                val cur = if (capturing == i) "§e» Taste drücken … «§r" else "§f${e.current()}§r"
                method_37063(
                    class_4185.method_46430(class_2561.method_43470("§7${e.label}: $cur")) {
                        // The click only marks this row and rebuilds to show the prompt; the
                        // binding is taken from the next key or mouse event.
                        capturing = i; rebuild()
                    }.method_46434(bx, y, bw, 18).method_46431()
                )
            }
            y += 20
        }
        method_37063(
            class_4185.method_46430(class_5244.field_24334) { method_25419() }
                .method_46434(cx - 100, field_22790 - 28, 200, 20).method_46431()
        )
    }

    override fun method_25401(mx: Double, my: Double, sx: Double, sy: Double): Boolean {
        if (maxScroll <= 0) return super.method_25401(mx, my, sx, sy)
        // Each wheel step moves one 20-pixel row; positive sy scrolls up, so scroll 40 with sy 1
        // gives 20, clamped to 0..maxScroll.
        val next = (scroll - (sy * 20).toInt()).coerceIn(0, maxScroll)
        if (next != scroll) { scroll = next; rebuild() }
        return true
    }

    companion object { private const val GLFW_KEY_ESCAPE = 256 }

    override fun method_25404(event: class_11908): Boolean {
        // While capturing, every key is consumed: Escape clears the binding instead of closing the
        // screen, any other key is bound, and capture ends either way.
        if (capturing in entries.indices) {
            val kc = event.comp_4795()
            if (kc == GLFW_KEY_ESCAPE) entries[capturing].unbind()
            else entries[capturing].bind(kc, mouse = false)
            capturing = -1; rebuild(); return true
        }
        // Normales ESC schließt über die Belegungs-Seite (nicht das Handy).
        if (event.comp_4795() == GLFW_KEY_ESCAPE) { method_25419(); return true }
        return super.method_25404(event)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Any mouse button pressed while capturing is bound and goes no further, so it does not
        // also press a button under the cursor.
        if (capturing in entries.indices) {
            entries[capturing].bind(event.method_74245(), mouse = true)
            capturing = -1; rebuild(); return true
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.method_25394(g, mouseX, mouseY, partialTick)
        val font = class_310.method_1551().field_1772
        g.method_25300(font, "§lTastenbelegungen", field_22789 / 2, 16, 0xFFFFFFFF.toInt())
        g.method_25300(
            font, "§7Zeile anklicken, dann Taste drücken · ESC = nicht belegt",
            field_22789 / 2, field_22790 - 44, 0xFF9FB0C4.toInt(),
        )
    }

    private fun keyName(code: Int, mouse: Boolean): String {
        // Negative codes mean unbound; if the name lookup throws, the fallback shows mouse codes
        // one-based, so code 0 reads Maus 1.
        if (code < 0) return "§7Nicht belegt§r"
        val fallback = if (mouse) "Maus ${code + 1}" else "Taste $code"
        return runCatching {
            val type = if (mouse) class_3675.class_307.field_1672 else class_3675.class_307.field_1668
            type.method_1447(code).method_27445().string
        }.getOrDefault(fallback)
    }

    override fun method_25419() {
        class_310.method_1551().method_1507(parent)
    }

    override fun method_25421() = false
}
