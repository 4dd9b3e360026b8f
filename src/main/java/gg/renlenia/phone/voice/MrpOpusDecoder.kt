package gg.renlenia.phone.voice

import io.github.jaredmdobson.concentus.OpusDecoder

/**
 * Decodes MRP Opus voice packets to 48 kHz mono PCM using pure-Java Concentus.
 *
 * A null opus buffer triggers PLC (packet-loss concealment), which fills
 * missing voice frames.
 */
class MrpOpusDecoder {
    /**
     * If construction fails, the decoder stays null and every decode returns null.
     */
    private val dec: OpusDecoder? = runCatching { OpusDecoder(48000, 1) }.getOrNull()
    private val buf = ShortArray(960)

    /** Decode one packet (null = PLC). Returns a fresh PCM frame, or null if decoding fails/unavailable. */
    fun decode(opus: ByteArray?): ShortArray? {
        val d = dec ?: return null
        return runCatching {
            if (opus == null) {
                // A null packet with length 0 asks the decoder to synthesize one 960-sample
                // concealment frame.
                d.decode(null, 0, 0, buf, 0, 960, false)
            } else {
                d.decode(opus, 0, opus.size, buf, 0, 960, false)
            }
            // The result is copied because buf is reused across calls, and callers may keep the
            // returned frame.
            buf.copyOf(960)
        }.getOrNull()
    }
}
