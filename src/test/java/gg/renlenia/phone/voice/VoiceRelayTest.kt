/*
 * Runs push-to-talk end to end in the test host and checks the result by reading the speaker file
 * named by the sounddevice.speaker property, plus the HUD's fill colours. The file is read as
 * 16-bit little-endian samples, 4 bytes per frame with the left sample first. Only what was
 * written after a recorded file size is inspected, so each phase is measured on its own.
 */
package gg.renlenia.phone.voice

import gg.renlenia.phone.TestHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoiceRelayTest {

    private val speaker get() = Path.of(System.getProperty("sounddevice.speaker"))
    /**
     * A missing file counts as zero bytes.
     */
    private fun speakerBytes() = if (Files.exists(speaker)) Files.size(speaker) else 0L
    private fun hudHas(color: Int) = TestHost.launcher.frame.ops.any { it.kind == "fill" && it.color == color }

    /** The left channel written since byte [from]. */
    private fun left(from: Long): List<Int> {
        val b = ByteBuffer.wrap(Files.readAllBytes(speaker)).order(ByteOrder.LITTLE_ENDIAN)
        // from/4 gives the first frame, and getShort at each frame's start reads its left sample.
        return ((from / 4).toInt() until b.capacity() / 4).map { b.getShort(it * 4).toInt() }
    }

    /** Its pitch: zero crossings over the span that is not silent. */
    private fun pitch(from: Long): Double {
        val s = left(from)
        // The first and last samples beyond ±1000 bound the signal, so silence before and after
        // does not lower the measured pitch.
        val first = s.indexOfFirst { kotlin.math.abs(it) > 1000 }; val last = s.indexOfLast { kotlin.math.abs(it) > 1000 }
        val crossings = (first + 1..last).count { (s[it] >= 0) != (s[it - 1] >= 0) }
        return crossings / 2.0 / ((last - first) / 48000.0)
    }

    @Test
    fun `push-to-talk sends the microphone through the relay to the other player, mute stops it, the HUD shows talking`() {
        val l = TestHost.session()
        l.voice()
        l.waitMs(1000)
        assertTrue(VoiceManager.isConnected())
        val before = speakerBytes()
        l.keyDown("V")
        l.waitMs(2000)
        assertTrue(hudHas(0xFF34C759.toInt()), "the voice icon is green while talking")
        l.keyUp("V")
        l.waitMs(1500)
        assertTrue(left(before).count { kotlin.math.abs(it) > 1000 } > 48000, "the other player's speaker played at least a second")
        assertEquals(440.0, pitch(before), 10.0)

        l.press("N")
        assertTrue(VoiceConfig.selfMuted)
        l.waitMs(500)
        // The size is taken after the mute has settled, so only audio from the muted push-to-talk
        // is checked.
        val muted = speakerBytes()
        l.keyDown("V")
        l.waitMs(1000)
        l.keyUp("V")
        l.waitMs(600)
        assertTrue(left(muted).all { kotlin.math.abs(it) < 1000 }, "nothing is heard while muted")
        assertTrue(hudHas(0xFFFF5A5A.toInt()), "the icon is red while muted")
        l.press("N")
        assertTrue(!VoiceConfig.selfMuted)

        VoiceConfig.deafenKey = 299 // F10
        l.press("F10")
        assertTrue(VoiceManager.isDeafened)
        l.press("F10")
        assertTrue(!VoiceManager.isDeafened)
    }
}
