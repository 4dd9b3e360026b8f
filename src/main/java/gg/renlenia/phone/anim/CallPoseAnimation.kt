/*
 * Provides a fixed player pose that raises and bends the right arm and tilts the head. It is
 * active only while PhonePoseState reports pose 1 for the player given to the constructor.
 */
package gg.renlenia.phone.anim

import com.zigythebird.playeranimcore.animation.layered.PlayerAnimationFrame
import gg.renlenia.phone.ui.PhonePoseState
import java.util.UUID

/**
 * Default-Pose wenn poseOf(uuid) == 1 (Call).
 */
class CallPoseAnimation(private val uuid: UUID) : PlayerAnimationFrame() {

    /**
     * These values are set once at construction and nothing here changes them, so the pose stays
     * static for as long as it is active.
     */
    init {
        rightArm.rotX = -1.85f
        rightArm.rotY = 0.10f
        rightArm.rotZ = -0.30f
        // Ellbogen angewinkelt, Hand zum Ohr
        rightArm.bend = 1.9f
        head.rotZ = -0.12f
    }

    override fun isActive(): Boolean {
        return PhonePoseState.poseOf(uuid) == 1
    }
}
