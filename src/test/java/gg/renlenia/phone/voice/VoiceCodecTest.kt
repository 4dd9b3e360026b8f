/*
 * Checks the voice signal path offline on 960-sample frames at 48 kHz: an Opus round trip of a
 * generated tone, the volume gain, and the noise suppressor. Pitch is measured by counting sign
 * changes, two per cycle, and level by RMS.
 */
package gg.renlenia.phone.voice

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoiceCodecTest {
    /**
     * Using frame * 960 + it as the sample index carries the phase across frames, so consecutive
     * frames join into one continuous sine.
     */
    private fun tone(hz: Double, amp: Double, frame: Int) = ShortArray(960) { (amp * sin(2 * PI * hz * (frame * 960 + it) / 48000)).toInt().toShort() }
    private fun rms(s: ShortArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size)

    @Test
    fun `a tone keeps its pitch and level through the Opus encoder and decoder`() {
        val enc = MrpOpusEncoder(); val dec = MrpOpusDecoder()
        // The first 4800 samples, 0.1 s, are dropped so the codec's start-up does not enter the
        // measurement.
        val out = (0 until 50).flatMap { dec.decode(enc.encode(tone(440.0, 8000.0, it)))!!.toList() }.drop(4800)
        val crossings = (1 until out.size).count { (out[it] >= 0) != (out[it - 1] >= 0) }
        assertEquals(440.0, crossings / 2.0 / (out.size / 48000.0), 5.0)
        // A sine of amplitude 8000 has an RMS of 8000/√2 ≈ 5657.
        assertEquals(8000 / sqrt(2.0), rms(out.toShortArray()), 800.0)
    }

    @Test
    fun `the gain scales samples and clamps them to 16 bits`() {
        val pcm = shortArrayOf(1000, -20000, 30000, 0)
        VolumeManager().adjustVolume(pcm, 2.0)
        // 1000 doubles to 2000, while -40000 and 60000 are clamped to the 16-bit limits.
        assertArrayEquals(shortArrayOf(2000, -32768, 32767, 0), pcm)
    }

    @Test
    fun `noise near the floor is turned down and speech above it passes`() {
        val ns = NoiseSuppressor()
        val rnd = java.util.Random(1)
        var noise = ShortArray(0)
        // Fifty frames of Gaussian noise let the suppressor settle, and only the last processed
        // frame is measured.
        repeat(50) { noise = ShortArray(960) { (rnd.nextGaussian() * 150).toInt().toShort() }.also { ns.process(it) } }
        assertTrue(rms(noise) < 150 * 0.3, "noise turned down: ${rms(noise)}")
        val speech = List(3) { tone(300.0, 6000.0, it) }
        speech.forEach { ns.process(it) }
        assertEquals(rms(tone(300.0, 6000.0, 2)), rms(speech[2]), 60.0)
    }
}
