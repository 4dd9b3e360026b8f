/*
 * Shows a modal prompt for the handshake request held in PhoneData and lets the player accept it,
 * decline it or mute requests for 30 minutes. Each render rebuilds the clickable rectangles
 * together with the drawing, and mouse clicks are matched against them. Enter accepts and Escape
 * declines. Every answer goes through respond, which sends the reply, clears the request in
 * PhoneData and closes the screen. The tick also closes the screen once the request is cleared or
 * is more than 18 seconds old.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

class HandshakeRequestScreen : class_437(class_2561.method_43470("Handschlag-Anfrage")) {
    /**
     * Hit areas as x0, y0, x1, y1 with their action. click fills the list during render, and
     * render clears it first, so the areas always match the current layout.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    private val INK = 0xFFFFFFFF.toInt(); private val MUTED = 0xFFB9C0CC.toInt()

    override fun method_25393() {
        // auto-dismiss once the request is answered or older than 18 s
        if (PhoneData.handshakeFrom.isEmpty() || System.currentTimeMillis() - PhoneData.handshakeAt > 18000L) {
            method_25419()
        }
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        clicks.clear()
        g.method_25294(0, 0, field_22789, field_22790, 0x99060A12.toInt())
        // Centers a 210×112 panel. On a 400-wide screen, for example, x = 200 - 105 = 95.
        val w = 210; val h = 112; val x = field_22789/2-w/2; val y = field_22790/2-h/2
        roundRect(g, x-3, y-3, x+w+3, y+h+3, 0xF0060A12.toInt(), 9)
        roundRect(g, x, y, x+w, y+h, 0xF00E1A2A.toInt(), 7)
        g.method_25294(x, y, x+w, y+2, 0xFF39BDF8.toInt())

        text(g, x+w/2, y+12, "Handschlag-Anfrage", 0xFF7FD3FF.toInt(), 0.85f, center = true)
        val name = PhoneData.handshakeName.ifEmpty { "Jemand" }
        text(g, x+w/2, y+30, name, INK, 1.15f, center = true)
        text(g, x+w/2, y+46, "möchte dir die Hand geben", MUTED, 0.72f, center = true)

        val by = y+h-40
        // Annehmen (green) / Ablehnen
        val midx = x+w/2
        roundRect(g, x+10, by, midx-3, by+18, 0xFF248A3D.toInt(), 6)
        text(g, (x+10+midx)/2, by+5, "Annehmen", INK, 0.82f, center = true)
        click(x+10, by, midx-3, by+18) { respond(true) }
        roundRect(g, midx+3, by, x+w-10, by+18, 0x33FFFFFF, 6)
        text(g, (midx+x+w-10)/2, by+5, "Ablehnen", INK, 0.82f, center = true)
        click(midx+3, by, x+w-10, by+18) { respond(false) }

        // mute handshake requests for 30 minutes
        val my = y+h-16
        text(g, x+w/2, my, "🔕 30 Min stumm schalten", 0xFFE0A03A.toInt(), 0.72f, center = true)
        click(x+40, my-2, x+w-40, my+10) { muteAndClose() }
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    private fun respond(accept: Boolean) {
        val from = PhoneData.handshakeFrom
        // An empty sender means nothing is sent, but the fields are still cleared and the screen
        // still closes.
        if (from.isNotEmpty()) PhoneNet.send(JsonObject().apply {
            addProperty("t", if (accept) "handshake.accept" else "handshake.decline"); addProperty("from", from)
        }.toString())
        PhoneData.handshakeFrom = ""; PhoneData.handshakeName = ""
        method_25419()
    }
    private fun muteAndClose() {
        // The mute message is sent first, and then the request itself is declined.
        PhoneNet.send("{\"t\":\"settings.requests.mute30\"}"); respond(false)
    }
    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, a: () -> Unit) { clicks.add(intArrayOf(x0,y0,x1,y1) to a) }
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            // Areas are checked last-added first, so a later-drawn area wins where areas overlap.
            // The bounds are inclusive on all four sides.
            for ((r, a) in clicks.asReversed()) if (mx in r[0]..r[2] && my in r[1]..r[3]) { a(); return true }
        }
        return super.method_25402(event, doubleClick)
    }
    override fun method_25404(event: class_11908): Boolean = when (event.comp_4795()) {
        GLFW.GLFW_KEY_ESCAPE -> { respond(false); true }
        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { respond(true); true }
        else -> super.method_25404(event)
    }
    override fun method_25421() = false

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // The radius is clamped to half the smaller side: rr 6 on an 18-tall button stays 6, while
        // a 10-tall box caps it at 5. The three fills leave the corner squares empty.
        val r = rr.coerceIn(0, minOf((x1-x0)/2, (y1-y0)/2))
        g.method_25294(x0+r, y0, x1-r, y1, c); g.method_25294(x0, y0+r, x0+r, y1-r, c); g.method_25294(x1-r, y0+r, x1, y1-r, c)
    }
    private fun text(g: class_332, x: Int, y: Int, t: String, c: Int, s: Float, center: Boolean) {
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        // Positions are divided by s because the matrix is scaled. Centering subtracts half the
        // unscaled text width, so x 200, s 0.5 and width 60 give 400 - 30 = 370.
        val dx = if (center) (x/s - field_22793.method_1727(t)/2f) else (x/s)
        g.method_51433(field_22793, t, dx.toInt(), (y/s).toInt(), c, false)
        g.method_51448().popMatrix()
    }
}
