/*
 * Blocks the player on an account-link screen until PhoneData.linkNeeded turns false, then closes
 * itself. Init picks a background texture, avoiding the one the previous instance chose. Each
 * render frame first checks for closing, then sends link.check at most every 2000 ms, then
 * rebuilds the clickable regions while drawing. The mouse handler hit-tests only the regions from
 * the last drawn frame. Opening a link switches the status text to a waiting message.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_10799
import net.minecraft.class_11909
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437

/**
 * Gate screen shown while the Discord + Microsoft account link is still
 * missing. It keeps polling the server with link.check and closes itself as
 * soon as PhoneData.linkNeeded turns false. The linking itself happens in the
 * player's browser.
 */
class ConnectScreen : class_437(class_2561.method_43470("Konto verbinden")) {

    /**
     * Shared by all instances, so lastBg survives reopening the screen; -1 means no background was
     * picked.
     */
    private companion object {
        // Background rotation; the last pick is remembered to avoid repeats
        const val BG_COUNT = 10
        const val BG_W = 960
        const val BG_H = 540
        @Volatile var lastBg = -1
    }

    private var bgPicked: class_2960? = null
    /**
     * Hit regions are stored as inclusive x0,y0,x1,y1 plus an action. They are cleared and
     * refilled on every render, so only what the last frame drew can be clicked.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    /**
     * Sum of partialTick over frames; it drives the waiting dots and the button pulse.
     */
    private var t = 0f
    /**
     * Stays 0 until openLink runs; a nonzero value switches the status text to the waiting
     * message.
     */
    private var openedAt = 0L
    private var lastCheck = 0L

    private val cInk = 0xFFF3F7FC.toInt()
    private val cMut = 0xFF9DA9BA.toInt()
    private val cyan = 0xFF4FC3FF.toInt()
    // Brand colors — Microsoft blue + Discord blurple (used for the link buttons)
    private val msBlue = 0xFF2F6FED.toInt()
    private val msBlueHi = 0xFF4A86F5.toInt()
    private val discord = 0xFF5865F2.toInt()
    private val discordHi = 0xFF6D78F5.toInt()

