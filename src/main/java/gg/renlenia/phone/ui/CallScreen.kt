/*
 * Shows a modal incoming-call overlay for as long as PhoneData.callState is "ring", and closes
 * itself on the next tick once that state changes. Accepting sends call.accept, sets the state to
 * "active" and stamps callSince. Declining sends call.end and resets the state to "none". Both
 * then close the screen. Rendering and mouse handling each recompute the same panel and button
 * geometry, so a layout change must be made in both places.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437

/** Incoming-call overlay -> "Annehmen" / "Ablehnen". */
class CallScreen : class_437(class_2561.method_43470("Anruf")) {

    /**
     * Animation phase, advanced by partialTick * 0.1 per frame and fed to sin for the avatar
     * pulse.
     */
    private var pulse = 0f

    override fun method_25393() {
        // Lets a call that is answered or ended elsewhere dismiss the overlay without user input.
        if (PhoneData.callState != "ring") method_25419()
    }

    private fun accept() {
        // The message goes out before local state changes, so the tick check only sees "active"
        // after the accept was sent.
        PhoneNet.send("""{"t":"call.accept"}""")
        PhoneData.callState = "active"
        PhoneData.callSince = System.currentTimeMillis()
        method_25419()
    }

    private fun decline() {
        PhoneNet.send("""{"t":"call.end"}""")
        PhoneData.callState = "none"
        method_25419()
    }

    private fun panelW() = 190
    private fun panelH() = 360
    /**
     * Centres the fixed 190x360 panel, e.g. a width of 480 gives (480 - 190) / 2 = 145.
     */
    private fun panelX() = (field_22789 - panelW()) / 2
    private fun panelY() = (field_22790 - panelH()) / 2

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (PhoneData.callState != "ring") return
        pulse += partialTick * 0.1f
        g.method_25294(0, 0, field_22789, field_22790, 0x88000000.toInt())
        val x = panelX()
        val y = panelY()
        val w = panelW()
        val h = panelH()
        val cx = x + w / 2
        roundRect(g, x - 3, y - 3, x + w + 3, y + h + 3, 0xFF0A0E16.toInt(), 20)
        g.method_25296(x, y, x + w, y + h, 0xFF0B1220.toInt(), 0xFF060A12.toInt())

        text(g, cx, y + 22, "Eingehender Anruf", 0xFF9FB0C4.toInt(), 1f, 1)
        // pulsing avatar
        val r = 30 + (kotlin.math.sin(pulse) * 3).toInt()
        // The halo radius is r + 3, so it swings between 30 and 36 around the fixed 30-pixel
        // avatar disc.
        disc(g, cx, y + 120, r + 3, 0x330A84FF)
        disc(g, cx, y + 120, 30, 0xFF1E3A63.toInt())
        // Shows the uppercased first character, which is blank when callOther is empty.
        text(g, cx, y + 112, PhoneData.callOther.take(1).uppercase(), 0xFFFFFFFF.toInt(), 2.2f, 1)
        text(g, cx, y + 176, PhoneData.callOther.ifEmpty { "Unbekannt" }, 0xFFFFFFFF.toInt(), 1.5f, 1)
        text(g, cx, y + 196, "ruft dich an …", 0xFF6E7C90.toInt(), 0.9f, 1)

        val bw = w - 40
        val bh = 30
        val bx = x + 20
        // The buttons are 30 high with a 10-pixel gap, e.g. with y = 0 accept spans 270..300 and
        // decline spans 310..340.
        val ay = y + h - 90
        val dy = y + h - 50
        // Annehmen (gruen)
        drawBtn(g, bx, ay, bw, bh, mouseX, mouseY, 0xFF248A3D.toInt(), 0xFF34C759.toInt(), "✆ Annehmen")
        // Ablehnen (rot)
        drawBtn(g, bx, dy, bw, bh, mouseX, mouseY, 0xFFB3261E.toInt(), 0xFFFF453A.toInt(), "✕ Ablehnen")
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    private fun drawBtn(
        g: class_332, x: Int, y: Int, w: Int, h: Int,
        mx: Int, my: Int, base: Int, hi: Int, label: String,
    ) {
        // The ranges are inclusive, so the pixel at x + w still counts as hovered, matching the
        // click test.
        val hov = mx in x..(x + w) && my in y..(y + h)
        roundRect(g, x, y, x + w, y + h, if (hov) hi else base, 8)
        text(g, x + w / 2, y + h / 2 - 4, label, 0xFFFFFFFF.toInt(), 1f, 1)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is checked; other buttons fall through to the default handling.
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt()
            val my = event.comp_4799().toInt()
            val x = panelX()
            val y = panelY()
            val w = panelW()
            val h = panelH()
            val bw = w - 40
            val bh = 30
            val bx = x + 20
            val ay = y + h - 90
            val dy = y + h - 50
            // This must mirror the bounds in method_25394, or clicks will miss the drawn buttons.
            if (mx in bx..(bx + bw)) {
                if (my in ay..(ay + bh)) { accept(); return true }
                if (my in dy..(dy + bh)) { decline(); return true }
            }
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25404(event: class_11908): Boolean {
        // Enter = Annehmen, Esc = Ablehnen
        return when (event.comp_4795()) {
            org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER,
            org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> { accept(); true }
            // Escape declines the call instead of only closing the screen.
            org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> { decline(); true }
            else -> super.method_25404(event)
        }
    }

    override fun method_25421(): Boolean = false

    // ---- shape helpers ----
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // Clamps the radius to half the smaller side. The three fills leave the r-by-r corners
        // empty, so corners are notched rather than rounded.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, c)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        var dy = -r
        while (dy <= r) {
            // Each row is one pixel high and spans cx ± floor(sqrt(r² − dy²)) inclusive, hence the
            // +1, e.g. r = 30 and dy = 18 give dx = 24.
            val dx = kotlin.math.sqrt((r * r - dy * dy).toDouble()).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c)
            dy++
        }
    }

    /** Draws scaled text with a shadow; align 1 centres it on [x]. */
    private fun text(g: class_332, x: Int, y: Int, t: String, c: Int, s: Float, align: Int) {
        g.method_51448().pushMatrix()
        g.method_51448().scale(s, s)
        val w = class_310.method_1551().field_1772.method_1727(t)
        // Coordinates are divided by s because the matrix is scaled. Centring subtracts half the
        // unscaled width, e.g. x = 95 and s = 2 give 47.5 − w/2.
        val dx = if (align == 1) x / s - w / 2f else x / s
        g.method_51433(class_310.method_1551().field_1772, t, dx.toInt(), (y / s).toInt(), c, true)
        g.method_51448().popMatrix()
    }
}
