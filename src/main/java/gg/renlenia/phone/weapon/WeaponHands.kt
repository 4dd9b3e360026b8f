package gg.renlenia.phone.weapon

import net.minecraft.class_1007
import net.minecraft.class_11659
import net.minecraft.class_1664
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_742
import net.minecraft.class_7833
import org.joml.Matrix4f

/**
 * Draws the player's arms holding the weapon, using the player renderer's hand drawing
 * at the rig's hand anchors. Each arm is skipped on any failure.
 */
object WeaponHands {

    private const val ARM_ROLL = 180f

    /** Renders both arms at the rig's own anchor bones, so they grip the gun. Call in the weapon
     *  item's local frame. */
    fun render(rig: WeaponRig, mats: Array<Matrix4f>, poseStack: class_4587, collector: class_11659,
               light: Int) {
        val mc = class_310.method_1551()
        val player = mc.field_1724 ?: return
        // An invisible player draws no arms.
        if (player.method_5767()) return
        val erBase = mc.method_1561().method_3953(player)
        val renderer = erBase as? class_1007 ?: return
        val skin = player.method_52814() ?: return
        // resolve the skin texture up front and pass a plain location to the hand draws
        val texture = skin.comp_1626()?.comp_3627() ?: return
        // sleeve layers; shown if the query fails
        val sleeveR = runCatching { player.method_74091(class_1664.field_7570) }.getOrDefault(true)
        val sleeveL = runCatching { player.method_74091(class_1664.field_7568) }.getOrDefault(true)

        // A rig without a "handR" or "handL" anchor simply draws no arm on that side.
        rig.anchors["handR"]?.let { arm(rig, mats, it, poseStack) { ps ->
            renderer.method_4220(ps, collector, light, texture, sleeveR)
        } }
        rig.anchors["handL"]?.let { arm(rig, mats, it, poseStack) { ps ->
            renderer.method_4221(ps, collector, light, texture, sleeveL)
        } }
    }

    /**
     * Draw one arm at its bone: apply the bone's frame from anchorFrame, roll it by ARM_ROLL,
     * then draw. The pose stack is restored even if drawing fails.
     */
    private inline fun arm(rig: WeaponRig, mats: Array<Matrix4f>, bone: Int, poseStack: class_4587,
                           draw: (class_4587) -> Unit) {
        // The push is outside runCatching so the pop below always matches it, keeping the stack
        // balanced after a failed draw.
        poseStack.method_22903()
        runCatching {
            // Bone transform comes first, then the roll about the bone's own axis, then the draw.
            poseStack.method_34425(rig.anchorFrame(bone, mats, Matrix4f()))     // per-frame bone transform
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(ARM_ROLL))
            draw(poseStack)
        }
        poseStack.method_22909()
    }

    /** True while the camera perspective check passes and the player isn't a spectator; false on failure. */
    fun visible(player: class_742): Boolean =
        runCatching {
            // Any failure here hides the arms instead of throwing into rendering.
            class_310.method_1551().field_1690.method_31044().method_31034() && !player.method_7325()
        }.getOrDefault(false)
}
