package gg.renlenia.phone.voice

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Noise-floor expander for the mic: tracks the background level and turns down frames that stay
 * near it, leaving speech above it untouched.
 */
class NoiseSuppressor {
    /** Tracked background level (frame RMS in sample units). */
    private var floor = FLOOR_MAX
    /** Gain of the previous frame; each frame ramps from it so the gate never clicks. */
    private var lastGain = 1.0

    /** Processes one frame in place. */
    fun process(pcm: ShortArray) {
        var sumSq = 0.0
        for (s in pcm) sumSq += s.toDouble() * s
        val rms = sqrt(sumSq / pcm.size)
        // The floor drops to any quieter frame at once and creeps up 2% per frame otherwise; the
        // cap keeps a steady loud sound from ever counting as noise.
        floor = if (rms < floor) rms else min(floor * 1.02 + 1.0, FLOOR_MAX)
        val open = floor * OPEN_RATIO
        // Below the open level the gain falls with the square of the ratio, down to MIN_GAIN.
        val target = if (rms >= open) 1.0 else max(MIN_GAIN, (rms / open) * (rms / open))
        // The gain moves in equal steps from lastGain and reaches exactly target on the last
        // sample.
        val step = (target - lastGain) / pcm.size
        var g = lastGain
        // g always lies between two gains of at most 1, so a scaled sample never leaves the 16-bit
        // range and needs no clamp.
        for (i in pcm.indices) { g += step; pcm[i] = (pcm[i] * g).toInt().toShort() }
        lastGain = target
    }

    companion object {
        /** Highest floor, about -35 dBFS. */
        private const val FLOOR_MAX = 600.0
        /** Frames this many times above the floor pass unchanged (about 10 dB). */
        private const val OPEN_RATIO = 3.0
        /** Strongest attenuation, -20 dB. */
        private const val MIN_GAIN = 0.1
    }
}
