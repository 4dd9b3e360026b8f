package gg.renlenia.phone.ui

import net.minecraft.class_332

object PhoneFrame {

    // outer gap from the viewport edge
    const val MARGIN = 16

    // ── palette — dark matte titanium ──

    private const val cScreen = 0xFF0B0B10.toInt()
    private const val cFrameBody = 0xFF1C1E23.toInt()
    private const val cFrameRail = 0xFF3C414B.toInt()    // faint outer edge

    /** Screen rectangle anchored to the bottom-right corner, as [bx, by, bw, bh]. */
    fun geometry(width: Int, height: Int): IntArray {
        // Height is 86% of the viewport, capped at 520; width follows at 0.485 of that, so a
        // 600-high window gives bh 516 and bw 250.
        val bh = (height * 0.86f).toInt().coerceAtMost(520)
        val bw = (bh * 0.485f).toInt()
        // Anchored bottom-right with MARGIN on both sides; bx or by go negative when the viewport
        // is narrower than bw plus MARGIN.
        val bx = width - bw - MARGIN
        val by = height - bh - MARGIN
        return intArrayOf(bx, by, bw, bh)
    }

    /** Screen corner radius. */
    fun cornerR(bw: Int): Int = (bw * 0.155f).toInt().coerceIn(12, 30)

    /** Status bar height. */
    fun statusH(bh: Int): Int = (bh * 0.052f).toInt().coerceIn(15, 20)

    /** Draws the device: a dark titanium rim with its physical buttons, then
     *  the screen field on top. Everything outside (bx,by,bw,bh) is rim. */
    fun draw(g: class_332, bx: Int, by: Int, bw: Int, bh: Int) {
        val scr = cornerR(bw)
        // Rim thickness is the larger of half the screen radius and 5.2% of width, clamped to
        // 5..13; with bw 250, scr 30 gives fr 15, clamped to 13.
        val fr = maxOf((scr * 0.5f).toInt(), (bw * 0.052f).toInt()).coerceIn(5, 13)
        // Rim radius grows by its thickness so the outer curve stays concentric with the screen
        // corner.
        val fRad = scr + fr

        // ground shadow — soft, offset down
        roundRect(g, bx - fr - 3, by - fr - 1, bx + bw + fr + 3, by + bh + fr + 5,
            0x2E000000, fRad + 3)
        // Two shadow layers, the outer wider and fainter, both extended further below than above
        // so the shadow falls downward.
        roundRect(g, bx - fr - 1, by - fr, bx + bw + fr + 1, by + bh + fr + 2,
            0x4A000000, fRad + 1)

        // side buttons first, so the body paints over their inner ends
        val bR = bx + bw + fr
        val bL = bx - fr
        // power (right)
        roundRect(g, bR - 1, by + (bh * 0.30f).toInt(), bR + 3, by + (bh * 0.42f).toInt(), 0xFF2B2F37.toInt(), 2)
        // volume up / down (left)
        roundRect(g, bL - 3, by + (bh * 0.20f).toInt(), bL + 1, by + (bh * 0.30f).toInt(), 0xFF2B2F37.toInt(), 2)
        roundRect(g, bL - 3, by + (bh * 0.325f).toInt(), bL + 1, by + (bh * 0.425f).toInt(), 0xFF2B2F37.toInt(), 2)

        // rim: a 1px rail at the very edge over the matte body
        roundRect(g, bx - fr, by - fr, bx + bw + fr, by + bh + fr, cFrameRail, fRad)
        // Body inset by 1px and radius reduced by 1 so only a 1px rail ring stays visible around
        // it.
        roundRect(g, bx - fr + 1, by - fr + 1, bx + bw + fr - 1, by + bh + fr - 1, cFrameBody, fRad - 1)

        // top lighting — a 1px highlight across the top of the rim
        g.method_25294(bx + fRad / 2, by - fr, bx + bw - fRad / 2, by - fr + 1, 0x22FFFFFF)

        // the screen itself
        roundRect(g, bx, by, bx + bw, by + bh, cScreen, scr)
    }

    /** Rounded rect drawn as a centre band plus one scanline per corner row. */
    fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
        if (x1 <= x0 || y1 <= y0) return
        // Radius is clamped to half the shorter side so the top and bottom corner rows never
        // overlap.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        if (r <= 0) { g.method_25294(x0, y0, x1, y1, color); return }
        // centre band, then one scanline per row of the corners
        g.method_25294(x0, y0 + r, x1, y1 - r, color)
        for (i in 0 until r) {
            // inset for this row: distance from the corner's arc
            val dy = (r - i - 0.5).toDouble()
            val dx = kotlin.math.sqrt((r.toDouble() * r - dy * dy).coerceAtLeast(0.0))
            // For r 10, row 0 has dy 9.5, dx about 3.12, inset 7.
            val inset = Math.round((r - dx)).toInt().coerceIn(0, r)
            g.method_25294(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color)
            g.method_25294(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color)
        }
    }
}
