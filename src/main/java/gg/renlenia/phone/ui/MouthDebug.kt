/*
 * Draws a debug list of nearby players showing what the mouth renderer sees for each one. It draws
 * only while the key mapping field_1907 is held, no screen is open, the field_1842 option is off
 * and PhoneData is enabled.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.voice.VoiceManager
import net.minecraft.class_310
import net.minecraft.class_332

/**
 * Talking-Head-Debug (solange die Taste gehalten wird): zeigt live, welche
 * Spieler in Hörweite der Mund-Renderer als „spricht“ sieht und warum —
 * Voice-Empfang (ms), Server-Liste an/aus und der eingestellte Sprechstil.
 * Grün = Renderer zeigt den Mund, grau = zu.
 */
object MouthDebug {

    /**
     * This is compared with squared distance, so the range is 32 blocks: a player 30 blocks away
     * (900) is listed, one 33 away (1089) is not.
     */
    private const val RANGE_SQ = 32.0 * 32.0
    private const val MAX_LINES = 8

    fun render(g: class_332) {
        val mc = class_310.method_1551()
        if (mc.field_1690.field_1842 || mc.field_1755 != null) return
        if (!mc.field_1690.field_1907.method_1434()) return
        if (!PhoneData.enabled) return
        val self = mc.field_1724 ?: return
        val level = mc.field_1687 ?: return

        val font = mc.field_1772
        var y = 4
        fun line(s: String, col: Int) { g.method_51433(font, s, 4, y, col, true); y += 10 }

        line("Sprech-Mund — Verbindung: ${if (VoiceManager.connected) "ja" else "NEIN"}", 0xFFFFFFFF.toInt())
        line("eigenes Mikro: ${if (VoiceManager.isSpeaking()) "spricht" else "still"}", 0xFFB8C0CC.toInt())

        var n = 0
        for (p in level.method_18456()) {
            if (p.method_5667() == self.method_5667() || p.method_5858(self) > RANGE_SQ) continue
            // n is incremented even when the test fails, so at most eight players are listed and
            // the loop stops at the ninth.
            if (n++ >= MAX_LINES) break
            val age = VoiceManager.recvAgeMs(p.method_5667().toString())
            val inList = MouthState.inServerList(p.method_5667())
            val talking = MouthState.isTalking(p.method_5667())
            // Line colour follows MouthState.isTalking alone, whatever the age or list state; a
            // negative receive age is printed as a dash.
            line(
                "${p.method_7334().name()}  " +
                    "ton=${if (age < 0) "-" else "${age}ms"}  " +
                    "srv=${if (inList) "ja" else "nein"}  " +
                    "stil=${MouthState.styleOf(p.method_5667())}",
                if (talking) 0xFF34C759.toInt() else 0xFF8A93A2.toInt()
            )
        }
        if (n == 0) line("kein anderer Spieler in Reichweite", 0xFF8A93A2.toInt())
    }
}
