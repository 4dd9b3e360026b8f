package gg.renlenia.phone.voice

/**
 * Applies the mic gain to captured PCM.
 */
class VolumeManager {
    /** Scales every sample of [pcm] by [gain] in place, clamped to the 16-bit range. */
    fun adjustVolume(pcm: ShortArray, gain: Double) {
        // Clamping before toShort keeps loud samples from wrapping around to the opposite sign.
        for (i in pcm.indices) pcm[i] = (pcm[i] * gain).coerceIn(-32768.0, 32767.0).toInt().toShort()
    }
}
