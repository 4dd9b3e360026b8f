/*
 * Draws a custom title screen, either a randomly chosen bundled background picture or a
 * procedurally drawn skyline, then a title, a large join button, two top-right buttons and a
 * language button. Each render pass redraws every element and registers its clickable rectangle in
 * `clicks`; the mouse handler then hit-tests those rectangles. The choice of background is made
 * once per screen in `method_25426` and stored in `bgPicked`, which rendering reads. State in the
 * companion outlives single screens, so the last background and the one-shot auto-connect flag
 * carry across instances.
 */
package gg.renlenia.phone.ui

import net.minecraft.class_10799
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_3675
import net.minecraft.class_412
import net.minecraft.class_426
import net.minecraft.class_437
import net.minecraft.class_639
import net.minecraft.class_642
import kotlin.math.sin
import kotlin.math.sqrt

class MrpTitleScreen : class_437(class_2561.method_43470("Ridgeline")) {

    companion object {
        const val PROD = "ridgeline.example"
        const val DEV = "dev.ridgeline.example"
        private const val BG_W = 960
        private const val BG_H = 540
        private const val BG_COUNT = 10
        /**
         * Index of the background shown last, kept across screen instances so the next screen can
         * avoid repeating it; -1 means none yet.
         */
        @Volatile private var lastBg = -1

        /**
         * Starts true, so only the first call to `consumeAutoConnect` can ever return true.
         */
        @Volatile private var autoConnectPending = true
        /**
         * Clears the flag before checking the keys, so holding shift skips auto-connect for good
         * rather than postponing it to a later call.
         */
        fun consumeAutoConnect(): Boolean {
            if (!autoConnectPending) return false
            autoConnectPending = false
            if (shiftHeld()) return false
            return true
        }

        /**
         * If building the address or starting the connection throws, a fresh `MrpTitleScreen` is
         * opened instead.
         */
        fun connectMain(parent: class_437) {
            val mc = class_310.method_1551()
            runCatching {
                val address = class_639.method_2950(PROD)
                val data = class_642("Ridgeline", PROD, class_642.class_8678.field_45611)
                class_412.method_36877(parent, mc, address, data, false, null)
            }.onFailure { mc.method_1507(MrpTitleScreen()) }
        }

        /**
         * Reports whether either of the two key codes is pressed; any exception while reading
         * input counts as not pressed.
         */
        private fun shiftHeld(): Boolean = runCatching {
            val mc = class_310.method_1551()
            class_3675.method_15987(mc.method_22683(), 340) ||
                class_3675.method_15987(mc.method_22683(), 344)
        }.getOrDefault(false)
    }

