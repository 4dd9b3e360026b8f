package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet

import net.minecraft.class_10799
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332

object CityMapImage {
    @Volatile private var lastReqAt: Long = 0L
    fun request() {
        if (PhoneData.cityMapLoc != null) return
        val now = System.currentTimeMillis()
        // Requests are throttled to one every 3000 ms and stop once a map location is set.
        if (now - lastReqAt < 3000) return
        lastReqAt = now
        PhoneNet.send("""{"t":"map.image"}""")
    }
    fun resetForRejoin() {
        val old: class_2960? = PhoneData.cityMapLoc
        PhoneData.cityMapLoc = null
        PhoneData.cityMapMissing = false
        PhoneData.cityMapRequested = false
        lastReqAt = 0L
        if (old != null) {
            runCatching {
                val mc = class_310.method_1551()
                // The texture is released on the client thread; failures there are ignored.
                mc.execute { runCatching { mc.method_1531().method_4615(old) } }
            }
        }
    }
    fun loaded(): Boolean = PhoneData.cityMapLoc != null

    /**
     * Draws a window of the loaded city map, centred at centerX,centerZ at the
     * given zoom; the part outside the image is clipped via UV. Returns
     * false if the source map isn't loaded yet or the arguments are invalid.
     *
     * @param g draw context
     * @param x0,y0,x1,y1 destination rect on screen
     * @param centerX world X (block) mapped to the centre of the screen rect
     * @param centerZ world Z (block) mapped to centre
     * @param pxPerBlock screen pixels per world block (zoom)
     */
    fun blitWindow(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, centerX: Double, centerZ: Double, pxPerBlock: Double): Boolean {
        val loc = PhoneData.cityMapLoc ?: return false
        val w = PhoneData.cityMapW; val h = PhoneData.cityMapH
        val bpp = PhoneData.cityMapBpp
        if (w <= 0 || h <= 0 || bpp <= 0.0 || pxPerBlock <= 0.0 || x1 <= x0 || y1 <= y0) return false
        val minX = PhoneData.cityMapMinX
        val minZ = PhoneData.cityMapMinZ
        // Screen pixels = world blocks * pxPerBlock. Texture pixels = world blocks / bpp.
        val winW = (x1 - x0) / pxPerBlock
        val winH = (y1 - y0) / pxPerBlock
        // texel size in screen pixels
        val pxPerTexel = pxPerBlock * bpp
        // Source UV in texture pixels
        var uLeft = (centerX - winW / 2.0 - minX) / bpp
        var vTop  = (centerZ - winH / 2.0 - minZ) / bpp
        var uRight = uLeft + winW / bpp
        var vBot   = vTop + winH / bpp
        // Destination screen rect (we may shrink slightly if the source spans outside the image)
        var dx0 = x0.toDouble(); var dy0 = y0.toDouble()
        var dx1 = x1.toDouble(); var dy1 = y1.toDouble()
        // Each edge that falls outside the texture is clamped to the image, and the screen
        // rectangle shrinks by the same amount in screen pixels, so the visible part stays aligned
        // with world coordinates.
        if (uLeft < 0) { dx0 += -uLeft * pxPerTexel; uLeft = 0.0 }
        if (vTop < 0)  { dy0 += -vTop * pxPerTexel; vTop = 0.0 }
        if (uRight > w) { dx1 -= (uRight-w) * pxPerTexel; uRight = w.toDouble() }
        if (vBot > h)   { dy1 -= (vBot-h) * pxPerTexel; vBot = h.toDouble() }
        val destW = dx1 - dx0; val destH = dy1 - dy0
        val regW = uRight - uLeft; val regH = vBot - vTop
        // Returning true here means the map is loaded even though nothing overlaps, so callers can
        // tell this apart from the not-loaded case.
        if (destW < 1 || destH < 1 || regW < 1 || regH < 1) return true // entirely outside — just leave dark
        g.method_25302(
            class_10799.field_56883, loc,
            dx0.toInt(), dy0.toInt(),
            uLeft.toFloat(), vTop.toFloat(),
            destW.toInt(), destH.toInt(),
            regW.toInt().coerceAtLeast(1), regH.toInt().coerceAtLeast(1),
            w, h,
        )
        return true
    }
}
