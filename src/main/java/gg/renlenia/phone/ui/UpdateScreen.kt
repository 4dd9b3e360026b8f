/*
 * Shows the auto-updater's current state as a full screen: a randomly picked title background, a
 * heading, and a status block chosen by AutoUpdater.state that shows a scanning bar, download
 * progress, a restart button, or a failure message with retry and skip buttons. Each draw clears
 * and refills clicks with the rectangles of the buttons it just drew, and the mouse handler
 * hit-tests that list, so only buttons of the last drawn state react. proceed() leaves the screen
 * at most once, either from the tick check or from the skip button.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.update.AutoUpdater
import net.minecraft.class_10799
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import kotlin.math.sin

/**
 * Update gate screen: shows the [AutoUpdater] state over a random title backdrop
 * and offers a restart once the new version is ready.
 */
class UpdateScreen : class_437(class_2561.method_43470("CityLink Update")) {

    /**
     * Stays null when no background texture resolved; drawing then falls back to a plain vertical
     * gradient.
     */
    private var bg: class_2960? = null
    private val cMut = 0xFF9DA9BA.toInt()
    private val cInk = 0xFFF3F7FC.toInt()
    private val cyan = 0xFF4FC3FF.toInt()

    /**
     * Inclusive {x0, y0, x1, y1} hit areas paired with their actions, in the order the buttons
     * were drawn.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    /**
     * Sum of every dt passed to the draw method, used only as the phase of the big button's glow.
     */
    private var t = 0f
    /**
     * Set by proceed() so the tick check and the skip button cannot both open a new screen.
     */
    private var proceeded = false

    override fun method_25426() {
        // A failing lookup leaves rm null, and the screen then simply has no background.
        val rm = runCatching { class_310.method_1551().method_1478() }.getOrNull()
        val avail = ArrayList<Int>()
        if (rm != null) {
            for (i in 1..BG_COUNT) {
                val r = class_2960.method_60655("mrp_phone", "textures/gui/title/bg$i.png")
                // Only textures the resource manager actually resolves are kept; a lookup that
                // throws counts as missing.
                if (runCatching { rm.method_14486(r).isPresent }.getOrDefault(false)) avail.add(i)
            }
        }
        // If only bg2 and bg7 exist, avail is [2, 7] and one of them is picked at random; an empty
        // list gives null.
        bg = avail.randomOrNull()?.let { class_2960.method_60655("mrp_phone", "textures/gui/title/bg$it.png") }
    }

    override fun method_25393() {
        // Nothing to show and no restart pending -> move on.
        if (!proceeded && !AutoUpdater.wantsScreen() && AutoUpdater.state != AutoUpdater.State.READY) {
            proceed()
        }
    }