    /**
     * Hit rectangles as [x0, y0, x1, y1] with their actions, cleared and refilled on every render,
     * so it is empty until the first frame is drawn.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    private var t = 0f
    private var bgPicked: class_2960? = null
    private val cInk  = 0xFFF3F7FC.toInt()
    private val cMut  = 0xFF9DA9BA.toInt()
    private val cyan  = 0xFF4FC3FF.toInt()
    private val cyanDim = 0xFF1C6FB0.toInt()

    /**
     * Probes `bg1` to `bg10` through the resource manager and keeps the indices that exist; with
     * two or more it picks at random among those not equal to `lastBg`, e.g. available [2, 5] and
     * lastBg 2 always yields 5. With one it repeats that one, and with none it stores -1 so
     * rendering falls back to the skyline.
     */
    override fun method_25426() {
        val rm = runCatching { class_310.method_1551().method_1478() }.getOrNull()
        val avail = ArrayList<Int>()
        if (rm != null) for (i in 1..BG_COUNT) {
            val loc = class_2960.method_60655(
                "mrp_phone", "textures/gui/title/bg$i.png"
            )
            if (runCatching { rm.method_14486(loc).isPresent }.getOrDefault(false)) avail.add(i)
        }
        val pick = when {
            avail.isEmpty() -> -1
            avail.size == 1 -> avail[0]
            else -> avail.filter { it != lastBg }.random()
        }
        lastBg = pick
        bgPicked = if (pick > 0) class_2960.method_60655(
            "mrp_phone", "textures/gui/title/bg$pick.png"
        ) else null
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        t += partialTick
        clicks.clear()
        val cx = field_22789 / 2

        val bg = bgPicked
        if (bg != null) {
            // Stretches the whole 960x540 texture across the current screen size.
            g.method_25302(class_10799.field_56883, bg, 0, 0, 0f, 0f,
                field_22789, field_22790, BG_W, BG_H, BG_W, BG_H)
            // Two gradients darken the picture toward the top and the bottom, meeting transparent
            // at 46% of the height.
            g.method_25296(0, 0, field_22789, (field_22790 * 0.46f).toInt(), 0xC2060A12.toInt(), 0x00060A12)
            g.method_25296(0, (field_22790 * 0.46f).toInt(), field_22789, field_22790, 0x00060A12, 0xCC060A12.toInt())
        } else {
            g.method_25296(0, 0, field_22789, field_22790, 0xFF0B1526.toInt(), 0xFF04060B.toInt())
            drawSkyline(g)
        }

        val ty = (field_22790 * 0.20f).toInt()
        g.method_25296(0, ty - 30, field_22789, ty + 80, 0x000A7DFF, 0x2018A0FF)
        title(g, "RIDGELINE", cx, ty, cyan, 5f)
        text(g, "M I N E C R A F T   R O L E P L A Y", cx, ty + 48, cInk, 1.2f, align = 1)

        // Sine of the accumulated tick counter mapped from -1..1 into 0..1.
        val pulse = (sin(t * 0.09) * 0.5 + 0.5).toFloat()
        // Join button width is 460 but never wider than the screen minus 56, e.g. a 400-wide
        // screen gives 344.
        val jw = 460.coerceAtMost(field_22789 - 56)
        val jh = 62
        val jx0 = cx - jw / 2
        val jy0 = (field_22790 * 0.605f).toInt()
        val jx1 = cx + jw / 2
        val jy1 = jy0 + jh
        val jHov = mouseX in jx0..jx1 && mouseY in jy0..jy1
        // Hover raises the base glow alpha; the pulse adds up to 0x1E, so alpha runs 0x3A..0x58
        // idle and 0x74..0x92 hovered.
        val glowA = (if (jHov) 0x74 else 0x3A) + (pulse * 0x1E).toInt()
        // Alpha goes into the top byte and is ORed with the cyan RGB.
        roundRect(g, jx0 - 6, jy0 - 6, jx1 + 6, jy1 + 6, (glowA shl 24) or 0x4FC3FF, 18)
        g.method_25296(jx0, jy0, jx1, jy1,
            if (jHov) 0xFF35A6F7.toInt() else 0xFF2389D9.toInt(),
            if (jHov) 0xFF1B72BC.toInt() else 0xFF12588F.toInt())
        roundBorder(g, jx0, jy0, jx1, jy1, cyan)
        g.method_25296(jx0 + 4, jy0 + 3, jx1 - 4, jy0 + jh / 2, 0x38FFFFFF, 0x04FFFFFF)
        title(g, "RIDGELINE BETRETEN", cx, jy0 + 21, cInk, 2.1f)
        click(jx0, jy0, jx1, jy1) { connect(PROD, "Ridgeline") }

        text(g, "play.ridgeline.example", cx, jy1 + 10, cMut, 0.85f, align = 1)

        val topY = 14
        // The quit button is anchored to the right edge and returns its width, which places the
        // options button 10 pixels to its left.
        val quitW = drawTopButton(g, field_22789 - 16, topY, "Beenden", mouseX, mouseY, danger = true) {
            class_310.method_1551().method_1592()
        }
        drawTopButton(g, field_22789 - 16 - quitW - 10, topY, "Optionen", mouseX, mouseY, danger = false) {
            class_310.method_1551().method_1507(SettingsScreen(this))
        }

        val lw = 118
        val lx0 = 16
        val ly1 = field_22790 - 16
        val ly0 = ly1 - 22
        val lx1 = lx0 + lw
        val lHov = mouseX in lx0..lx1 && mouseY in ly0..ly1
        roundRect(g, lx0, ly0, lx1, ly1, if (lHov) 0x33FFFFFF else 0x22FFFFFF, 6)
        drawGlobe(g, lx0 + 13, (ly0 + ly1) / 2, cInk)
        text(g, "Sprache", lx0 + 26, ly0 + 7, cInk, 0.95f, align = 0)
        // A shift-click on the language button connects to `DEV` instead of opening the language
        // screen.
        click(lx0, ly0, lx1, ly1) {
            if (shiftDown()) connect(DEV, "Ridgeline Dev")
            else class_310.method_1551().method_1507(
                class_426(this, class_310.method_1551().field_1690, class_310.method_1551().method_1526())
            )
        }

        text(g, "ridgeline.example", field_22789 - 16, field_22790 - 14, cMut, 0.8f, align = 2)

        // Runs after the custom drawing, so anything the base screen draws lands on top.
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    /**
     * Unlike `connectMain`, a failure here is dropped and the screen stays as it is.
     */
    private fun connect(ip: String, name: String) {
        val mc = class_310.method_1551()
        runCatching {
            val address = class_639.method_2950(ip)
            val data = class_642(name, ip, class_642.class_8678.field_45611)
            class_412.method_36877(this, mc, address, data, false, null)
        }
    }

    private fun drawTopButton(
        g: class_332, rightX: Int, y: Int, label: String, mouseX: Int, mouseY: Int,
        danger: Boolean, action: () -> Unit,
    ): Int {
        // Width is the label width scaled by 0.95 plus 20 pixels of padding, e.g. a 40-pixel label
        // gives 58.
        val w = (field_22793.method_1727(label) * 0.95f).toInt() + 20
        val h = 20
        val x0 = rightX - w; val x1 = rightX; val y1 = y + h
        val hov = mouseX in x0..x1 && mouseY in y..y1
        val bg = if (danger) { if (hov) 0xFFC5424E.toInt() else 0x33FF6070 }
                 else        { if (hov) 0x33FFFFFF          else 0x22FFFFFF }
        roundRect(g, x0, y, x1, y1, bg, 6)
        text(g, label, (x0 + x1) / 2, y + 6, cInk, 0.95f, align = 1)
        click(x0, y, x1, y1, action)
        return w
    }

    // Fixed-seed generator so the skyline looks the same every frame
    private fun drawSkyline(g: class_332) {
        val base = field_22790 - 14
        var seed = 1337
        var x = -6
        while (x < field_22789 + 6) {
            // The Int product wraps on overflow and masking to 31 bits keeps the seed
            // non-negative, so each remainder below stays in range: widths 20..45 and heights
            // 34..129.
            seed = (seed * 1103515245 + 12345) and 0x7fffffff
            val bw = 20 + seed % 26
            seed = (seed * 1103515245 + 12345) and 0x7fffffff
            val bh = 34 + seed % 96
            val x0 = x; val x1 = x + bw; val y0 = base - bh
            g.method_25294(x0, y0, x1, base, 0xFF0A1220.toInt())
            g.method_25294(x0, y0, x1, y0 + 1, 0xFF14243A.toInt())
            var wy = y0 + 6
            while (wy < base - 4) {
                var wx = x0 + 4
                while (wx < x1 - 3) {
                    seed = (seed * 1103515245 + 12345) and 0x7fffffff
                    // About one window slot in five is lit.
                    if (seed % 5 == 0) g.method_25294(wx, wy, wx + 2, wy + 3, 0x66FFD36B)
                    wx += 6
                }
                wy += 7
            }
            // Buildings are separated by a 3-pixel gap, and the loop starts and ends 6 pixels
            // off-screen so the row covers both edges.
            x += bw + 3
        }
        g.method_25296(0, base - 90, field_22789, base, 0x000B1526, 0x330B1526)
    }

    /**
     * The radius-5 disc over the radius-6 one leaves a 1-pixel ring, then a horizontal line, a
     * vertical line and two side lines are drawn inside.
     */
    private fun drawGlobe(g: class_332, cx: Int, cy: Int, c: Int) {
        disc(g, cx, cy, 6, c); disc(g, cx, cy, 5, 0xFF12508A.toInt())
        g.method_25294(cx - 5, cy, cx + 5, cy + 1, c)
        g.method_25294(cx, cy - 5, cx + 1, cy + 6, c)
        g.method_25294(cx - 3, cy - 3, cx - 2, cy + 4, c)
        g.method_25294(cx + 2, cy - 3, cx + 3, cy + 4, c)
    }

    private fun shiftDown(): Boolean = runCatching {
        val mc = class_310.method_1551()
        class_3675.method_15987(mc.method_22683(), 340) || class_3675.method_15987(mc.method_22683(), 344)
    }.getOrDefault(false)

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, a: () -> Unit) {
        clicks.add(intArrayOf(x0, y0, x1, y1) to a)
    }

