package gg.renlenia.phone.ui

import java.util.Optional
import kotlin.math.tan

import net.minecraft.class_11719
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_5251

/**
 * Nametag-like text plate styling: styled text lines drawn as a centered column
 * with outline rings, each segment rendered in the `mrp_phone:ui` font.
 */
object PlateStyle {
    val UI_FONT: class_2960 = class_2960.method_60655("mrp_phone", "ui")

    /** Height of one text line, in unscaled text pixels. */
    private const val LINE_H = 10
    /** World units per text pixel, used to derive the on-screen scale from distance. */
    private const val WORLD_PER_PX = 0.025
    /** The outer outline ring is drawn only when at least this close, in blocks. */
    private const val GLOW_DIST = 26.0

    /** Neighbor offsets for the 1px outline drawn behind the text. */
    private val RING_IN = arrayOf(
        -1 to 0, 1 to 0, 0 to -1, 0 to 1, -1 to -1, 1 to -1, -1 to 1, 1 to 1,
    )
    private val RING_OUT = arrayOf(-2 to 0, 2 to 0, 0 to -2, 0 to 2)
    /**
     * Alpha-only colours: the outline rings are black, at about 25% and 12% opacity.
     */
    private const val ALPHA_IN = 0x40000000
    private const val ALPHA_OUT = 0x1E000000

    /**
     * Screen scale for text at [dist], derived from the vertical FOV and the window
     * height. Clamped to 0.5..2.5.
     */
    fun scaleFor(mc: class_310, dist: Double): Float {
        // Clamped to about 17..160 degrees so tan stays finite and positive at the limits.
        val fov = Math.toRadians(mc.field_1690.method_41808().method_41753().toDouble()).coerceIn(0.3, 2.8)
        // Focal length in pixels: a 1080px window at 70 degrees gives 540 / tan(35°) ≈ 771.
        val focal = mc.method_22683().method_4502() / 2.0 / tan(fov / 2.0)
        // With that focal of 771, 10 blocks gives 771 * 0.025 / 10 ≈ 1.93; dist 0 yields infinity,
        // clamped to 2.5.
        return ((focal * WORLD_PER_PX) / dist).coerceIn(0.5, 2.5).toFloat()
    }

    /** One styled text segment on a nametag line. */
    class Seg(val text: String, val color: Int, val bold: Boolean)

    /** Split a styled component into display lines on '\n', dropping blank lines. */
    fun lines(component: class_2561): List<List<Seg>> {
        /**
         * Starts with one empty line so the first segment has somewhere to go before any '\n'.
         */
        val out = mutableListOf<MutableList<Seg>>(mutableListOf())
        runCatching {
            component.method_27658({ st, s ->
                val color = st.method_10973()?.method_27716() ?: 0xFFFFFF
                val bold = st.method_10984()
                s.split("\n").forEachIndexed { i, part ->
                    if (i > 0) out.add(mutableListOf())
                    if (part.isNotEmpty()) out.last().add(Seg(part, color, bold))
                }
                // Returning empty keeps the visit going through every segment.
                Optional.empty<Unit>()
            }, class_2583.field_24360)
        }
        /**
         * Lines that are empty or whitespace only are dropped, including the leading one if text
         * starts with '\n'.
         */
        return out.filter { line -> line.any { it.text.isNotBlank() } }
    }

    /**
     * Draw the lines as a centered column around (sx, sy), scaled by [scale]. The
     * outer outline ring is skipped beyond [GLOW_DIST].
     */
    fun draw(g: class_332, sx: Double, sy: Double, scale: Float, lines: List<List<Seg>>, dist: Double) {
        if (lines.isEmpty()) return
        val font = class_310.method_1551().field_1772
        val comps = lines.map { comp(it) }
        val h = lines.size * LINE_H
        g.method_51448().pushMatrix()
        g.method_51448().translate(sx.toFloat(), sy.toFloat())
        g.method_51448().scale(scale, scale)
        // Starting at minus half the total height centres the column vertically on sy.
        var ty = -h / 2
        for (c in comps) {
            val tx = -font.method_27525(c) / 2
            // soft 2px outline only while close; the 1px 8-neighbour outline always.
            if (dist <= GLOW_DIST) {
                for ((ox, oy) in RING_OUT) g.method_51439(font, c, tx + ox, ty + oy, ALPHA_OUT, false)
            }
            for ((ox, oy) in RING_IN) g.method_51439(font, c, tx + ox, ty + oy, ALPHA_IN, false)
            // Drawn last so the white text sits above both outline rings.
            g.method_51439(font, c, tx, ty, 0xFFFFFFFF.toInt(), true)
            ty += LINE_H
        }
        g.method_51448().popMatrix()
    }

    /** Build one component for a line, each segment in the UI font with its own
     * colour and boldness. */
    private fun comp(segs: List<Seg>): class_2561 {
        val out = class_2561.method_43473()
        for (s in segs) out.method_10852(class_2561.method_43470(s.text)
            .method_27696(class_2583.field_24360.method_27704(class_11719.class_11721(UI_FONT)).method_10982(s.bold)
                .method_27703(class_5251.method_27717(s.color))))
        return out
    }
}
