package gg.renlenia.phone.render

import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_11239
import net.minecraft.class_1921
import net.minecraft.class_2960
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_4608
import net.minecraft.class_7833

/** Renders one vehicle mesh into the phone PiP. Mesh data is 8 floats per
 *  vertex: position (xyz), uv, normal (xyz). Drawn full-bright. */
class VehiclePipRenderer(
    bufferSource: class_4597.class_4598,
) : class_11239<VehiclePipState>(bufferSource) {

    override fun method_70903() = VehiclePipState::class.java
    override fun method_70906() = "mrp_phone: vehprod_vehicle"

    /** Model-space Y bounds per key (min,max). Scanned once, cached. */
    private val yBounds = HashMap<String, FloatArray>()
    override fun method_70905(state: VehiclePipState, pose: class_4587) {
        // Any failure skips this pip frame.
        try {
        val mesh = ObjMesh.get(state.key) ?: return
        val d = mesh.data
        // Y bounds of this mesh (cached); Y sits at offsets 1, 9, 17… (stride 8).
        val yb = yBounds.getOrPut(state.key) {
            var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
            var i = 1
            // Starts at index 1 and steps 8, visiting only Y components; a trailing partial vertex
            // can still contribute its Y.
            while (i < d.size) { val y = d[i]; if (y < mn) mn = y; if (y > mx) mx = y; i += 8 }
            // An empty mesh leaves the sentinels unchanged; both bounds become 0 so the centre
            // stays finite.
            if (mn == Float.MAX_VALUE) mn = 0f
            if (mx == -Float.MAX_VALUE) mx = 0f
            floatArrayOf(mn, mx)
        }
        val cx = (mesh.minX + mesh.maxX) / 2f
        val cy = (yb[0] + yb[1]) / 2f
        val cz = (mesh.minZ + mesh.maxZ) / 2f
        // Largest side across all three axes; the 0.01 floor keeps a flat or empty mesh from
        // dividing by zero.
        val extent = max(max(mesh.maxX - mesh.minX, mesh.maxZ - mesh.minZ), yb[1] - yb[0]).coerceAtLeast(0.01f)
        // Frame width and height in GUI pixels from the state's corner coordinates.
        val w = (state.comp_4124() - state.comp_4122()); val h = (state.comp_4125() - state.comp_4123())
        // Fit by the frame's short axis.
        val s = (min(w, h) * 0.42f) / extent
        // Tilt about X, then yaw about Y, around the mesh centre.
        pose.method_22903()
        // Shifts down by half the frame height, relative to the origin this pose arrives with.
        pose.method_46416(0f, -h / 2f, 0f)
        pose.method_22907(class_7833.field_40714.rotationDegrees(state.tiltDeg))
        pose.method_22907(class_7833.field_40716.rotationDegrees(state.yawDeg))
        // The negative Y scale mirrors the model so that up in model space is up on screen.
        pose.method_22905(s, -s, s)  // -Y: flip for screen space
        // Applied last, so it runs first on each vertex: the mesh centre moves to the origin
        // before scale and rotation.
        pose.method_46416(-cx, -cy, -cz)
        val pe = pose.method_23760()
        val vc = field_59933.method_73477(class_1921.method_23578(class_2960.method_60655("mrp_phone", "textures/vehicles/${state.key}.png")))
        val LIGHT = 0x00F000F0  // full-brightness packed (block|sky)
        var i = 0
        // Consumes only whole 8-float vertices and ignores any trailing remainder.
        while (i + 7 < d.size) {
            vc.method_56824(pe, d[i], d[i + 1], d[i + 2]).method_1336(255, 255, 255, 255)
                .method_22913(d[i + 3], d[i + 4]).method_22922(class_4608.field_21444)
                .method_60803(LIGHT).method_60831(pe, d[i + 5], d[i + 6], d[i + 7])
            i += 8
        }
        // Not reached when an exception is thrown after the push, so the pose stack is left one
        // deeper on that path.
        pose.method_22909()
        } catch (_: Throwable) { /* skip this pip frame */ }
    }
}
