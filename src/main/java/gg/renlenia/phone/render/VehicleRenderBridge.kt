package gg.renlenia.phone.render

import gg.renlenia.phone.net.PhoneData
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_11659
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_4608
import net.minecraft.class_7833
import net.minecraft.class_8113
import net.minecraft.class_9334

/**
 * Client-side rendering of vehicle displays as textured OBJ meshes.
 *
 * The mesh is submitted into the caller's collector with a camera-relative
 * translate, a Y rotation of (tune yaw - entity yaw), the per-key scale and an
 * optional tune offset. Regions 1-3 can be tinted from the supplied colours,
 * region 5 is drawn in a fixed carbon colour and region 4 is rotated about the
 * mesh's steer axis. `submit` returns false when no mesh is loaded for the key.
 */
object VehicleRenderBridge {

    /**
     * If reading the system property throws, for example because of a security manager, DEV falls
     * back to false.
     */
    private val DEV: Boolean = runCatching { System.getProperty("mrp.vehicledev") == "true" }.getOrDefault(false)

    // ----- carbon detail colour (region 5) ---------------------------------------
    private const val CARBON_R = 28
    private const val CARBON_G = 28
    private const val CARBON_B = 32

    // ----- steering ------------------------------------------------------------
    // Caps the rendered steer angle; gain turns the per-frame yaw delta into degrees.
    private const val STEER_MAX_DEG = 135f
    private const val STEER_GAIN = 34f
    // smoothing factor applied each frame towards the target angle
    private const val STEER_SMOOTH = 0.30f
    // sign applied to the yaw delta before scaling
    private const val STEER_SIGN = -1f

    private class SteerAnim(var deg: Float, var lastMs: Long)
    private val steerAnim = ConcurrentHashMap<Int, SteerAnim>()
    @Volatile private var lastPruneMs = 0L

    /**
     * Smoothed steer angle (deg) for this display, derived from the change
     * between its previous and current yaw. Entries not updated for 4 s are
     * pruned at most every 2 s.
     */
    fun computeSteerDeg(display: class_8113.class_8122): Float {
        val now = System.currentTimeMillis()
        val dYaw = class_3532.method_15381(display.field_5982, display.method_36454())
        // For example, a yaw change of 2 degrees gives -1 * 2 * 34 = -68 degrees. The 135 degree
        // cap is reached once the yaw change is about 3.97 degrees.
        val target = (STEER_SIGN * dYaw * STEER_GAIN).coerceIn(-STEER_MAX_DEG, STEER_MAX_DEG)
        // The animation is keyed by entity id, and a new entry starts straight at 0 degrees.
        val a = steerAnim.getOrPut(display.method_5628()) { SteerAnim(0f, now) }
        // Each call moves 30% of the remaining gap. For a fixed target of 100 from 0, the angle
        // goes 30, 51, 65.7 and so on, so it eases in over several frames.
        a.deg += (target - a.deg) * STEER_SMOOTH
        a.lastMs = now
        if (now - lastPruneMs > 2000L) {
            lastPruneMs = now
            // The concurrent map allows this removal while other threads read or insert entries.
            steerAnim.entries.removeIf { now - it.value.lastMs > 4000L }
        }
        return a.deg
    }

    /**
     * Resolve which mesh this display should render: first from the item model
     * id of the displayed stack, then from the per-entity key in [PhoneData] if
     * that mesh is loaded. Returns null when neither applies or when rendering
     * is disabled (outside DEV).
     */
    fun detect(display: class_8113.class_8122): String? {
        if (!(PhoneData.enabled || DEV)) return null
        if (!(PhoneData.vehicleMeshesEnabled || DEV)) return null
        // Any exception while reading the stack is treated the same as having no stack.
        val stack = runCatching { display.method_32318(0).method_32327() }.getOrNull()
        if (stack != null && !stack.method_7960()) {
            val id = stack.method_58694(class_9334.field_54199)
            val s = VehicleMeshes.keyOf(id)
            if (s != null) return s
        }
        val s = PhoneData.vehicleKeyFor(display.method_5628())
        // The entity key is used only when its mesh is loaded. The item-model key above is
        // returned without that check, so `submit` can still return false for it.
        return if (s != null && ObjMesh.get(s) != null) s else null
    }

    /**
     * Emit the mesh's quads via [collector]. Returns true if the mesh was
     * drawn, false when no mesh is loaded for [key].
     */
    fun submit(key: String, wx: Double, wy: Double, wz: Double, yaw: Float, collector: class_11659, light: Int): Boolean =
        submit(key, wx, wy, wz, yaw, collector, light, null, 0f)

