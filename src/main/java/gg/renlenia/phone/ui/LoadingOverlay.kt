package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.class_310
import net.minecraft.class_332

/**
 * Loading overlay: drawn over the game's own splash while resources load, and on the HUD from
 * joining a server until the server confirms the phone session (or [MAX_MS] pass).
 */
object LoadingOverlay {

    /**
     * After 15 s the HUD overlay gives up, even if the server never confirms the session.
     */
    private const val MAX_MS = 15_000L
    private val cBg = 0xFF0B0F16.toInt()
    private val cInk = 0xFFF3F7FC.toInt()
    private val cyan = 0xFF4FC3FF.toInt()

    // 0 = no join pending.
    @Volatile private var joinedAt = 0L

    fun install() {
        // A join stamps the start time; a disconnect resets it to 0, so the next join starts a
        // fresh 15 s window.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ -> joinedAt = System.currentTimeMillis() }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> joinedAt = 0L }
    }

    fun renderHudPhase(g: class_332, mc: class_310) {
        if (joinedAt == 0L) return
        val ms = System.currentTimeMillis() - joinedAt
        // Once the session is confirmed or the time is up, joinedAt is cleared and the overlay
        // stays off until the next join.
        if (PhoneData.connected || ms > MAX_MS) { joinedAt = 0L; return }
        draw(g, "Verbinde mit der Stadt …", ms)
    }

    /**
     * Wall-clock milliseconds only drive the moving dot here; they are not a time since anything.
     */
    fun renderOverMojang(g: class_332) = draw(g, "Lädt …", System.currentTimeMillis())

    private fun draw(g: class_332, text: String, ms: Long) {
        val w = g.method_51421(); val h = g.method_51443()
        g.method_25294(0, 0, w, h, cBg)
        g.method_25300(class_310.method_1551().field_1772, text, w / 2, h / 2 - 10, cInk)
        // Three dots, the lit one moving every 300 ms.
        val lit = ((ms / 300) % 3).toInt()
        for (i in 0 until 3) {
            // The dots are 4 px wide on an 8 px pitch from w/2 - 10; for example, w = 320 puts
            // them at x = 150, 158 and 166.
            val x = w / 2 - 10 + i * 8
            g.method_25294(x, h / 2 + 6, x + 4, h / 2 + 10, if (i == lit) cyan else cInk)
        }
    }
}
