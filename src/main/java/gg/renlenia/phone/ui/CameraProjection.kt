package gg.renlenia.phone.ui

import kotlin.math.tan
import net.minecraft.class_310

/**
 * World->screen projection computed from the camera's own basis vectors and a centred
 * perspective. The vertical FOV comes from [setFov] when known, otherwise from the FOV option.
 */
object CameraProjection {

    /** Live vertical FOV in degrees set via [setFov]; <= 1 means unknown. */
    @Volatile
    private var liveFovDeg: Float = 0f

    /** Accepts only values strictly between 1 and 179 degrees. */
    @JvmStatic
    fun setFov(deg: Float) {
        // Out-of-range values are ignored, keeping the previous live value instead of clearing it.
        if (deg > 1f && deg < 179f) liveFovDeg = deg
    }

    /** Vertical FOV in radians, clamped to [0.05, 3.0]. */
    private fun fovRad(mc: class_310): Double {
        val deg = if (liveFovDeg > 1f) liveFovDeg.toDouble() else mc.field_1690.method_41808().method_41753().toDouble()
        // The clamp keeps tan(fov/2) finite and non-zero, so the focal factor never becomes
        // infinite.
        return Math.toRadians(deg).coerceIn(0.05, 3.0)
    }

    /**
     * World point -> GUI space (scaled-window units, origin top-left). Returns
     * `[guiX, guiY, depth]` (depth = camera-space distance along the facing axis) or `null`
     * when there is no camera or the point is behind or too close to the camera.
     */
    fun project(mc: class_310, wx: Double, wy: Double, wz: Double): DoubleArray? {
        val cam = mc.field_1773.method_19418() ?: return null
        val ce = cam.method_19326()
        val f = cam.method_19335()
        val u = cam.method_19336()     // roll-correct screen-up
        val l = cam.method_35689()     // roll-correct screen-left

        val rx = wx - ce.field_1352
        val ry = wy - ce.field_1351
        val rz = wz - ce.field_1350

        val pz = rx * f.x() + ry * f.y() + rz * f.z()   // depth
        // Points closer than 0.05 along the facing axis are rejected, avoiding division by
        // near-zero depth.
        if (pz < 0.05) return null                      // behind the lens
        // Negated because the camera basis gives screen-left, while NDC x grows to the right.
        val px = -(rx * l.x() + ry * l.y() + rz * l.z()) // camera +X = screen right
        val py = rx * u.x() + ry * u.y() + rz * u.z()    // camera +Y = screen up

        val gw = mc.method_22683().method_4486().toDouble()
        val gh = mc.method_22683().method_4502().toDouble()
        val ww = mc.method_22683().method_4489().toDouble().coerceAtLeast(1.0)
        val wh = mc.method_22683().method_4506().toDouble().coerceAtLeast(1.0)
        val t = 1.0 / tan(fovRad(mc) / 2.0)              // vertical focal
        // Aspect uses the real window size, clamped to 1 so a minimised window cannot divide by
        // zero; output is then mapped into scaled GUI size.
        val ndcX = (px / pz) * t / (ww / wh)            // aspect = window width / height
        val ndcY = (py / pz) * t
        // Screen y is flipped: NDC +1 is the top, GUI y grows downward.
        return doubleArrayOf(gw / 2.0 + ndcX * gw / 2.0, gh / 2.0 - ndcY * gh / 2.0, pz)
    }
}
