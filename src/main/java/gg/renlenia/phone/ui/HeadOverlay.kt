package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.minecraft.class_239
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_3959

/**
 * Draws the messages in [PhoneData.bubbles] as speech bubbles above the players'
 * heads: the head is projected to screen coordinates and a small rounded label is
 * drawn, with a simple line-of-sight check so bubbles don't show through walls.
 */
object HeadOverlay {

    /** Projects a world point to screen coordinates plus its distance; null when it can't be projected. */
    fun project(mc: class_310, wx: Double, wy: Double, wz: Double): DoubleArray? =
        CameraProjection.project(mc, wx, wy, wz)

    /** True when nothing solid blocks the ray from the camera to the target. */
    fun visible(mc: class_310, target: class_243): Boolean {
        // With no camera or no hit result the bubble is shown rather than hidden.
        val cam = mc.field_1773.method_19418() ?: return true
        val res = runCatching {
            mc.field_1687?.method_17742(
                class_3959(
                    cam.method_19326(), target,
                    class_3959.class_3960.field_23142, class_3959.class_242.field_1348, mc.field_1724
                )
            )
        }.getOrNull() ?: return true
        // Only a miss counts as visible; any block hit hides the bubble.
        return res.method_17783() == class_239.class_240.field_1333
    }

    fun render(ctx: class_332) {
        if (!PhoneData.enabled) return
        renderBubbles(ctx)
    }

    private fun renderBubbles(ctx: class_332) {
        val bubbles = PhoneData.bubbles
        if (bubbles.isEmpty()) return
        val now = System.currentTimeMillis()
        val mc = class_310.method_1551()
        val self = mc.field_1724 ?: return
        val world = mc.field_1687 ?: return
        val tr = mc.field_1772

        for (p in world.method_18456()) {
            val id = p.method_5667().toString()
            val entry = bubbles[id] ?: continue
            // Expired bubbles are removed here while drawing, so they are only cleaned up for
            // players currently in the world list.
            if (now >= entry.second) { bubbles.remove(id); continue }
            if (p.method_5667() == self.method_5667() && mc.field_1690.method_31044().method_31034()) continue // hide own bubble in first person

            // The bubble is placed 0.75 blocks above eye height, but sight is tested to the eyes,
            // so a ledge just above a head doesn't hide it.
            val headY = p.method_23318() + p.method_5751() + 0.75
            val target = class_243(p.method_23317(), p.method_23318() + p.method_5751(), p.method_23321()) // line-of-sight to eye height
            if (!visible(mc, target)) continue
            val pt = project(mc, p.method_23317(), headY, p.method_23321()) ?: continue

            val dist = pt[2]
            // Bubbles farther than 24 blocks from the camera are skipped.
            if (dist > 24.0) continue
            drawBubble(ctx, tr, pt[0].toInt(), pt[1].toInt(), entry.first, dist)
        }
    }

    private fun drawBubble(ctx: class_332, tr: class_327, cx: Int, cy: Int, text: String, dist: Double) {
        // Shrinks with distance: 6 blocks gives 1.0, 20 gives 0.65, and anything beyond 22 stays
        // at 0.6.
        val scale = (1.15 - dist / 40.0).coerceIn(0.6, 1.0).toFloat()
        val maxW = 130
        val lines = wrap(tr, text, maxW)
        val lineH = 10
        val widest = lines.maxOf { tr.method_1727(it) }
        val boxW = widest + 10
        val boxH = lines.size * lineH + 6

        ctx.method_51448().pushMatrix()
        ctx.method_51448().scale(scale, scale)
        // Screen coordinates are divided by the scale so the bubble stays anchored after the
        // matrix is scaled.
        val sx = (cx / scale).toInt()
        val sy = (cy / scale).toInt()
        val x0 = sx - boxW / 2
        // The box ends at the projected point, so it grows upward from the head.
        val y0 = sy - boxH

        // bubble background + tail
        fillRound(ctx, x0, y0, x0 + boxW, y0 + boxH, 0xE6101418.toInt())
        fillRound(ctx, x0 + 1, y0 + 1, x0 + boxW - 1, y0 + boxH - 1, 0xF01A2130.toInt())
        ctx.method_25294(sx - 2, y0 + boxH, sx + 2, y0 + boxH + 2, 0xF01A2130.toInt())
        ctx.method_25294(sx - 1, y0 + boxH + 2, sx + 1, y0 + boxH + 3, 0xF01A2130.toInt())

        var ty = y0 + 4
        for (line in lines) {
            ctx.method_51433(tr, line, x0 + 5, ty, 0xFFEAF0F6.toInt(), false)
            ty += lineH
        }
        ctx.method_51448().popMatrix()
    }

    private fun wrap(tr: class_327, text: String, maxW: Int): List<String> {
        val words = text.split(" ")
        val out = ArrayList<String>()
        var cur = StringBuilder()
        for (w in words) {
            val trial = if (cur.isEmpty()) w else "$cur $w"
            // A single word wider than maxW is kept on its own line rather than split.
            if (tr.method_1727(trial) > maxW && cur.isNotEmpty()) {
                out.add(cur.toString()); cur = StringBuilder(w)
            } else cur = StringBuilder(trial)
            // Stops after 4 full lines, so at most 5 lines are shown and the rest of the text is
            // dropped.
            if (out.size >= 4) break
        }
        if (cur.isNotEmpty() && out.size < 5) out.add(cur.toString())
        // Empty input still yields one line, so maxOf in drawBubble never sees an empty list.
        return if (out.isEmpty()) listOf(text) else out
    }

    private fun fillRound(ctx: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int) {
        // two overlapping rects leave the corner pixels out
        ctx.method_25294(x0 + 1, y0, x1 - 1, y1, c)
        ctx.method_25294(x0, y0 + 1, x1, y1 - 1, c)
    }
}
