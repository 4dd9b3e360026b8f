/*
 * Turns a crosshair config into a shareable code: CL1 followed by unpadded base64url of its ten
 * fields as comma-separated ASCII.
 */
package gg.renlenia.phone.ui

import java.util.Base64

/**
 * Shareable short crosshair codes. Format: "CL1" + base64url of the CSV
 * style,length,thickness,gap,dot,outline,r,g,b,opacity.
 */
object CrosshairCodec {
    private const val PREFIX = "CL1"
    fun encode(c: CrosshairConfig): String {
        val s = listOf(c.style, c.length, c.thickness, c.gap, c.dot,
            if (c.outline) 1 else 0, c.r, c.g, c.b, c.opacity).joinToString(",")
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray(Charsets.US_ASCII))
    }
    fun decode(code: String?): CrosshairConfig? {
        val k = code?.trim().orEmpty()
        if (!k.startsWith(PREFIX)) return null
        return runCatching {
            // Skips the three-character prefix.
            val raw = String(Base64.getUrlDecoder().decode(k.substring(3)), Charsets.US_ASCII)
            val f = raw.split(",").map { it.trim().toInt() }
            // Fewer than ten fields returns null; bad base64 or non-numeric fields throw and also
            // yield null.
            if (f.size < 10) return null
            // Decoded values pass through clampAll before use.
            CrosshairConfig(f[0], f[1], f[2], f[3], f[4], f[5] != 0, f[6], f[7], f[8], f[9]).also { it.clampAll() }
        }.getOrNull()
    }
}