    fun submit(key: String, wx: Double, wy: Double, wz: Double, yaw: Float, collector: class_11659, light: Int, cols: IntArray?, steerDeg: Float): Boolean {
        val mesh = ObjMesh.get(key) ?: return false
        val tune = VehicleMeshes.tuneOf(key)
        val s = VehicleMeshes.scaleFor(key)
        val cam = class_310.method_1551().field_1773.method_19418().method_19326()

        val ps = class_4587()
        ps.method_22904(wx - cam.field_1352, wy - cam.field_1351, wz - cam.field_1350)
        // The rotation is applied after the camera-relative translate, so the mesh turns about its
        // own origin.
        ps.method_22907(class_7833.field_40716.rotationDegrees(tune.yawDeg - yaw))
        ps.method_22905(s, s, s)
        // This offset comes after the rotation and scale, so it is in rotated, scaled mesh units
        // rather than world blocks.
        if (tune.offX != 0f || tune.offY != 0f || tune.offZ != 0f) ps.method_22904(tune.offX.toDouble(), tune.offY.toDouble(), tune.offZ.toDouble())

        // tinted quads go through a separate render type, only if any of cols[0..2] is set
        val neutralRt = if (cols != null) VehicleMeshes.neutralRenderType(key) else null
        // Tinting needs both a neutral render type for the key and at least one of cols[0..2] set
        // to zero or above. A missing render type or an all-negative colour array draws the whole
        // mesh untinted.
        val tinted = neutralRt != null && cols != null &&
            ((cols.getOrElse(0){-1}>=0) || (cols.getOrElse(1){-1}>=0) || (cols.getOrElse(2){-1}>=0))
        val rt = VehicleMeshes.renderType(key)
        if (tinted) {
            collector.method_73483(ps, rt) { pose, vc -> draw(mesh, pose, vc, light, cols, false, steerDeg) }
            collector.method_73483(ps, neutralRt!!) { pose, vc -> draw(mesh, pose, vc, light, cols, true, steerDeg) }
        } else {
            // Passing null colours here makes every quad fall into this single plain pass.
            collector.method_73483(ps, rt) { pose, vc -> draw(mesh, pose, vc, light, null, false, steerDeg) }
        }
        // cols[3] is the glow colour, -1 = off; failures in the glow pass are ignored
        val glow = cols?.getOrElse(3) { -1 } ?: -1
        // The glow pass runs after the body submissions. A failure in it does not stop `submit`
        // from returning true.
        if (glow >= 0) runCatching { submitNeon(mesh, ps, collector, glow) }
        return true
    }

    /** Tint colour for a quad region, or -1 when the region keeps its neutral colour. */
    private fun tintFor(region: Int, cols: IntArray?): Int {
        if (cols == null) return -1
        return when (region) {
            1 -> cols.getOrElse(0){-1}
            // Region 2 takes cols[2] and region 3 takes cols[1], so the colour array order does
            // not follow the region numbers.
            2 -> cols.getOrElse(2){-1}
            // This crossed index pairs with the one above. Reordering either one swaps the two
            // colours on screen.
            3 -> cols.getOrElse(1){-1}
            else -> -1
        }
    }

