package gg.renlenia.phone.weapon

import net.minecraft.class_310
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Procedural camera kick layered on top of whatever the player is looking at: on every shot the view
 * jumps up and then settles back toward where it was. It's a pitch/yaw *delta* integrated frame by frame
 * (the camera moves by an offset, it isn't driven while held), so it stacks cleanly with mouse look
 * instead of fighting it.
 */
object WeaponRecoil {
    /**
     * startMs is wall-clock milliseconds, and tick() measures each kick's age against it.
     */
    private class Kick(val pitch: Float, val yaw: Float, val startMs: Long)

    /**
     * Copy-on-write, so tick() iterates a snapshot and a shoot() landing mid-loop can't throw
     * ConcurrentModificationException; the new kick is picked up next tick.
     */
    private val kicks = CopyOnWriteArrayList<Kick>()
    // Delta currently applied to the camera, so each tick we move it only by the *change* this curve
    // produced — keeps the total offset accurate and lets it unwind smoothly as the kick decays.
    private var appliedPitch = 0f
    private var appliedYaw = 0f

    // Pitch curve (seconds → fraction of the kick): snap to peak, hold briefly, then settle home.
    private val PITCH_T = floatArrayOf(0f, 0.08f, 0.26f, 0.30f, 0.35f)
    private val PITCH_V = floatArrayOf(1f, 0.9f, 0.1f, 0.05f, 0f)
    // Yaw barely deviates: one brief flick that returns.
    private val YAW_T = floatArrayOf(0f, 0.20f)
    private val YAW_V = floatArrayOf(1f, 0f)
    private const val MAX_KICKS = 8

    /** One shot's kick. [pitchDeg] is the climb (positive pushes the view up), [yawDeg] the side flick. */
    fun shoot(pitchDeg: Float, yawDeg: Float) {
        if (pitchDeg == 0f && yawDeg == 0f) return
        // At MAX_KICKS the oldest kick is dropped before adding. runCatching swallows the
        // out-of-bounds throw if the list was emptied after the size check.
        if (kicks.size >= MAX_KICKS) runCatching { kicks.removeAt(0) }
        kicks.add(Kick(pitchDeg, yawDeg, System.currentTimeMillis()))
    }

    /** Drop all pending kicks; any offset still applied unwinds on the following ticks. */
    fun reset() {
        kicks.clear()
    }

    /** Apply this tick's change in the camera offset. */
    fun tick() {
        if (kicks.isEmpty() && appliedPitch == 0f && appliedYaw == 0f) return
        val now = System.currentTimeMillis()
        var wantPitch = 0f
        var wantYaw = 0f
        val done = ArrayList<Kick>(2)
        for (k in kicks) {
            val t = (now - k.startMs) / 1000f
            // A kick ends only once both curves are over, which is 0.35 s with these tables. Both
            // curves end at 0.
            if (t >= PITCH_T.last() && t >= YAW_T.last()) {
                done.add(k)
                continue
            }
            // A 2° kick at t = 0.17 s sits halfway between 0.08 (0.9) and 0.26 (0.1), so it
            // contributes 0.5 × 2 = 1°.
            wantPitch += k.pitch * curve(PITCH_T, PITCH_V, t)
            wantYaw += k.yaw * curve(YAW_T, YAW_V, t)
        }
        if (done.isNotEmpty()) kicks.removeAll(done)
        // Only the change since the last tick is applied. After reset() the whole applied offset
        // is taken back in a single step.
        val dPitch = wantPitch - appliedPitch
        val dYaw = wantYaw - appliedYaw
        appliedPitch = wantPitch
        appliedYaw = wantYaw
        applyDelta(dPitch, dYaw)
    }

    private fun applyDelta(dPitch: Float, dYaw: Float) {
        if (dPitch == 0f && dYaw == 0f) return
        val p = class_310.method_1551().field_1724 ?: return
        // Clamp to the vanilla pitch range so overlapping kicks can't flip the view upside down.
        p.method_36457((p.method_36455() - dPitch).coerceIn(-90f, 90f))
        p.method_36456(p.method_36454() + dYaw)
    }

    /**
     * Piecewise-linear lookup: times must be ascending and the same length as values. A t outside
     * the table clamps to the end values.
     */
    private fun curve(times: FloatArray, values: FloatArray, t: Float): Float {
        if (t <= times.first()) return values.first()
        if (t >= times.last()) return values.last()
        for (i in 1 until times.size) {
            if (t <= times[i]) {
                val span = times[i] - times[i - 1]
                val a = if (span <= 0f) 0f else (t - times[i - 1]) / span
                return values[i - 1] + (values[i] - values[i - 1]) * a
            }
        }
        return values.last()
    }
}
