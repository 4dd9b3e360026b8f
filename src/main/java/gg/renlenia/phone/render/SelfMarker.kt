package gg.renlenia.phone.render

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.ui.HeadCache
import net.minecraft.class_11256
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_490
import net.minecraft.class_8030
import net.minecraft.class_8113
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The local player's marker for the radar and full map: a car (flat or 3-D)
 * while driving, otherwise the player's head or model.
 */
object SelfMarker {

    @Volatile private var lastMs = 0L
    @Volatile private var driving = false
    @Volatile private var vKey: String? = null
    @Volatile private var vCols: IntArray? = null
    @Volatile private var vHeadingDeg = 0f

    /** Body colour used when the vehicle has no colour of its own. */
    private const val DEFAULT_BODY = 0xFFE0_453C.toInt()
    /** Car windshield colour. */
    private const val GLASS = 0xFF22_3247.toInt()
    /** Dark outline that keeps shapes visible on any map tile. */
    private const val OUTLINE = 0xFF0E_1218.toInt()

    /** Refreshes the driving state at most every 120 ms: while in a vehicle, picks
     *  the nearest tracked vehicle entity within 5 blocks and reads its model key,
     *  colours and heading. */
    fun update() {
        val now = System.currentTimeMillis()
        // Throttle: called every frame but does real work at most once per 120 ms.
        if (now - lastMs < 120) return
        lastMs = now
        val mc = class_310.method_1551()
        val p = mc.field_1724
        if (p == null || !PhoneData.inVehicle) {
            driving = false
            vCols = null
            return
        }
        driving = true
        val level = mc.field_1687
        var bestCar: class_8113.class_8122? = null
        // Squared, so the limit is 5 blocks; a car farther away is never chosen.
        var bestD = 25.0 // squared distance: never latch onto a far car
        if (level != null) {
            val pp = p.method_73189()
            // Only entities listed in vehicleModels are checked; ids missing from the level are
            // skipped.
            for (id in PhoneData.vehicleModels.keys) {
                val car = level.method_8469(id) as? class_8113.class_8122 ?: continue
                val d = car.method_73189().method_1025(pp)
                if (d < bestD) { bestD = d; bestCar = car }
            }
        }
        // Keep the vehicle's model key only when a mesh for it is loaded;
        // null lets callers fall back to the flat car.
        if (bestCar != null) {
            val key = PhoneData.vehicleKeyFor(bestCar.method_5628())
            vKey = key?.takeIf { ObjMesh.get(it) != null }
            vCols = PhoneData.vehicleColorsFor(bestCar.method_5628())
            vHeadingDeg = bestCar.method_36454()
        } else {
            // No car nearby while in a vehicle: still driving, but the heading falls back to the
            // player's body yaw and the marker is the flat car.
            vKey = null; vCols = null; vHeadingDeg = p.field_6283
        }
    }

    fun vehicleKey(): String? = vKey
    fun driving(): Boolean = driving
    fun carHeadingDeg(): Float = vHeadingDeg

    /** Body colour for the flat car: the vehicle's first colour as opaque ARGB,
     *  or [DEFAULT_BODY] when there is none. */
    fun bodyColor(): Int {
        // -1 stands for "no colour", so any negative value picks the default body.
        val c = vCols?.getOrNull(0) ?: -1
        // Only the low 24 bits are kept and alpha is forced to 0xFF; 0x123456 becomes 0xFF123456.
        return if (c >= 0) 0xFF00_0000.toInt() or (c and 0xFFFFFF) else DEFAULT_BODY
    }

    /** The local player's skin head texture from [HeadCache]; null when there is
     *  no player or the head isn't available. */
    fun selfHeadLoc(): class_2960? {
        val p = class_310.method_1551().field_1724 ?: return null
        val id = p.method_5667()?.toString() ?: return null
        HeadCache.request(id)
        return HeadCache.locFor(id)
    }

