package gg.renlenia.phone.ui

import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_5481

/** Shared rendering of [ChatStore] lines with wrapping + link hit-testing. */
object ChatRender {
    private const val LINE_H = 9
    const val BOX_W = 300

    private data class Hit(val left: Int, val top: Int, val right: Int, val bottom: Int,
        val textLeft: Int, val seq: class_5481)
    private val hits = ArrayList<Hit>()

    /** The click Style under the mouse from the last full-opacity draw, or null. */
    fun styleAt(mx: Int, my: Int): class_2583? {
        val font = class_310.method_1551().field_1772
        for (h in hits) {
            if (mx in h.left..h.right && my in h.top until h.bottom) {
                val x = mx - h.textLeft
                // A click in the 4 px padding left of the text matches no style.
                if (x < 0) return null
                return font.method_27527().method_30876(h.seq, x)
            }
        }
        return null
    }

    /**
     * Draw wrapped lines bottom-anchored at [bottomY]. If [visibleMs] > 0 only lines newer
     * than that are drawn, fading out over their last 800 ms (ticker); 0 draws everything
     * at full opacity and re-records link hits.
     */
    fun drawLog(g: class_332, sw: Int, bottomY: Int, maxLines: Int, visibleMs: Long) {
        val mc = class_310.method_1551()
        val font = mc.field_1772
        val now = System.currentTimeMillis()
        val right = sw - 6
        val boxW = minOf(BOX_W, sw - 12)
        val left = right - boxW

        val wrapped = ArrayList<Pair<class_5481, Long>>()
        for (m in ChatStore.all()) {
            if (visibleMs > 0 && now - m.at > visibleMs) continue
            for (seq in font.method_1728(m.text, boxW - 8)) wrapped.add(seq to m.at)
        }
        // Link hits are only rebuilt on a full-opacity draw, so a fading ticker draw never
        // replaces the click targets recorded by the full view.
        val full = visibleMs <= 0
        if (full) hits.clear()
        if (wrapped.isEmpty()) return
        // Only the newest maxLines wrapped rows are kept, and a message may lose its leading rows.
        val shown = if (wrapped.size > maxLines) wrapped.subList(wrapped.size - maxLines, wrapped.size) else wrapped
        var y = bottomY - shown.size * LINE_H
        for ((seq, at) in shown) {
            val alpha = if (visibleMs > 0) {
                val age = now - at
                // Fade covers the last 800 ms of the window. Example: visibleMs=5000, age=4600
                // gives 255*(1-400/800)=127.
                if (age > visibleMs - 800)
                    (255 * (1f - (age - (visibleMs - 800)) / 800f)).toInt().coerceIn(0, 255)
                else 255
            } else {
                255
            }
            // Lines that have faded to near zero are skipped but still advance y, so the remaining
            // lines keep their bottom-anchored slots.
            if (alpha <= 6) { y += LINE_H; continue }
            // The background is 55% of text alpha, capped at 160, so a full-opacity line gets a
            // backdrop of 140.
            val bgA = (alpha * 0.55f).toInt().coerceIn(0, 160)
            g.method_25294(left, y - 1, right, y + LINE_H - 1, bgA shl 24)
            g.method_51430(font, seq, left + 4, y, (alpha shl 24) or 0xFFFFFF, false)
            if (full) hits.add(Hit(left, y - 1, right, y + LINE_H - 1, left + 4, seq))
            y += LINE_H
        }
    }
}
