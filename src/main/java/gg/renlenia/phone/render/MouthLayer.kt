package gg.renlenia.phone.render

import gg.renlenia.phone.MrpMouth
import gg.renlenia.phone.ui.MouthState
import gg.renlenia.phone.ui.RenderGuard
import net.minecraft.class_10055
import net.minecraft.class_11659
import net.minecraft.class_1921
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3883
import net.minecraft.class_3887
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_4608
import net.minecraft.class_591

/**
 * Draws an animated mouth plate on the player model's head while
 * `MrpMouth.mrp$isMouthTalking()` is true. Each mouth style is a texture
 * holding a 3-frame vertical strip.
 */

class MouthLayer(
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
        RenderGuard.run("mouth-layer") {
            // Only render states that carry the MrpMouth data.
            val replicaState = state as? MrpMouth ?: return
            if (!replicaState.`mrp$isMouthTalking`()) return

            // Skip the draw when this state flag is set.
            if (state.field_53333) return

            val frame = currentFrame()
            val renderType = renderTypeFor(replicaState.`mrp$mouthStyle`())
            // The push is paired with the pop in the finally block, so a throw inside the draw
            // leaves the pose stack balanced.
            pose.method_22903()
            try {
                // Follow the head part's transform.
                method_17165().field_3398.method_22703(pose)
                pose.method_46416(0f, MOUTH_Y, MOUTH_Z)
                // Vertex coords are in PIXELS (model space); shrink to blocks.
                pose.method_22905(PX, PX, PX)

                // The frame and render type are fixed before the draw is queued; the lambda only
                // writes vertices.
                collector.method_73483(pose, renderType) { p, vc ->
                    RenderGuard.run("mouth-draw") {
                        drawMouth(p, vc, light, frame)
                    }
                }
            } finally {
                pose.method_22909()
            }
        }
    }

    private fun currentFrame(): Int {
        // With no world loaded, or if reading the time throws, time is 0 and frame 0 is shown.
        val time = runCatching { class_310.method_1551().field_1687?.method_8510() }.getOrNull() ?: 0L
        // Two ticks per frame over three frames: ticks 0-1 give frame 0, 2-3 frame 1, 4-5 frame 2,
        // then it repeats.
        return ((time / TICKS_PER_FRAME) % FRAMES).toInt()
    }

    private fun drawMouth(pose: class_4587.class_4665, vc: class_4588, light: Int, frame: Int) {
        // V range for this frame within the 3-frame-tall strip texture.
        val vTop = frame / FRAMES.toFloat()
        // Each frame is one third of the texture height: frame 1 spans V 0.333 to 0.667.
        val vBot = vTop + 1f / FRAMES
        // A square quad of 2 * HALF pixels, centred on the mouth position, U mirrored.
        v(pose, vc, light, -HALF, -HALF, 0f, 1f, vTop)
        v(pose, vc, light, HALF, -HALF, 0f, 0f, vTop)
        v(pose, vc, light, HALF, HALF, 0f, 0f, vBot)
        v(pose, vc, light, -HALF, HALF, 0f, 1f, vBot)
    }

    private fun v(pose: class_4587.class_4665, vc: class_4588, light: Int, x: Float, y: Float, z: Float, u: Float, vt: Float) {
        vc.method_56824(pose, x, y, z)
            .method_1336(255, 255, 255, 255).method_22913(u, vt).method_22922(class_4608.field_21444)
            .method_60803(light)
            .method_60831(pose, 0f, 0f, -1f)
    }

    companion object {
        private const val MOUTH_Y = -0.140625f
        private const val MOUTH_Z = -0.29f
        private const val PX = 1f / 16f
        private const val HALF = 3f
        private const val FRAMES = 3
        // 10 frames per second at 20 ticks per second.
        private const val TICKS_PER_FRAME = 2L
        // MOUTH_TEX/RENDER_TYPES are per-style parallel tables (same index
        // order as MouthState.STYLES). RESOLVED caches the first-use
        // existence check per style so a missing texture falls back to
        // style 0.
        private val MOUTH_TEX: Array<class_2960> =
            Array(MouthState.STYLES.size) { i ->
                class_2960.method_60655(
                    "mrp_phone",
                    "textures/entity/mouth/${MouthState.STYLES[i]}.png",
                )
            }

        private val RENDER_TYPES: Array<class_1921> =
            Array(MOUTH_TEX.size) { i -> class_1921.method_23578(MOUTH_TEX[i]) }

        private val RESOLVED: Array<class_1921?> = arrayOfNulls(RENDER_TYPES.size)

        private fun renderTypeFor(styleIdx: Int): class_1921 {
            // An out-of-range style index, negative or past the table end, is drawn as style 0.
            val i = if (styleIdx in RENDER_TYPES.indices) styleIdx else 0
            // Only the first call per style checks the texture; the chosen render type is stored
            // in RESOLVED and reused on later calls.
            return RESOLVED[i] ?: run {
                // Style 0 is never checked and is the fallback for every other style, so its
                // texture must exist.
                val located = if (i == 0 || textureExists(MOUTH_TEX[i])) RENDER_TYPES[i] else RENDER_TYPES[0]
                RESOLVED[i] = located
                located
            }
        }

        /**
         * Any failure while looking up the resource counts as a missing texture.
         */
        private fun textureExists(loc: class_2960): Boolean =
            runCatching { class_310.method_1551().method_1478().method_14486(loc).isPresent }
                .getOrDefault(false)

    }

}