    fun drawCar(
        g: class_332, cx: Double, cy: Double, len: Double, wid: Double,
        dirX: Double, dirY: Double,
        body: Int,
    ) {
        // Perpendicular to the heading.
        val px = -dirY
        val py = dirX
        // Dark outline first, then the body on top.
        carQuad(cx, dirX, cy, dirY, px, py, g, len + 1.4, wid + 1.4, -(len + 1.4), OUTLINE)
        carQuad(cx, dirX, cy, dirY, px, py, g, len, wid, -len, body)
        // Windshield toward the front.
        val ax = cx + dirX * (len * 0.62); val ay = cy + dirY * (len * 0.62)
        val mx = cx + dirX * (len * 0.12); val my = cy + dirY * (len * 0.12)
        val wq = wid * 0.68
        tri(g, ax + px * wq, ay + py * wq, ax - px * wq, ay - py * wq, mx - px * wq, my - py * wq, GLASS)
        tri(g, ax + px * wq, ay + py * wq, mx - px * wq, my - py * wq, mx + px * wq, my + py * wq, GLASS)
    }

    /** The local skin head inside a ring of colour [ring], with a pointer along
     *  (dirX, dirY). Returns false when no head texture is available. */
    fun drawHeadMarker(
        g: class_332, cx: Int, cy: Int, size: Int,
        dirX: Double, dirY: Double, ring: Int,
    ): Boolean {
        val loc = selfHeadLoc() ?: return false
        val r = size / 2
        // Pointer tip and half-width, sized off the head.
        val tip = r + 4.0
        val spread = 3.0
        val px = -dirY; val py = dirX
        tri(g, cx + dirX * tip, cy + dirY * tip,
            cx + dirX * (r - 1) + px * spread, cy + dirY * (r - 1) + py * spread,
            cx + dirX * (r - 1) - px * spread, cy + dirY * (r - 1) - py * spread, ring)
        // Ring disc, then a dark disc behind the head.
        filledDisc(g, cx, cy, r + 2, ring)
        filledDisc(g, cx, cy, r + 1, OUTLINE)
        HeadCache.drawHead(g, loc, cx - r, cy - r, size)
        return true
    }

    /**
     * Queues the current vehicle's 3-D model as a [VehiclePipState] centred at
     * (cx, cy), clipped to [scissor]. Returns false when no vehicle model is known.
     */
    fun submitCarModel(
        g: class_332, cx: Int, cy: Int, sizePx: Int, yawDeg: Float,
        scissor: class_8030,
    ): Boolean {
        val key = vKey ?: return false
        val r = sizePx / 2
        g.field_59826.method_70922(
            VehiclePipState(cx - r, cy - r, cx + r, cy + r, key,
                yawDeg, CAR_MAP_TILT, scissor) as class_11256,
        )
        return true
    }

    // Tilt of the car model on the map.
    private const val CAR_MAP_TILT = 68f
    // Downward pitch of the character preview.
    private const val CHAR_MAP_PITCH = 8f

    /**
     * Draws the local player's model with the inventory entity renderer, turned to
     * [bodyYawDeg] with the head level. The player's rotations are restored
     * afterwards. Returns false if rendering threw.
     */
    fun drawCharacter(
        g: class_332, cx: Int, cy: Int, sizePx: Int,
        bodyYawDeg: Float, dim: Boolean = false,
    ): Boolean {
        val p = class_310.method_1551().field_1724 ?: return false
        // Every rotation the render changes is saved here so the finally can put it back; if one
        // were left out the real player would end up facing the preview yaw.
        val sYBody = p.field_6283; val sYHead = p.field_6241; val sYHeadO = p.field_6259
        val sYRot = p.method_36454(); val sXRot = p.method_36455()
        val sYRotO = p.field_5982; val sXRotO = p.field_6004
        var ok = false
        try {
            // Previous-tick values get the same yaw so interpolation doesn't blend toward the old
            // facing.
            p.field_6283 = bodyYawDeg; p.method_36456(bodyYawDeg); p.field_5982 = bodyYawDeg
            // Head follows the body and looks level.
            p.field_6241 = bodyYawDeg; p.field_6259 = bodyYawDeg
            p.method_36457(0f); p.field_6004 = 0f
            val r = sizePx / 2
            // Flip upright for the GUI, then pitch slightly down.
            val pose = Quaternionf().rotateZ(Math.PI.toFloat())
                .rotateX((Math.toRadians(CHAR_MAP_PITCH.toDouble())).toFloat())
            // Clip box reaches well above the centre to fit the standing model.
            val hTop = Math.round(sizePx * 1.35f); val hBot = Math.round(sizePx * 0.25f)
            val translate = Vector3f(0f, p.method_17682() * 0.62f, 0f)
            class_490.method_48472(g, cx - r, cy - hTop, cx + r, cy + hBot, sizePx * 0.52f, translate, pose, Quaternionf(), p)
            ok = true
        } catch (e: Throwable) {
            ok = false
        } finally {
            p.field_6283 = sYBody; p.field_6241 = sYHead; p.field_6259 = sYHeadO
            p.method_36456(sYRot); p.method_36457(sXRot); p.field_5982 = sYRotO; p.field_6004 = sXRotO
        }
        return ok
    }

