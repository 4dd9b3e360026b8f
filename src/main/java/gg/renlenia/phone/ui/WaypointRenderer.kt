/*
 * While a navigation is active, draws a diamond marker with a name-and-distance label at the
 * projected target point one block up, and a compass arrow at top centre rotated by the target's
 * bearing relative to the player's yaw. render is the only entry point that draws, and tick is
 * empty. Every shape is built from one-pixel-high rows passed to method_25294.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import net.minecraft.class_310
import net.minecraft.class_332

/**
 * 3D-Navigation: Waypoint + Richtungspfeil oben, solange eine Navigation
 * aktiv ist ([PhoneData.navActive]). Der Diamond wird per [HeadOverlay.project] genau auf
 * den 3D-Punkt projiziert; dazu ein oberer
 * Kompasspfeil, der die Richtung zum Ziel relativ zur Blickrichtung anzeigt.
 *
 * @see HeadOverlay.project
 */
object WaypointRenderer {
    private const val COLOR = 0xFF39BDF8.toInt()
    private const val COMPASS_Y = 26

    fun tick() {}

    fun render(g: class_332) {
        if (!PhoneData.navActive) return
        val mc = class_310.method_1551()
        val p = mc.field_1724 ?: return
        if (mc.field_1690.field_1842 || mc.field_1755 != null) return

        val tx = PhoneData.navX; val ty = PhoneData.navY; val tz = PhoneData.navZ
        val dxi = tx - p.method_23317()
        val dzi = tz - p.method_23321()
        // Distance ignores height and is truncated to whole metres, and the same value feeds both
        // the marker label and the compass text.
        val dist = Math.sqrt(dxi * dxi + dzi * dzi).toInt()

        // 1) In der Welt verankerter Marker genau auf dem 3D-Punkt.
        HeadOverlay.project(mc, tx, ty + 1.0, tz)?.let { s ->
            val sw = mc.method_22683().method_4486()
            val sh = mc.method_22683().method_4502()
            // The marker is drawn only when the projected point lies strictly inside the scaled
            // window, and a null projection skips it entirely.
            if (s[0] > 0 && s[0] < sw && s[1] > 0 && s[1] < sh) {
                val mx = s[0].toInt(); val my = s[1].toInt()
                diamond(g, mx, my, 6, COLOR)
                val label = "${PhoneData.navLabel} • ${dist} m"
                val tw = mc.field_1772.method_1727(label)
                g.method_25294(mx - tw / 2 - 3, my + 8, mx + tw / 2 + 3, my + 20, 0xB0000000.toInt())
                g.method_51433(mc.field_1772, label, mx - tw / 2, my + 10, 0xFFFFFFFF.toInt(), false)
            }
        }

        // 2) Kompass-Pfeil oben: Richtung zum Ziel relativ zur Blickrichtung.
        val targetYaw = Math.toDegrees(atan2(-dxi, dzi))
        val viewYaw = p.method_36454().toDouble()
        // Wraps the bearing difference into -180..180 for usual yaws; for example, target 170° and
        // view -170° give (880 % 360) - 180 = -20° instead of 340°.
        var rel = (targetYaw - viewYaw + 540) % 360 - 180
        val rad = Math.toRadians(rel)

        val w = mc.method_22683().method_4486()
        val cx = w / 2
        drawBearingArrow(g, cx, COMPASS_Y, rad, COLOR)
        val info = "$dist m"
        g.method_51433(mc.field_1772, info, cx - mc.field_1772.method_1727(info) / 2, COMPASS_Y + 14, 0xFFAFC7DE.toInt(), true)
    }

    /** Kleinen Pfeil (in 2D) gedreht um (cx,cy) in Richtung [rel] (0 = oben). */
    private fun drawBearingArrow(g: class_332, cx: Int, cy: Int, rel: Double, color: Int) {
        val c = cos(rel); val s = sin(rel)
        // Spitze oben, Basis unten, in Rotation um die Mitte.
        val tipX = cx + 0 * c - (-9.0) * s; val tipY = cy + 0 * s + (-9.0) * c
        // With rel 0 the tip sits 9 px above the centre and the base corners sit at (±6, +6), and
        // the shared cos/sin turns all three points together.
        val bl = doubleArrayOf(cx + (-6.0 * c - 6.0 * s), cy + (-6.0 * s + 6.0 * c))
        val br = doubleArrayOf(cx + (6.0 * c - 6.0 * s), cy + (6.0 * s + 6.0 * c))
        fillTri(g, tipX, tipY, bl[0], bl[1], br[0], br[1], color)
    }

    private fun diamond(g: class_332, cx: Int, cy: Int, r: Int, color: Int) {
        // Rows narrow by one pixel per step away from the centre, so r = 6 gives a 13 px row at dy
        // 0 and a 1 px row at dy ±6.
        for (dy in -r..r) {
            val half = r - kotlin.math.abs(dy)
            g.method_25294(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color)
        }
    }

    private fun fillTri(g: class_332, x0: Double, y0: Double, x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        val minY = floor(min(y0, min(y1, y2))).toInt()
        val maxY = ceil(max(y0, max(y1, y2))).toInt()
        // Scanline fill intersects each row with the three edges and spans between the first two
        // hits; on a vertex row, two edges may return the same x.
        for (y in minY..maxY) {
            val xs = ArrayList<Double>(2)
            edge(x0, y0, x1, y1, y.toDouble())?.let { xs += it }
            edge(x1, y1, x2, y2, y.toDouble())?.let { xs += it }
            edge(x2, y2, x0, y0, y.toDouble())?.let { xs += it }
            if (xs.size >= 2) {
                val a = floor(min(xs[0], xs[1])).toInt()
                val b = ceil(max(xs[0], xs[1])).toInt()
                g.method_25294(a, y, b, y + 1, color)
            }
        }
    }

    private fun edge(x0: Double, y0: Double, x1: Double, y1: Double, y: Double): Double? {
        // Rows outside the edge's y-range and horizontal edges yield null, which also keeps the
        // division below from dividing by zero.
        if ((y < y0 && y < y1) || (y > y0 && y > y1) || y0 == y1) return null
        val t = (y - y0) / (y1 - y0)
        return x0 + (x1 - x0) * t
    }
}