    override fun method_25394(v: class_332, mx: Int, my: Int, dt: Float) {
        t += dt
        clicks.clear()
        // cx is the horizontal centre that every centred text and both button rows are aligned to.
        val W = field_22789; val H = field_22790; val cx = W / 2

        val b = bg
        if (b != null) {
            v.method_25302(class_10799.field_56883, b, 0, 0, 0f, 0f, W, H, BG_W, BG_H, BG_W, BG_H)
            // Two half-height gradients darken the background, meeting at the vertical middle.
            v.method_25296(0, 0, W, (H * 0.5f).toInt(), 0xD8060A12.toInt(), 0x66060A12)
            v.method_25296(0, (H * 0.5f).toInt(), W, H, 0x66060A12, 0xF2060A12.toInt())
        } else v.method_25296(0, 0, W, H, 0xFF0B1526.toInt(), 0xFF04060B.toInt())

        // The title block sits at 20% of the height and the status block (sy) at 55%.
        val ty = (H * 0.20f).toInt()
        title(v, "EASTGRID", cx, ty, cyan, 4f)
        text(v, "C I T Y L I N K   U P D A T E", cx, ty + 40, cInk, 1.05f, 1)

        val st = AutoUpdater.state
        val remote = AutoUpdater.remoteVersion
        val sy = (H * 0.55f).toInt()
        // The bar width is 46% of W clamped to 240..560: W 400 gives 184, raised to 240; W 1600
        // gives 736, capped at 560.
        val bw = (W * 0.46f).toInt().coerceIn(240, 560); val bx0 = cx - bw / 2

        when (st) {
            AutoUpdater.State.CHECKING, AutoUpdater.State.IDLE -> {
                text(v, "Suche nach Updates …", cx, sy, cInk, 1.1f, 1)
                // With no known progress, pulse() supplies the sweep position.
                bar(v, bx0, sy + 22, bw, pulse(), indeterminate = true)
            }
            AutoUpdater.State.DOWNLOADING -> {
                text(v, "Neue Version wird geladen:  v${AutoUpdater.installedVersion}  →  v${remote ?: "?"}", cx, sy, cInk, 1.1f, 1)
                val p = AutoUpdater.progress
                // A negative progress means the share is unknown, so the bar switches to the
                // sweeping mode.
                bar(v, bx0, sy + 22, bw, if (p < 0) pulse() else p, indeterminate = p < 0)
                val mb = AutoUpdater.bytesDone / 1_048_576.0
                val tot = AutoUpdater.bytesTotal
                // Bytes are divided by 1,048,576: 5,242,880 of 20,971,520 reads "5.0 / 20.0 MB";
                // without a positive total only the loaded amount shows.
                val line = if (tot > 0) "%.1f / %.1f MB".format(mb, tot / 1_048_576.0) else "%.1f MB".format(mb)
                text(v, line, cx, sy + 36, cMut, 0.95f, 1)
                text(v, "Das Update stammt direkt vom Eastgrid-Server und passt zur aktuellen Stadt.", cx, H - 30, cMut, 0.9f, 1)
            }
            AutoUpdater.State.READY -> {
                text(v, "Update bereit:  v${AutoUpdater.installedVersion}  →  v${remote ?: "?"}", cx, sy - 8, cInk, 1.1f, 1)
                bar(v, bx0, sy + 14, bw, 1f, indeterminate = false)
                text(v, "Es wird beim Beenden eingesetzt — einmal neu starten, dann geht es los.", cx, sy + 28, cMut, 0.95f, 1)
                bigButton(v, cx, sy + 52, "SPIEL NEU STARTEN", mx, my) { AutoUpdater.restartNow() }
                text(v, "Danach im Launcher einfach wieder auf Spielen klicken.", cx, H - 30, cMut, 0.9f, 1)
            }
            AutoUpdater.State.FAILED -> {
                text(v, "Update konnte nicht geladen werden", cx, sy - 8, 0xFFFF8A8A.toInt(), 1.1f, 1)
                text(v, AutoUpdater.error ?: "Unbekannter Fehler", cx, sy + 10, cMut, 0.95f, 1)
                // Retry stays on this screen; the next draw shows whatever state check() leads to.
                smallButton(v, cx - 120, sy + 34, 110, "Erneut versuchen", mx, my) { AutoUpdater.check() }
                smallButton(v, cx + 10, sy + 34, 110, "Ohne Update weiter", mx, my) {
                    // Skip acknowledges the failure first, then leaves through proceed().
                    AutoUpdater.acknowledgeFailure(); proceed()
                }
                text(v, "Ohne die aktuelle Version kannst du auf eastgrid.example nicht spielen, bis das Update klappt.", cx, H - 30, cMut, 0.9f, 1)
            }
            else -> text(v, "Alles aktuell.", cx, sy, cInk, 1.1f, 1)
        }

        // Align 2 right-aligns the footer so it ends 16 px from the right edge.
        text(v, "eastgrid.example", W - 16, H - 14, cMut, 0.8f, 2)
        super.method_25394(v, mx, my, dt)
    }

    // --- Actions ---

    private fun proceed() {
        // Repeated calls return here, so at most one follow-up screen is opened.
        if (proceeded) return
        proceeded = true
        val mc = class_310.method_1551()
        // Auto-connect if one is pending, otherwise go to the title screen.
        if (MrpTitleScreen.consumeAutoConnect()) MrpTitleScreen.connectMain(MrpTitleScreen())
        else mc.method_1507(MrpTitleScreen())
    }

    // --- Drawing helpers ---

    private fun bar(v: class_332, x0: Int, y: Int, w: Int, pct: Float, indeterminate: Boolean) {
        v.method_25294(x0, y, x0 + w, y + 6, 0xFF16202C.toInt())
        if (indeterminate) {
            // Sweeping highlight while the progress is unknown.
            val seg = w / 4
            val pos = ((pct * (w + seg)).toInt() - seg).coerceIn(-seg, w)
            v.method_25294((x0 + pos).coerceAtLeast(x0), y, (x0 + pos + seg).coerceAtMost(x0 + w), y + 6, cyan)
        } else {
            // The fill is clamped so values outside 0..1 never leave the track.
            v.method_25294(x0, y, x0 + (w * pct.coerceIn(0f, 1f)).toInt(), y + 6, cyan)
        }
        v.method_25294(x0, y, x0 + w, y + 1, 0x22FFFFFF)
    }

    /**
     * A 0..1 ramp that repeats every 1.8 s of wall-clock time, independent of dt.
     */
    private fun pulse(): Float = ((System.currentTimeMillis() % 1800L) / 1800f)

    // --- Buttons ---

