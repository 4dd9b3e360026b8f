package gg.renlenia.phone.ui

import net.minecraft.class_332

/**
 * Colored frame drawn around player heads: green when online, gray when
 * offline or unknown. Drawn as a one-pixel core outline plus a softer
 * two-pixel outer glow.
 */
object HeadRing {
    /**
     * Constants are ARGB with full alpha; toInt() wraps values above Int.MAX_VALUE into the
     * negative Int range, so 0xFF3BD664 becomes a negative Int.
     */
    const val GREEN = 0xFF3BD664.toInt()
    const val RED = 0xFFE0353F.toInt()
    const val GRAY = 0xFF8A8F98.toInt()

    /**
     * Only true maps to green; false and null (unknown) both give gray, and RED is never returned
     * here.
     */
    fun colorFor(online: Boolean?): Int = when (online) {
        true -> GREEN
        else -> GRAY
    }

    /** A translucent version of [colorFor] for the outer glow band. */
    fun glowFor(online: Boolean?): Int = (colorFor(online) and 0x00FFFFFF) or 0x66000000

    /**
     * Outlines the [s]×[s]-pixel head whose top-left is ([x], [y]).
     */
    fun square(g: class_332, x: Int, y: Int, s: Int, online: Boolean?) {
        val c = colorFor(online)
        val glow = glowFor(online)
        // outer glow, two translucent bands
        outline(g, x - 3, y - 3, x + s + 3, y + s + 3, glow)
        outline(g, x - 2, y - 2, x + s + 2, y + s + 2, glow)
        // crisp 1px core band
        outline(g, x - 1, y - 1, x + s + 1, y + s + 1, c)
    }

    /**
     * Draws four one-pixel strips inside the box from (x0, y0) to (x1, y1), exclusive of x1 and
     * y1.
     */
    private fun outline(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, col: Int) {
        g.method_25294(x0, y0, x1, y0 + 1, col) // top
        g.method_25294(x0, y1 - 1, x1, y1, col) // bottom
        g.method_25294(x0, y0, x0 + 1, y1, col) // left
        g.method_25294(x1 - 1, y0, x1, y1, col) // right
    }
}
