package gg.renlenia.phone.voice

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * Encodes 48 kHz mono PCM to MRP Opus voice packets using pure-Java Concentus; the counterpart of
 * [MrpOpusDecoder].
 */
class MrpOpusEncoder {
    /**
     * If construction fails, the encoder stays null and every encode returns null.
     */
    private val enc: OpusEncoder? = runCatching { OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP) }.getOrNull()
    // 1275 bytes is the largest packet one Opus frame can take.
    private val buf = ByteArray(1275)

    /** Encode one 960-sample (20 ms) frame. Returns a fresh packet, or null if encoding fails/unavailable. */
    fun encode(pcm: ShortArray): ByteArray? {
        val e = enc ?: return null
        return runCatching {
            // Any exception the encoder throws becomes null; n is the number of bytes it wrote
            // into buf, so the copy holds exactly one packet.
            val n = e.encode(pcm, 0, 960, buf, 0, buf.size)
            // Copied because buf is reused across calls.
            buf.copyOf(n)
        }.getOrNull()
    }
}