    // Draw the quad stream. tintedPass=true -> only quads whose region has a tint,
    // in that colour; false -> only the untinted quads, white or carbon (region 5).
    // Region-4 quads are rotated about the mesh's steer axis when steerDeg != 0.
    // Vertex layout: 8 floats per vertex (pos xyz, uv, normal xyz), 4 vertices per quad.
    private fun draw(mesh: ObjMesh, pose: class_4587.class_4665, vc: class_4588, light: Int, cols: IntArray?, tintedPass: Boolean, steerDeg: Float) {
        var i = 0
        val d = mesh.data
        val reg = mesh.regions
        // Regions are honoured only when there is exactly one entry per quad. Otherwise every quad
        // counts as region 0, which means no tint, no carbon colour and no steering rotation.
        val hasReg = reg.size == mesh.quadCount
        val doSteer = mesh.hasSteer
        val _steerDeg = steerDeg
        val hasSteer = doSteer && _steerDeg != 0f
        // Steering angles are given in degrees, while kotlin.math sin and cos take radians.
        val rad = _steerDeg * (kotlin.math.PI.toFloat() / 180f)
        val sc = kotlin.math.cos(rad)
        val ss = kotlin.math.sin(rad)
        val ax = mesh.steerAxisX; val ay = mesh.steerAxisY; val az = mesh.steerAxisZ
        val px = mesh.steerPivotX; val py = mesh.steerPivotY; val pz = mesh.steerPivotZ
        for (q in 0 until mesh.quadCount) {
            val region = if (hasReg) reg[q].toInt() else 0
            val tint = tintFor(region, cols)
            // The two passes split the quads exactly. Each quad is drawn in the tinted pass or the
            // plain pass, never both and never neither.
            val include = if (tintedPass) tint >= 0 else tint < 0
            // The read offset must still advance by 32 floats for a skipped quad. Without it,
            // every later quad would read another quad's vertices.
            if (!include) { i += 32; continue }   // skip the quad's 4 verts x 8 floats
            val cr: Int; val cg: Int; val cb: Int
            // The tint is read as 0xRRGGBB and any high alpha byte is ignored. For example,
            // 0xFF8800 gives 255, 136, 0.
            if (tintedPass && tint >= 0) { cr = (tint ushr 16) and 0xFF; cg = (tint ushr 8) and 0xFF; cb = tint and 0xFF }
            else if (region == 5) { cr = CARBON_R; cg = CARBON_G; cb = CARBON_B }
            else { cr = 255; cg = 255; cb = 255 }
            val rotate = hasSteer && region == 4
            for (v in 0 until 4) {
                var vx = d[i]; var vy = d[i+1]; var vz = d[i+2]
                var nx = d[i+5]; var ny = d[i+6]; var nz = d[i+7]
                if (rotate) {
                    // Rodrigues rotation of position (about the pivot) and normal
                    val rx = vx - px; val ry = vy - py; val rz = vz - pz
                    val dot = ax*rx + ay*ry + az*rz
                    val cxx = ay*rz - az*ry; val cyy = az*rx - ax*rz; val czz = ax*ry - ay*rx
                    vx = px + rx*sc + cxx*ss + ax*dot*(1f-sc)
                    vy = py + ry*sc + cyy*ss + ay*dot*(1f-sc)
                    vz = pz + rz*sc + czz*ss + az*dot*(1f-sc)
                    val nd = ax*nx + ay*ny + az*nz
                    val ncx = ay*nz - az*ny; val ncy = az*nx - ax*nz; val ncz = ax*ny - ay*nx
                    nx = nx*sc + ncx*ss + ax*nd*(1f-sc); ny = ny*sc + ncy*ss + ay*nd*(1f-sc); nz = nz*sc + ncz*ss + az*nd*(1f-sc)
                }
                vc.method_56824(pose, vx, vy, vz).method_1336(cr, cg, cb, 255).method_22913(d[i+3], d[i+4]).method_22922(class_4608.field_21444).method_60803(light).method_60831(pose, nx, ny, nz)
                i += 8
            }
        }
    }

    /**
     * Glow layer: two full-bright planes over the mesh's XZ bounds, drawn with
     * the neon render type and tinted with [glow].
     */
    private fun submitNeon(mesh: ObjMesh, ps: class_4587, collector: class_11659, glow: Int) {
        // The colour is unpacked the same way as in `draw`, and the top byte is ignored.
        val cr = (glow ushr 16) and 0xFF; val cg = (glow ushr 8) and 0xFF; val cb = glow and 0xFF
        // wide faint plane, then a narrower opaque one slightly above it
        neonLayer(mesh, collector, ps, cr, cg, cb, pad = 0.85f, y = 0.02f, alpha = 140)
        // The opaque plane sits slightly higher at y 0.04 against 0.02, so it stays on top of the
        // wider faint plane.
        neonLayer(mesh, collector, ps, cr, cg, cb, pad = 0.20f, y = 0.04f, alpha = 255)
    }

    private fun neonVertex(vc: class_4588, pose: class_4587.class_4665, y: Float, cr: Int, cg: Int, cb: Int, alpha: Int, fl: Int, x: Float, z: Float, u: Float, vv: Float) {
        vc.method_56824(pose, x, y, z).method_1336(cr, cg, cb, alpha).method_22913(u, vv).method_22922(class_4608.field_21444).method_60803(fl).method_60831(pose, 0f, 1f, 0f)
    }

    private fun neonLayer(mesh: ObjMesh, collector: class_11659, ps: class_4587, cr: Int, cg: Int, cb: Int, pad: Float, y: Float, alpha: Int) {
        val x0 = mesh.minX - pad; val x1 = mesh.maxX + pad
        val z0 = mesh.minZ - pad; val z1 = mesh.maxZ + pad
        collector.method_73483(ps, VehicleMeshes.neonRenderType) { pose, vc ->
            val fl = 0x00F000F0   // full bright (block 15, sky 15)
            neonVertex(vc, pose, y, cr, cg, cb, alpha, fl, x0, z0, 0f, 0f)
            neonVertex(vc, pose, y, cr, cg, cb, alpha, fl, x0, z1, 0f, 1f)
            neonVertex(vc, pose, y, cr, cg, cb, alpha, fl, x1, z1, 1f, 1f)
            neonVertex(vc, pose, y, cr, cg, cb, alpha, fl, x1, z0, 1f, 0f)
        }
    }
}
