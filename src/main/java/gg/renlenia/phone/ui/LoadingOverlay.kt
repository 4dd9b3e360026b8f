package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.class_310
import net.minecraft.class_332

/**
 * Loading overlay: drawn over the game's own splash while resources load, and on the HUD from
 * joining a server until the server confirms the phone session (or [MAX_MS] pass), then faded out.
 */
object LoadingOverlay {

    private const val MAX_MS = 15_000L
    private const val FADE_MS = 400L
    private val cBg = 0xFF0B0F16.toInt()
    private val cInk = 0xFFF3F7FC.toInt()
    private val cyan = 0xFF4FC3FF.toInt()

    // 0 = no join pending.
    @Volatile private var joinedAt = 0L
    @Volatile private var readyAt = 0L

    fun install() {
        ClientPlayConnectionEvents.JOIN.register { _, _, _ -> joinedAt = System.currentTimeMillis(); readyAt = 0L }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> joinedAt = 0L }
    }

    fun renderHudPhase(g: class_332, mc: class_310) {
        if (joinedAt == 0L) return
        val now = System.currentTimeMillis()
        if (PhoneData.connected && readyAt == 0L) readyAt = now
        val end = if (readyAt != 0L) readyAt else joinedAt + MAX_MS
        val alpha = if (now < end) 1f else 1f - (now - end) / FADE_MS.toFloat()
        if (alpha <= 0f) { joinedAt = 0L; return }
        draw(g, "Verbinde mit der Stadt …", alpha, now - joinedAt)
    }

    fun renderOverMojang(g: class_332) = draw(g, "Lädt …", 1f, System.currentTimeMillis())

    private fun draw(g: class_332, text: String, alpha: Float, ms: Long) {
        val w = g.method_51421(); val h = g.method_51443()
        val a = (alpha * 255).toInt().coerceIn(0, 255) shl 24
        g.method_25294(0, 0, w, h, a or (cBg and 0xFFFFFF))
        val font = class_310.method_1551().field_1772
        g.method_25300(font, text, w / 2, h / 2 - 10, a or (cInk and 0xFFFFFF))
        // Three dots, the lit one moving every 300 ms.
        val lit = ((ms / 300) % 3).toInt()
        for (i in 0 until 3) {
            val x = w / 2 - 10 + i * 8
            g.method_25294(x, h / 2 + 6, x + 4, h / 2 + 10, a or ((if (i == lit) cyan else cInk) and 0xFFFFFF))
        }
    }
}