    override fun method_25426() {
        // Pick a random background, different from last time (if available)
        val rm = runCatching { class_310.method_1551().method_1478() }.getOrNull()
        // Only numbered textures the resource manager actually finds become candidates; a failed
        // lookup counts as missing.
        val avail = ArrayList<Int>()
        if (rm != null) {
            for (i in 1..BG_COUNT) {
                val id = class_2960.method_60655("mrp_phone", "textures/gui/title/bg$i.png")
                val ok = runCatching { rm.method_14486(id).isPresent }.getOrDefault(false)
                if (ok) avail.add(i)
            }
        }
        // Example: with 1, 2 and 5 available and lastBg 2, this picks 1 or 5 at random. A single
        // available texture is reused even if it was the last one.
        val pick = when {
            avail.isEmpty() -> -1
            avail.size == 1 -> avail[0]
            else -> avail.filter { it != lastBg }.random()
        }
        lastBg = pick
        bgPicked = if (pick > 0) class_2960.method_60655("mrp_phone", "textures/gui/title/bg$pick.png") else null
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Once both accounts are linked, close the screen
        if (!PhoneData.linkNeeded) {
            runCatching { Sfx.reveal() }
            class_310.method_1551().method_1507(null)
            return
        }
        val now = System.currentTimeMillis()
        // Keep polling the server until the link is confirmed
        if (now - lastCheck > 2000) { lastCheck = now; runCatching { PhoneNet.send("""{"t":"link.check"}""") } }
        t += partialTick
        clicks.clear()
        val cx = field_22789 / 2
        val L = 14; val LW = 150; val LX1 = L + LW; val LY0 = field_22790 - 30; val LY1 = field_22790 - 8
        // Registered first and outside the guarded drawing block, so leaving stays possible even
        // when drawing throws, as the fallback text points out.
        click(L, LY0, LX1, LY1) { runCatching { PhoneNet.leaveNetwork() } }
        runCatching {
        // Background (the one picked in init, or fallback if no PNG present)
        val bg = bgPicked
        if (bg != null) {
            g.method_25302(class_10799.field_56883, bg, 0, 0, 0f, 0f, field_22789, field_22790, BG_W, BG_H, BG_W, BG_H)
            g.method_25296(0, 0, field_22789, (field_22790*0.5f).toInt(), 0xCC060A12.toInt(), 0x33060A12)
            g.method_25296(0, (field_22790*0.5f).toInt(), field_22789, field_22790, 0x33060A12, 0xE0060A12.toInt())
        } else {
            g.method_25296(0, 0, field_22789, field_22790, 0xFF0B1526.toInt(), 0xFF04060B.toInt())
        }

        val ty = (field_22790 * 0.17f).toInt()
        title(g, "SAMPLENET", cx, ty, cyan, 3.2f)
        title(g, "KONTO VERBINDEN", cx, ty + 40, cInk, 2.0f)
        text(g, "Verbinde beides – dann kann's losgehen.", cx, ty + 66, cMut, 1f, 1)

        // Two link buttons
        val bw = 420.coerceAtMost(field_22789 - 56); val bh = 52
        val bx0 = cx - bw/2; val bx1 = cx + bw/2
        val by1 = (field_22790 * 0.44f).toInt(); val by2 = by1 + bh + 16
        linkButton(g, bx0, by1, bx1, by1+bh, mouseX, mouseY, "Discord",   PhoneData.linkDiscord, discord, discordHi)
        linkButton(g, bx0, by2, bx1, by2+bh, mouseX, mouseY, "Microsoft",  PhoneData.linkMs,      msBlue,  msBlueHi)

        val sy = by2 + bh + 16
        // The waiting text appears only after a button opened the browser and at least one link is
        // still missing; otherwise the link address is shown.
        if (openedAt > 0 && (!PhoneData.linkDiscord || !PhoneData.linkMs)) {
            // Cycles from zero to three dots; t = 27 gives 27/8 = 3, so three dots.
            val dots = ".".repeat(((t/8).toInt() % 4))
            text(g, "Warte auf Verknüpfung$dots", cx, sy, cyan, 1f, 1)
            text(g, "Wechsle in deinen Browser – hier geht es automatisch weiter.", cx, sy + 18, cMut, 0.85f, 1)
        } else {
            text(g, PhoneData.linkUrl.removePrefix("https://"), cx, sy, cMut, 0.9f, 1)
            text(g, "Öffnet sich in deinem Browser.", cx, sy + 18, cMut, 0.8f, 1)
        }

        // Leave-server button (bottom-left, tiny) — for whoever gets stuck here
        val lhov = mouseX in L..LX1 && mouseY in LY0..LY1
        roundRect(g, L, LY0, LX1, LY1, if (lhov) 0x55FF6070 else 0x33FFFFFF, 6)
        text(g, "← Server verlassen", L + 8, LY0 + 7, cInk, 0.9f, 0)
        text(g, "samplenet.example", field_22789 - 16, field_22790 - 14, cMut, 0.8f, 2)

        super.method_25394(g, mouseX, mouseY, partialTick)
        }.onFailure { e ->
            runCatching { g.method_25296(0, 0, field_22789, field_22790, 0xFF0B1526.toInt(), 0xFF04060B.toInt()) }
            runCatching {
                text(g, "KONTO VERBINDEN", cx, field_22790/2 - 10, cInk, 1.5f, 1)
                text(g, "← Server verlassen (unten links)", cx, field_22790/2 + 12, cMut, 1f, 1)
            }
            runCatching { PhoneNet.reportError("ConnectScreen.render", e) }
        }
    }

