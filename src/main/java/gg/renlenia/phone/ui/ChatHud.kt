package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_310
import net.minecraft.class_332

/**
 * HUD overlays: the recent chat log and an unread-SMS banner, plus the message sound
 * when new unread messages arrive.
 */
object ChatHud {
    private var reg = false

    // unread tracking for the SMS sound: we beep when the total unread count rises
    private var lastUnread = -1

    fun init() {
        // Guards against double registration, which would draw and beep twice.
        if (reg) return
        reg = true
        // Render and tick failures are swallowed so one bad frame cannot break other HUD
        // callbacks.
        HudRenderCallback.EVENT.register { g, _ -> runCatching { render(g) } }
        ClientTickEvents.END_CLIENT_TICK.register {
            runCatching { tickUnread() }
        }
    }

    /**
     * Play the message beep whenever the total unread count increased (a new message arrived).
     */
    private fun tickUnread() {
        // -1 marks "no baseline"; after re-enabling, the first tick only records the count without
        // beeping.
        if (!PhoneData.enabled) { lastUnread = -1; return }
        val unread = PhoneData.threads.sumOf { it.unread }
        // Beeps only on a rise from a known baseline; a drop, e.g. after reading, stays silent.
        if (lastUnread in 0..<unread) Sfx.msgReceived()
        lastUnread = unread
    }

    private fun render(g: class_332) {
        if (PhoneData.cinematic) return        // cinematic mode: draw nothing
        val mc = class_310.method_1551()
        if (!PhoneData.enabled) return          // feature off -> never touch the HUD
        // Respects the hide-GUI toggle.
        if (mc.field_1690.field_1842) return
        // only over the world, without any open screen
        if (mc.field_1755 != null) return
        val sw = mc.method_22683().method_4486()
        val sh = mc.method_22683().method_4502()

        // recent chat log
        ChatRender.drawLog(g, sw, sh - 38, 10, 10000L)
        // The banner uses the same sh - 38 anchor as the log, sitting 16 px above it.
        drawSmsNotification(g, mc, sw, sh)
    }

    /**
     * Unread-message banner showing "N neue Nachricht(en)" plus the first unread sender.
     * Draws nothing when there is no unread message.
     */
    private fun drawSmsNotification(g: class_332, mc: class_310, sw: Int, sh: Int) {
        val unread = PhoneData.threads.sumOf { it.unread }
        if (unread <= 0) return
        // Sender shown is the first thread with unread messages in list order, not necessarily the
        // newest.
        val who = PhoneData.threads.firstOrNull { it.unread > 0 }?.who ?: ""
        val font = mc.field_1772
        val plural = if (unread > 1) "en" else ""
        val line = if (who.isNotBlank()) "$unread neue Nachricht$plural · $who" else "$unread neue Nachricht$plural"
        val tw = font.method_1727(line)

        // right-aligned panel just above the chat log line
        val pad = 6
        val right = sw - pad
        // 20 px reserves the accent and icon before the text at x0 + 22, plus 6 px right padding.
        val boxW = 20 + tw + 6
        val x0 = right - boxW
        val y0 = sh - 38 - 16
        // dark translucent panel with a green accent stripe
        g.method_25294(x0, y0, right, y0 + 13, 0xC0121A26.toInt())
        g.method_25294(x0, y0, x0 + 2, y0 + 13, 0xFF39D98A.toInt())     // green left accent
        // SMS icon
        val ix = x0 + 6
        val iy = y0 + 3
        g.method_25294(ix, iy, ix + 12, iy + 8, 0xFF9FE3FF.toInt())     // bubble
        g.method_25294(ix + 1, iy + 1, ix + 11, iy + 7, 0xFF16283A.toInt())
        // Two light halves over the dark inner box leave a 1 px dark divider column and bottom
        // row, forming the bubble lines.
        g.method_25294(ix + 1, iy + 1, ix + 6, iy + 5, 0xFF9FE3FF.toInt())
        g.method_25294(ix + 6, iy + 1, ix + 11, iy + 5, 0xFF9FE3FF.toInt())
        g.method_51433(font, line, x0 + 22, y0 + 3, 0xFFFFFFFF.toInt(), false)
    }
}
