/*
 * Draws a full-screen video call overlay: translucent top and bottom bars, a REC label with the
 * peer name, a timer or call status, and a self-drawn hang-up button. While open it forces the
 * perspective field_26666, and closing restores field_26664. The companion flag active is set in
 * init and on every frame and cleared on close and in method_25432, so other code can ask
 * isActive. Render records the hang-up rectangle that the click handler tests, and auto-closes
 * once PhoneData.callState is "none".
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_5498

/**
 * Videoanruf-Vollbild mit REC-Punkt und Zeitcode. Automatisches Beenden,
 * sobald der Anruf weg ist (callState=none).
 */
class VideoCallScreen(private val peerName: String) : class_437(class_2561.method_43470("Videoanruf")) {

    /**
     * Start of a grace period, so a callState still "none" just after opening does not close the
     * screen at once.
     */
    private val openedAt = System.currentTimeMillis()

    // Hangup-Button-Hitbox (Klick legt sofort auf).
    private var hangX0 = 0
    private var hangY0 = 0
    private var hangX1 = 0
    private var hangY1 = 0

    override fun method_25421() = false

    /**
     * Left empty so that nothing is blended over the world behind the bars.
     */
    override fun method_25420(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Bewusst komplett leer: KEINE Welt-/Hintergrund-Überblendung.
    }

    override fun method_25426() {
        active = true
        applyCam()
    }

    /** In Videocall-Ansicht wechseln, solange der Screen offen ist. */
    private fun applyCam() {
        val mc = class_310.method_1551()
        // Set only when it differs, to avoid redundant option writes.
        if (mc.field_1690.method_31044() != class_5498.field_26666) {
            mc.field_1690.method_31043(class_5498.field_26666)
        }
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Re-applied every frame, so the flag and the view come back if something else changed
        // them while the screen is open.
        active = true
        applyCam()
        // Auto-Close, wenn der Anruf weg ist (nicht direkt nach dem Öffnen).
        if (PhoneData.callState == "none" && System.currentTimeMillis() - openedAt > 3500) {
            method_25419(); return
        }
        val sw = field_22789
        val sh = field_22790
        // Durchsichtige Balken oben und unten.
        g.method_25294(0, 0, sw, 22, 0xB0000000.toInt())
        g.method_25294(0, sh - 40, sw, sh, 0xB0000000.toInt())

        val font: class_327 = class_310.method_1551().field_1772
        val timer = when (PhoneData.callState) {
            "active" -> {
                // callSince 125 s ago gives "02:05"; minutes do not wrap into hours, so 3700 s
                // shows "61:40". The clamp hides a negative time when callSince lies in the
                // future.
                val s = ((System.currentTimeMillis() - PhoneData.callSince) / 1000).coerceAtLeast(0)
                "%02d:%02d".format(s / 60, s % 60)
            }
            "dial" -> "Wird angerufen …"
            "ring" -> "Klingelt …"
            else -> "Verbinde …"
        }
        g.method_51433(font, "● REC  Videoanruf · $peerName", 8, 7, 0xFFFF5A5A.toInt(), true)
        // Right-aligned with an 8 px margin.
        g.method_51433(font, timer, sw - font.method_1727(timer) - 8, 7, -1, true)

        // Auflegen-Button — selbst gezeichnet. Klick = sofort auflegen.
        val bw = 160; val bx = sw / 2 - bw / 2; val by = sh - 32
        // Stored on each render for the click test in method_25402.
        hangX0 = bx; hangY0 = by; hangX1 = bx + bw; hangY1 = by + 22
        val hov = mouseX in bx..(bx + bw) && mouseY in by..(by + 22)
        g.method_25294(bx, by, bx + bw, by + 22, if (hov) 0xFFFF5B65.toInt() else 0xFFE0353F.toInt())
        val lbl = "Auflegen"
        g.method_51433(font, lbl, sw / 2 - font.method_1727(lbl) / 2, by + 7, -1, false)

        // Drawn after the custom parts, so any widgets appear on top.
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is checked for hang-up; other buttons fall through to default handling.
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            if (mx in hangX0..hangX1 && my in hangY0..hangY1) {
                // Auflegen; ein Sendefehler hält das Schließen nicht auf.
                runCatching { PhoneNet.send("""{"t":"call.end"}""") }
                // Set locally right away, so the UI treats the call as over even if the send
                // failed.
                PhoneData.callState = "none"
                method_25419()
                return true
            }
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25419() {
        active = false
        // Zurueck in die Spieleransicht beim Auflegen.
        val mc = class_310.method_1551()
        if (mc.field_1690.method_31044() != class_5498.field_26664) {
            mc.field_1690.method_31043(class_5498.field_26664)
        }
        // Clearing the screen returns to normal play.
        mc.method_1507(null)
    }

    companion object {
        /**
         * Volatile makes writes visible to any thread reading isActive.
         */
        @Volatile
        var active = false

        @JvmStatic
        fun isActive() = active
    }

    /**
     * Clears the flag here as well, for when the screen goes away without method_25419.
     */
    override fun method_25432() {
        active = false
    }
}