    /**
     * Only button 0 is handled; rectangles are scanned newest first so the element drawn last wins
     * on overlap, and the first hit plays a tap sound, runs its action and consumes the click.
     */
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt()
            val my = event.comp_4799().toInt()
            for ((r, a) in clicks.asReversed()) {
                if (mx in r[0]..r[2] && my in r[1]..r[3]) { Sfx.tap(); a(); return true }
            }
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25421() = false
    override fun method_25422() = false

    /**
     * Each row's half-width is sqrt(r² − dy²) rounded down, e.g. r = 6 gives 13 pixels at dy = 0
     * and one pixel at dy = ±6.
     */
    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        for (dy in -r..r) {
            val dx = sqrt((r * r - dy * dy).toDouble()).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c)
        }
    }

    /**
     * The radius is clamped to half the smaller side; one full-height middle strip and two side
     * strips inset by r leave the corners empty as square notches.
     */
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, c)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    /**
     * Each edge is 1 pixel thick and stops 2 pixels short of the corners, so the corners stay
     * open.
     */
    private fun roundBorder(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int) {
        g.method_25294(x0 + 2, y0, x1 - 2, y0 + 1, c)
        g.method_25294(x0 + 2, y1 - 1, x1 - 2, y1, c)
        g.method_25294(x0, y0 + 2, x0 + 1, y1 - 2, c)
        g.method_25294(x1 - 1, y0 + 2, x1, y1 - 2, c)
    }

    /**
     * Positions are divided by `scale` because drawing happens inside the scaled matrix. Align 0
     * is left, 1 centers and 2 right-aligns, e.g. x = 200, scale 0.8, width 100, align 2 gives 150
     * scaled, so the text ends at screen x 200.
     */
    private fun text(g: class_332, s: String, x: Int, y: Int, color: Int, scale: Float, align: Int) {
        g.method_51448().pushMatrix()
        g.method_51448().scale(scale, scale)
        val w = field_22793.method_1727(s)
        val dx = when (align) {
            1 -> (x / scale - w / 2f)
            2 -> (x / scale - w)
            else -> (x / scale)
        }
        g.method_51433(field_22793, s, dx.toInt(), (y / scale).toInt(), color, false)
        g.method_51448().popMatrix()
    }

    private fun title(g: class_332, s: String, cx: Int, y: Int, color: Int, scale: Float) {
        g.method_51448().pushMatrix()
        g.method_51448().scale(scale, scale)
        val w = field_22793.method_1727(s)
        val dx = (cx / scale - w / 2f).toInt()
        val dy = (y / scale).toInt()
        // The dark copy is offset by one scaled unit, so at scale 5 the shadow sits 5 screen
        // pixels down and right, and the coloured text is drawn over it.
        g.method_51433(field_22793, s, dx + 1, dy + 1, 0xFF05070C.toInt(), false)
        g.method_51433(field_22793, s, dx, dy, color, false)
        g.method_51448().popMatrix()
    }
}
