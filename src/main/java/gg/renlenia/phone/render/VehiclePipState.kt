/*
 * Carries one vehicle PiP frame: corners, mesh key, yaw and tilt. VehiclePipRenderer reads the
 * corners back through comp_4122–comp_4125 to get width x1−x0 and height y1−y0, which set the mesh
 * scale.
 */
package gg.renlenia.phone.render

import net.minecraft.class_11256
import net.minecraft.class_8030

class VehiclePipState(
    private val x0: Int, private val y0: Int, private val x1: Int, private val y1: Int,
    val key: String,
    val yawDeg: Float,
    // Rotation about the X axis, in degrees.
    val tiltDeg: Float,
    /** Scissor area for this pip. */
    private val scissor: class_8030,
) : class_11256 {
    override fun comp_4128(): class_8030 = scissor
    override fun comp_4133(): Float = 1f
    override fun comp_4122(): Int = x0
    override fun comp_4123(): Int = y0
    override fun comp_4124(): Int = x1
    override fun comp_4125(): Int = y1
    /**
     * Uses the scissor area itself when method_71535 returns null.
     */
    override fun comp_4274(): class_8030 =
        class_11256.method_71535(x0, y0, x1, y1, scissor) ?: scissor
}