    private fun bigButton(v: class_332, cx: Int, y0: Int, label: String, mx: Int, my: Int, action: () -> Unit) {
        // Width is the screen width minus 56, capped at 420; height is fixed at 54.
        val bw = (field_22789 - 56).coerceAtMost(420); val bh = 54
        val x0 = cx - bw / 2; val x1 = cx + bw / 2; val y1 = y0 + bh
        val hov = mx in x0..x1 && my in y0..y1
        val p = (sin(t * 0.09) * 0.5 + 0.5).toFloat()
        // p swings 0..1 with t, so the glow alpha ranges over 0x3A..0x58, or 0x74..0x92 while
        // hovered.
        val glowA = (if (hov) 0x74 else 0x3A) + (p * 0x1E).toInt()
        // The alpha is shifted into the top byte and combined with the cyan RGB.
        roundRect(v, x0 - 6, y0 - 6, x1 + 6, y1 + 6, (glowA shl 24) or 0x4FC3FF, 18)
        v.method_25296(x0, y0, x1, y1, if (hov) 0xFF35A6F7.toInt() else 0xFF2389D9.toInt(), if (hov) 0xFF1B72BC.toInt() else 0xFF12588F.toInt())
        roundBorder(v, x0, y0, x1, y1, cyan)
        v.method_25296(x0 + 4, y0 + 3, x1 - 4, y0 + bh / 2, 0x38FFFFFF, 0x04FFFFFF)
        title(v, label, cx, y0 + 18, cInk, 1.9f)
        click(x0, y0, x1, y1, action)
    }

    private fun smallButton(v: class_332, x0: Int, y0: Int, w: Int, label: String, mx: Int, my: Int, action: () -> Unit) {
        val x1 = x0 + w; val y1 = y0 + 22
        val hov = mx in x0..x1 && my in y0..y1
        roundRect(v, x0, y0, x1, y1, if (hov) 0x33FFFFFF else 0x22FFFFFF, 6)
        text(v, label, (x0 + x1) / 2, y0 + 7, cInk, 0.95f, 1)
        click(x0, y0, x1, y1, action)
    }

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, a: () -> Unit) {
        clicks.add(intArrayOf(x0, y0, x1, y1) to a)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            // Areas are searched from the last drawn to the first, so the topmost one wins on
            // overlap; the first hit plays the tap sound, runs its action and consumes the event.
            for (i in clicks.indices.reversed()) {
                val (r, a) = clicks[i]
                if (mx in r[0]..r[2] && my in r[1]..r[3]) { Sfx.tap(); a(); return true }
            }
        }
        // Clicks outside every area, and buttons other than 0, fall through to the base handler.
        return super.method_25402(event, doubleClick)
    }

    override fun method_25421() = false
    override fun method_25422() = false

    // --- Shared drawing ---

    private fun roundRect(v: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // The radius is clamped to half the smaller side; a centre strip of full height and two
        // side strips of reduced height leave r×r notches at the corners, e.g. 110×22 with rr 6
        // keeps r 6.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        v.method_25294(x0 + r, y0, x1 - r, y1, c); v.method_25294(x0, y0 + r, x0 + r, y1 - r, c); v.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    private fun roundBorder(v: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int) {
        // One-pixel edges, each stopping 2 px short of the corners.
        v.method_25294(x0 + 2, y0, x1 - 2, y0 + 1, c); v.method_25294(x0 + 2, y1 - 1, x1 - 2, y1, c)
        v.method_25294(x0, y0 + 2, x0 + 1, y1 - 2, c); v.method_25294(x1 - 1, y0 + 2, x1, y1 - 2, c)
    }

    private fun text(v: class_332, s: String, x: Int, y: Int, color: Int, scale: Float, align: Int) {
        v.method_51448().pushMatrix(); v.method_51448().scale(scale, scale)
        val w = field_22793.method_1727(s)
        // Positions are divided by scale because drawing happens in the scaled space: x 200, scale
        // 2, width 40 centred gives dx 80, which lands on screen at 160..240.
        val dx = when (align) { 1 -> (x / scale - w / 2f); 2 -> (x / scale - w); else -> (x / scale) }
        v.method_51433(field_22793, s, dx.toInt(), (y / scale).toInt(), color, false)
        v.method_51448().popMatrix()
    }

    private fun title(v: class_332, s: String, cx: Int, y: Int, color: Int, scale: Float) {
        v.method_51448().pushMatrix(); v.method_51448().scale(scale, scale)
        val w = field_22793.method_1727(s); val dx = (cx / scale - w / 2f).toInt(); val dy = (y / scale).toInt()
        // The dark copy is drawn first, one scaled unit down-right, so the coloured text lies on
        // top as a drop shadow.
        v.method_51433(field_22793, s, dx + 1, dy + 1, 0xFF05070C.toInt(), false)
        v.method_51433(field_22793, s, dx, dy, color, false)
        v.method_51448().popMatrix()
    }

    private companion object {
        /**
         * Candidate textures bg1 through bg10 are probed; BG_W and BG_H are the source size passed
         * to the background draw.
         */
        const val BG_COUNT = 10
        const val BG_W = 960
        const val BG_H = 540
    }
}
