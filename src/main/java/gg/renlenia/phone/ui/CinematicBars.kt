/*
 * Draws black letterbox bars at the top and bottom that ease in over 520 ms and out over 420 ms
 * when PhoneData.cinematic flips. render is called per frame and detects the flip itself, timing
 * the animation from that moment.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData

import net.minecraft.class_310
import net.minecraft.class_332

object CinematicBars {
    private const val OUT_MS = 420f
    // Each bar covers this fraction of the screen height when fully shown.
    private const val HEIGHT_FRACTION = 0.115f
    private const val IN_MS = 520f

    @Volatile private var lastState: Boolean = false
    @Volatile private var changedAt: Long = 0L

    fun render(g: class_332, mc: class_310) {
        val on = PhoneData.cinematic
        val now = System.currentTimeMillis()
        if (on != lastState) { lastState = on; changedAt = now }
        val since = (now - changedAt).toFloat()
        // Cubic ease-out: halfway through IN_MS, t=0.5 gives p=1-0.125=0.875.
        val p = if (on) ease((since / IN_MS).coerceIn(0f, 1f))
                else 1f - ease((since / OUT_MS).coerceIn(0f, 1f))
        if (p <= 0f) return
        if (mc.field_1690.field_1842) return
        val w = mc.method_22683().method_4486()
        val h = mc.method_22683().method_4502()
        // Keeps bars at least 1px while p is above zero; h=480 at p=1 gives 55px.
        val bar = ((h * HEIGHT_FRACTION) * p).toInt().coerceAtLeast(1)
        val black = 0xFF000000.toInt()
        g.method_25294(0, 0, w, bar, black)
        g.method_25294(0, h - bar, w, h, black)
        // Edge softness: a faint gradient under the inner edge of each bar.
        g.method_25296(0, bar, w, bar + 3, 0x66000000, 0x00000000)
        g.method_25296(0, h - bar - 3, w, h - bar, 0x00000000, 0x66000000)
    }

    private fun ease(t: Float): Float {
        val x = 1f - t
        return 1f - x * x * x
    }
}
