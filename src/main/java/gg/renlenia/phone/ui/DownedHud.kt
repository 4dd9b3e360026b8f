/*
 * Draws a full-screen overlay for the downed state from fields in PhoneData, and returns at once
 * when downedOn is false, so it can be called every frame. Layers go in order: an edge vignette
 * with a pulsing red tint, a double-size title at 30% of the height with an optional subtitle,
 * then a panel at 66% holding a label, a progress bar, a medic-count line and a hint. The pulse is
 * computed from the wall clock, so no state is kept between frames. downedReady switches the bar
 * and the hint to gold.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import kotlin.math.sin
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Vollbild-Overlay für den Bewusstlos-Zustand: pulsierende Vignette, großer
 * Titel, Status-Panel mit Fortschrittsbalken, Anzahl der Sanitäter im Dienst
 * und ein Hinweis.
 */
object DownedHud {
    private const val RED = 0xFFD64545.toInt()
    private const val INK = 0xFFF2F5F8.toInt()
    private const val MUTED = 0xFF9AA6B4.toInt()

    fun render(g: class_332, mc: class_310) {
        if (!PhoneData.downedOn) return
        val sw = mc.method_22683().method_4486()
        val sh = mc.method_22683().method_4502()
        val tr = mc.field_1772
        // A sine over a 3-second cycle, scaled into 0..1; 750 ms into the cycle it peaks at 1.
        val pulse = 0.5 + 0.5 * sin((System.currentTimeMillis() % 3000L) / 3000.0 * 2 * Math.PI)
        vignette(g, sw, sh, pulse.toFloat())

        // Großer Titel mit Schatten
        val head = PhoneData.downedHead.ifBlank { "Bewusstlos" }
        // A blank downedHead falls back to "Bewusstlos"; the subtitle sits 26 pixels below the
        // title's top.
        val cy = (sh * 0.30).toInt()
        drawScaled(g, tr, head, sw / 2, cy, 2f, RED)
        if (PhoneData.downedSub.isNotBlank())
            drawCentered(g, tr, PhoneData.downedSub, sw / 2, cy + 26, INK)

        // Status-Panel mit Fortschrittsbalken
        val pw = (sw * 0.44).toInt().coerceIn(220, 420)
        // Panel width is 44% of the screen, clamped to 220..420, so a 640-wide screen gives 281;
        // the panel is 58 pixels tall.
        val x0 = (sw - pw) / 2
        val y0 = (sh * 0.66).toInt()
        val y1 = y0 + 58
        panel(g, x0, y0, x0 + pw, y1)
        if (PhoneData.downedBar.isNotBlank())
            drawCentered(g, tr, PhoneData.downedBar, sw / 2, y0 + 8, INK)
        val bx0 = x0 + 12; val bx1 = x0 + pw - 12; val by = y0 + 24
        g.method_25294(bx0, by, bx1, by + 5, 0xFF1B242F.toInt())
        // Fill width scales with downedProgress, so 0.5 fills half of the track between its
        // 12-pixel insets; the value is not clamped here.
        g.method_25294(bx0, by, bx0 + ((bx1 - bx0) * PhoneData.downedProgress).toInt(), by + 5, if (PhoneData.downedReady) 0xFFE0B341.toInt() else RED)

        // Medic-Info + Hint
        val medicLine = if (PhoneData.downedMedics > 0) "\uD83D\uDE91 ${PhoneData.downedMedics} Sanitäter im Dienst — halte durch" else "\uD83D\uDE91 Kein Sanitäter im Dienst"
        // The text depends only on whether downedMedics is above zero.
        drawCentered(g, tr, medicLine, sw / 2, y0 + 34, MUTED)
        if (PhoneData.downedHint.isNotBlank())
            drawCentered(g, tr, PhoneData.downedHint, sw / 2, y0 + 45, if (PhoneData.downedReady) 0xFFE0B341.toInt() else MUTED)
    }

    /**
     * Draws 26 bands along each edge, each depth/26 thick, with depth set to 42% of the height on
     * all four edges. Alpha fades from 99 at the outermost band to 3 at the innermost, and the
     * bands overlap in the corners, which makes the corners darker.
     */
    private fun vignette(g: class_332, sw: Int, sh: Int, pulse: Float) {
        val steps = 26
        val depth = (sh * 0.42).toInt()
        for (i in 0 until steps) {
            val a = (180 * (1f - i / steps.toFloat()) * 0.55f).toInt().coerceIn(0, 255)
            val col = (a shl 24)
            val t = depth * i / steps
            val b = depth * (i + 1) / steps
            g.method_25294(0, t, sw, b, col)
            g.method_25294(0, sh - b, sw, sh - t, col)
            g.method_25294(t, 0, b, sh, col)
            g.method_25294(sw - b, 0, sw - t, sh, col)
        }
        // Pulsierende Rot-Tönung über den ganzen Bildschirm.
        val rd = ((34 + (24 * pulse).toInt()) shl 24) or 0x701818
        g.method_25294(0, 0, sw, sh, rd)
    }

    private fun panel(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int) {
        g.method_25294(x0, y0, x1, y1, 0xE60B1119.toInt())
        g.method_25294(x0, y0, x1, y0 + 1, 0x33FFFFFF)
        g.method_25294(x0, y1 - 1, x1, y1, 0x22000000)
        g.method_25294(x0, y0, x0 + 1, y1, 0x22FFFFFF)
        g.method_25294(x1 - 1, y0, x1, y1, 0x22FFFFFF)
    }

    private fun drawCentered(g: class_332, tr: class_327, s: String, cx: Int, y: Int, c: Int) {
        g.method_51433(tr, s, cx - tr.method_1727(s) / 2, y, c, true)
    }

    /**
     * Translates to the center point first and then scales, so drawing at x = -width/2 centers the
     * text at its scaled size; popMatrix restores the transform.
     */
    private fun drawScaled(g: class_332, tr: class_327, s: String, cx: Int, y: Int, scale: Float, c: Int) {
        val m = g.method_51448()
        m.pushMatrix()
        m.translate(cx.toFloat(), y.toFloat())
        m.scale(scale, scale)
        g.method_51433(tr, s, -tr.method_1727(s) / 2, 0, c, true)
        m.popMatrix()
    }
}
