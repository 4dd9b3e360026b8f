package gg.renlenia.phone.ui

import kotlin.ranges.coerceIn

/**
 * Ein Crosshair-Stil als flache, primitive-typisierte Datenklasse.
 * style: 0=Plus, 1=nur Punkt, 2=Kreis, 3=T (Plus ohne oberen Arm).
 * Alle Maße in GUI-Pixeln.
 */
data class CrosshairConfig(
    var style: Int = 0,
    var length: Int = 6,
    var thickness: Int = 2,
    var gap: Int = 3,
    var dot: Int = 0,
    var outline: Boolean = true,
    var r: Int = 60,
    var g: Int = 255,
    var b: Int = 140,
    var opacity: Int = 100, // 5..100 %
) {
    /**
     * Brings every field into its supported range; callers that edit fields directly should run
     * this before rendering or encoding.
     */
    fun clampAll() {
        style = style.coerceIn(0, 3)
        length = length.coerceIn(0, 20)
        thickness = thickness.coerceIn(1, 8)
        gap = gap.coerceIn(0, 16)
        dot = dot.coerceIn(0, 8)
        r = r.coerceIn(0, 255)
        g = g.coerceIn(0, 255)
        b = b.coerceIn(0, 255)
        opacity = opacity.coerceIn(5, 100)
    }

    /** ARGB für den HUD-Render. */
    fun argb(): Int {
        // Opacity percent scales to an 8-bit alpha with integer division: 100 gives 255, 50 gives
        // 127, the clamped minimum 5 gives 12. Channels are not clamped here, so an unclamped r, g
        // or b above 255 would spill into neighbouring bytes.
        val a = (opacity.coerceIn(0, 100) * 255) / 100
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
