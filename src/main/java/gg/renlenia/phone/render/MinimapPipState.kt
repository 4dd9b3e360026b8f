package gg.renlenia.phone.render

import net.minecraft.class_11256
import net.minecraft.class_8030

/**
 * Picture-in-picture render state for the minimap: the GUI rect
 * ([x0], [y0]) to ([x1], [y1]) in GUI pixels, the view angles and offsets,
 * plus optional navigation route, own-position marker and POI data.
 */
class MinimapPipState(
    private val x0: Int,
    private val y0: Int,
    private val x1: Int,
    private val y1: Int,
    val yawDeg: Float,
    val tiltDeg: Float,
    val blocksTall: Float,
    val offX: Float,
    val offZ: Float,
    private val scissor: class_8030,
    val navActive: Boolean = false,
    val navMx: Float = 0f,
    val navMz: Float = 0f,
    val navY0: Float = 0f,
    val navY1: Float = 0f,
    val navColor: Int = 0xFF39BDF8.toInt(),
    val navRoute: FloatArray = FloatArray(0),
    val fullCity: Boolean = false,
    val bigMap: Boolean = false,
    val selfActive: Boolean = false,
    val selfMx: Float = 0f,
    val selfMz: Float = 0f,
    val selfY0: Float = 0f,
    val selfY1: Float = 0f,
    val selfYaw: Float = 0f,
    val poiXZ: FloatArray = FloatArray(0),
    val poiColors: IntArray = IntArray(0),
) : class_11256 {
    override fun comp_4122(): Int = x0
    override fun comp_4123(): Int = y0
    override fun comp_4124(): Int = x1
    override fun comp_4125(): Int = y1
    /**
     * Fixed scale of 1, so the rect is drawn at its GUI pixel size.
     */
    override fun comp_4133(): Float = 1f
    override fun comp_4128(): class_8030 = scissor
    /**
     * Clips the minimap rect against the scissor; when the two do not overlap the call yields null
     * and the full scissor is used instead.
     */
    override fun comp_4274(): class_8030 = class_11256.method_71535(x0, y0, x1, y1, scissor) ?: scissor
}
