package gg.renlenia.phone.render

import gg.renlenia.phone.MrpPhonePose
import gg.renlenia.phone.ui.RenderGuard
import net.minecraft.class_10055
import net.minecraft.class_11659
import net.minecraft.class_1306
import net.minecraft.class_1921
import net.minecraft.class_2960
import net.minecraft.class_3883
import net.minecraft.class_3887
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_4608
import net.minecraft.class_591
import net.minecraft.class_7833

/**
 * Player render layer that draws a small textured phone box at the ear (mode 1)
 * or in the right hand (any other non-zero mode), as reported by [MrpPhonePose].
 * Mode 0 draws nothing.
 */
class PhonePoseLayer(
    parent: class_3883<class_10055, class_591>,
) : class_3887<class_10055, class_591>(parent) {

    override fun method_4199(
        pose: class_4587,
        collector: class_11659,
        light: Int,
        state: class_10055,
        yRot: Float,
        xRot: Float,
    ) {
        // Any throw inside is caught by the guard, so one bad frame never breaks the rest of the
        // player's layers.
        RenderGuard.run("phone-pose-layer") {
            // States that don't carry the phone pose count as mode 0 and draw nothing.
            val mode = (state as? MrpPhonePose)?.`mrp$phonePose`() ?: 0
            if (mode == 0) return@run

            // Push before any transform; the finally pops it, so the stack stays balanced even
            // when the draw throws.
            pose.method_22903()
            try {
            if (mode == 1) {
                // Brings the pose into the head's frame so the phone follows head turns and nods.
                method_17165().field_3398.method_22703(pose)  // the head node
                // Offset from the head pivot to the ear, then turn the phone.
                pose.method_22904(EAR_X, EAR_Y, EAR_Z)
                pose.method_22907(class_7833.field_40716.rotationDegrees(90f))
            } else {
                // Move into the right arm's frame, then down toward the hand.
                method_17165()
                    .method_72859(state, class_1306.field_6183, pose)
                pose.method_22904(0.0, HAND_DROP, 0.0)
                pose.method_22904(0.0, 0.02, -0.05) // slight forward
                pose.method_22907(class_7833.field_40714.rotationDegrees(-55f)) // tilt the phone
            }
            // Built once per frame from the shared texture id; the same texture covers every face.
            val rt = class_1921.method_23578(PHONE_TEX)
            // The quads are emitted later through the collector, so the draw gets its own guard.
            collector.method_73483(pose, rt) { p, vc ->
                RenderGuard.run("phone-draw") { drawPhone(p, vc, light) }
            }
            } finally {
                pose.method_22909()
            }
        }
    }

    /**
     * A small box centred on the origin; every face is mapped with the full
     * phone texture.
     */
    private fun drawPhone(pose: class_4587.class_4665, vc: class_4588, light: Int) {
        // Half-extents: the box is 0.2 wide, 0.375 tall and 0.05625 deep.
        val hx = 0.1f
        val hy = 0.1875f
        val hz = 0.028125f
        // Each face is one quad: four corners, then the outward normal.
        // Front (+Z).
        face(pose, vc, light, -hx, -hy,  hz,  hx, -hy,  hz,  hx,  hy,  hz, -hx,  hy,  hz, 0f, 0f, 1f)
        // Back (-Z).
        face(pose, vc, light,  hx, -hy, -hz, -hx, -hy, -hz, -hx,  hy, -hz,  hx,  hy, -hz, 0f, 0f, -1f)
        // Right (+X).
        face(pose, vc, light,  hx, -hy,  hz,  hx, -hy, -hz,  hx,  hy, -hz,  hx,  hy,  hz, 1f, 0f, 0f)
        // Left (-X).
        face(pose, vc, light, -hx, -hy, -hz, -hx, -hy,  hz, -hx,  hy,  hz, -hx,  hy, -hz, -1f, 0f, 0f)
        // Top (+Y).
        face(pose, vc, light, -hx,  hy,  hz,  hx,  hy,  hz,  hx,  hy, -hz, -hx,  hy, -hz, 0f, 1f, 0f)
        // Bottom (-Y).
        face(pose, vc, light, -hx, -hy, -hz,  hx, -hy, -hz,  hx, -hy,  hz, -hx, -hy,  hz, 0f, -1f, 0f)
    }

    private fun face(
        pose: class_4587.class_4665, vc: class_4588, light: Int,
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float,
        dx: Float, dy: Float, dz: Float,
        nx: Float, ny: Float, nz: Float,
    ) {
        // UVs run (0,0), (1,0), (1,1), (0,1), so corners a to d must go round the face in order or
        // the texture twists.
        addVertex(pose, vc, light, ax, ay, az, 0f, 0f, nx, ny, nz)
        addVertex(pose, vc, light, bx, by, bz, 1f, 0f, nx, ny, nz)
        addVertex(pose, vc, light, cx, cy, cz, 1f, 1f, nx, ny, nz)
        addVertex(pose, vc, light, dx, dy, dz, 0f, 1f, nx, ny, nz)
    }

    private fun addVertex(
        pose: class_4587.class_4665, vc: class_4588, light: Int,
        x: Float, y: Float, z: Float, u: Float, v: Float,
        nx: Float, ny: Float, nz: Float,
    ) {
        // Opaque white keeps the texture's own colours; the no-overlay value keeps damage tint off
        // the phone.
        vc.method_56824(pose, x, y, z)
            .method_1336(255, 255, 255, 255)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(light)
            .method_60831(pose, nx, ny, nz)
    }

    companion object {
        /** Offset from the head pivot to the ear. */
        private const val EAR_X = -0.3
        private const val EAR_Y = -0.26
        private const val EAR_Z = 0.0
        /** Drop along the right arm toward the hand. */
        private const val HAND_DROP = 0.58
        private val PHONE_TEX: class_2960 = class_2960.method_60655("mrp_phone", "textures/entity/phone.png")
    }

}