    private fun linkButton(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, label: String, connected: Boolean, col: Int, colHi: Int) {
        val hov = !connected && mx in x0..x1 && my in y0..y1
        val bg = when {
            connected -> 0xFF1E7A44.toInt()
            hov -> colHi
            else -> col
        }
        // Outer glow ring in the button color, pulsing via `t` while unconnected
        val pulse = if (connected) 0 else ((kotlin.math.sin(t.toDouble() * 0.09) * 0.5 + 0.5) * 26).toInt()
        val glowBase = if (hov) 0x60 else 0x30
        val glowA = (glowBase + pulse) shl 24
        // The glow keeps the button color's RGB with the pulsing alpha and extends 5 px beyond the
        // button on each side.
        roundRect(g, x0 - 5, y0 - 5, x1 + 5, y1 + 5, glowA or (col and 0x00FFFFFF), 16)
        // The button itself with rounded corners, plus a thin contour
        roundRect(g, x0, y0, x1, y1, bg, 12)
        val ring = if (connected) 0xFF4FE08A.toInt() else 0x77FFFFFF.toInt()
        roundBorder(g, x0, y0, x1, y1, ring)
        // Subtle highlight gradient on the upper half
        g.method_25296(x0+4, y0+3, x1-4, y0+((y1-y0)/2), 0x30FFFFFF,0x04FFFFFF)
        val txt = if (connected) "$label   ✓ Verbunden" else "$label verbinden"
        title(g, txt, (x0+x1)/2, y0 + (y1-y0)/2 - 7, cInk, 1.5f)
        if (!connected) { click(x0,y0,x1,y1) { openLink() } }
    }

    /**
     * openedAt is set even if opening the browser fails, so the waiting text shows either way.
     */
    private fun openLink() {
        runCatching { class_156.method_668().method_670(PhoneData.linkUrl) }
        openedAt = System.currentTimeMillis()
    }

    private fun click(x0:Int,y0:Int,x1:Int,y1:Int,a:()->Unit) { clicks.add(intArrayOf(x0,y0,x1,y1) to a) }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled. Regions are tested newest first, so a later region wins where
        // two overlap, and the first hit plays a tap and consumes the click.
        if (event.method_74245() == 0) { val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            for (i in clicks.indices.reversed()) { val (r,a) = clicks[i]; if (mx>=r[0]&&mx<=r[2]&&my>=r[1]&&my<=r[3]) { Sfx.tap(); a(); return true } }
        }
        return super.method_25402(event, doubleClick)
    }
    override fun method_25421() = false
    override fun method_25422() = false

    /**
     * The radius is clamped to half the shorter side. A full-height middle rectangle plus two side
     * strips shortened by r leave the r-by-r corners empty, giving notched corners.
     */
    private fun roundRect(g: class_332, x0:Int,y0:Int,x1:Int,y1:Int,c:Int,rr:Int){val r=rr.coerceIn(0,minOf((x1-x0)/2,(y1-y0)/2))
        g.method_25294(x0+r,y0,x1-r,y1,c); g.method_25294(x0,y0+r,x0+r,y1-r,c); g.method_25294(x1-r,y0+r,x1,y1-r,c)}
    /**
     * Four 1 px edges stop 2 px short of each corner, so the outline follows the notched shape.
     */
    private fun roundBorder(g: class_332, x0:Int,y0:Int,x1:Int,y1:Int,c:Int){g.method_25294(x0+2,y0,x1-2,y0+1,c);g.method_25294(x0+2,y1-1,x1-2,y1,c);g.method_25294(x0,y0+2,x0+1,y1-2,c);g.method_25294(x1-1,y0+2,x1,y1-2,c)}
    /**
     * Coordinates are divided by the scale because the matrix is scaled first; for example, x 200
     * at scale 0.8 becomes 250. The a argument selects left (0), centered (1) or right (2)
     * alignment.
     */
    private fun text(g: class_332, s:String,x:Int,y:Int,c:Int,s_:Float,a:Int){g.method_51448().pushMatrix();g.method_51448().scale(s_,s_);var dx=x/s_;if(a==1)dx-=field_22793.method_1727(s)/2f else if(a==2)dx-=field_22793.method_1727(s).toFloat()
        g.method_51433(field_22793,s,dx.toInt(),(y/s_).toInt(),c,false);g.method_51448().popMatrix()}
    /**
     * Always centered on cx; a dark copy drawn 1 unit down and right first gives a drop shadow.
     */
    private fun title(g: class_332, s:String,cx:Int,y:Int,c:Int,s_:Float){g.method_51448().pushMatrix();g.method_51448().scale(s_,s_);val w=field_22793.method_1727(s);val dx=(cx/s_-w/2f).toInt();val dy=(y/s_).toInt()
        g.method_51433(field_22793,s,dx+1,dy+1,0xFF05070C.toInt(),false);g.method_51433(field_22793,s,dx,dy,c,false);g.method_51448().popMatrix()}
}