    /** A vertical beam rising from a ground point: a wide faint gradient with a
     *  narrower, brighter one inside. */
    fun drawBeacon(g: class_332, cx: Int, groundY: Int, heightPx: Int) {
        val top = groundY - heightPx
        // Alpha runs from 0 at the top to 0x70 (outer) or 0xCC (inner) at the ground, so the beam
        // fades upward.
        g.method_25296(cx - 3, top, cx + 4, groundY, 0x0019_E0FF, 0x7019_E0FF)
        g.method_25296(cx - 1, top, cx + 2, groundY, 0x0090_F2FF, 0xCC90_F2FF.toInt())
    }

    /** Flat-colour triangle fill, drawn as horizontal runs of filled rectangles
     *  over the bounding box using edge functions. */
    private fun tri(g: class_332, ax: Double, ay: Double, bx: Double, by: Double, cx: Double, cy: Double, color: Int) {
        val minX = floor(min(ax, min(bx, cx))).toInt()
        val maxX = ceil(max(ax, max(bx, cx))).toInt()
        val minY = floor(min(ay, min(by, cy))).toInt()
        val maxY = ceil(max(ay, max(by, cy))).toInt()
        fun e(x1: Double, y1: Double, x2: Double, y2: Double, x3: Double, y3: Double) =
            (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1)
        for (y in minY..maxY) {
            var runStart = Int.MIN_VALUE
            for (x in minX..maxX) {
                val px = x + 0.5; val py = y + 0.5
                val w0 = e(bx, by, cx, cy, px, py)
                val w1 = e(cx, cy, ax, ay, px, py)
                val w2 = e(ax, ay, bx, by, px, py)
                // Accepting both all-non-negative and all-non-positive makes the fill work for
                // either winding order; edge pixels count as inside.
                val inside = (w0 >= 0 && w1 >= 0 && w2 >= 0) || (w0 <= 0 && w1 <= 0 && w2 <= 0)
                if (inside && runStart == Int.MIN_VALUE) runStart = x
                if (!inside && runStart != Int.MIN_VALUE) {
                    // The run ends at the first outside pixel, which the fill's right edge
                    // excludes.
                    g.method_25294(runStart, y, x, y + 1, color); runStart = Int.MIN_VALUE
                }
            }
            // A run reaching the box edge is closed at maxX + 1 so the last pixel is filled.
            if (runStart != Int.MIN_VALUE) g.method_25294(runStart, y, maxX + 1, y + 1, color)
        }
    }

    private fun filledDisc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        val r2 = r * r
        for (dy in -r..r) {
            // Half-width of the row at height dy; the +1 on the right edge makes the span 2·span+1
            // pixels wide.
            val span = kotlin.math.sqrt((r2 - dy * dy).toDouble()).toInt()
            g.method_25294(cx - span, cy + dy, cx + span + 1, cy + dy + 1, c)
        }
    }

    private fun carQuad(
        cx: Double, dirX: Double, cy: Double, dirY: Double,
        px: Double, py: Double, g: class_332,
        oL: Double, oW: Double, back: Double, col: Int,
    ) {
        val fx = cx + dirX * oL; val fy = cy + dirY * oL
        val bx = cx + dirX * back; val by = cy + dirY * back
        val flx = fx + px * oW; val fly = fy + py * oW
        val frx = fx - px * oW; val fry = fy - py * oW
        val blx = bx + px * oW; val bly = by + py * oW
        val brx = bx - px * oW; val bry = by - py * oW
        // Two triangles split the quad along the front-left to back-right diagonal.
        tri(g, flx, fly, frx, fry, brx, bry, col)
        tri(g, flx, fly, brx, bry, blx, bly, col)
    }
}
