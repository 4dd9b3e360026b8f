/*
 * Registers one HUD callback that draws a small mic or speaker icon at the bottom center to show
 * voice state. render gives up early in cinematic mode, when phone or voice is disabled, when a
 * client option flag is set, under any screen that is not one of the mod's own, or when voice is
 * not connected. Deafened shows a speaker and otherwise a mic. The icon is red when muted or
 * deafened, green while speaking and slate when idle, with a diagonal slash when muted or
 * deafened. Each shape is drawn twice: first in a dark shade offset by one pixel, then in colour,
 * to give a shadow edge.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.voice.VoiceConfig
import gg.renlenia.phone.voice.VoiceManager
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437

object VoiceHud {
    /**
     * Guards against a second registration, which would draw the icon twice.
     */
    private var registered = false
    fun register() {
        if (registered) return; registered = true
        // Exceptions from render are swallowed so a HUD failure never escapes the render event.
        HudRenderCallback.EVENT.register(HudRenderCallback { g, _ ->
            try { render(g) } catch (_:Throwable) { }; Unit
        })
    }
    private fun isModScreen(s:class_437) = s is PhoneScreen || s is CameraScreen || s is TabletScreen ||
        s is MapScreen || s is EscapeScreen || s is InteractMenuScreen
    private fun render(g:class_332) {
        if (PhoneData.cinematic) return                 // quiet while filming
        if (!PhoneData.enabled || !VoiceConfig.enabled) return
        val mc = class_310.method_1551()
        val s = mc.field_1755
        if (mc.field_1690.field_1842) return
        // Show over the world and our screens only; hidden inside any other screen.
        if (s != null && !isModScreen(s)) return
        if (!VoiceManager.isConnected()) return
        // Muted counts only when not deafened, so deafened always picks the speaker icon.
        val deaf = VoiceConfig.deafened; val muted = VoiceConfig.selfMuted && !deaf
        val speaking = VoiceManager.isSpeaking()
        val sh = mc.method_22683().method_4502(); val sw = mc.method_22683().method_4486()
        // Solid ICON ONLY (no box), bottom-center. Only mic/headphones, in
        // neutral slate at idle: green when you talk, RED (with a contrast edge)
        // when muted/deafened.
        val x = (sw - 20) / 2; val y = sh - 46
        val red = 0xFFFF5A5A.toInt(); val slate = 0xFF8A93A2.toInt(); val green = 0xFF34C759.toInt()
        val col = if (deaf || muted) red else if (speaking) green else slate
        val shade = 0x99000000.toInt()                             // subtle dark backing
        if (deaf) { speakerIcon(g, x+6, y+6, shade); speakerIcon(g, x+5, y+5, col) }
        else     { micIcon(g, x+7, y+5, shade);  micIcon(g, x+6, y+4, col) }
        if (deaf || muted) {                   // red slash with a dark edge
            // Each slash is 13 one-pixel squares stepping down-right. The red one runs from
            // (x+4,y+3) to (x+16,y+15).
            for (t in 0 until 13) g.method_25294(x+5+t, y+4+t, x+6+t, y+5+t, shade)
            for (t in 0 until 13) g.method_25294(x+4+t, y+3+t, x+5+t, y+4+t, red)
        }
    }
    private fun speakerIcon(g:class_332, x:Int, y:Int, c:Int) {   // speaker + sound waves
        g.method_25294(x+1, y+4, x+4, y+9, c)
        // There are four bars, each taller than the last. i=0 spans y+5..y+8 and i=3 spans
        // y+2..y+11, so the cone widens to the right.
        for (i in 0..3) g.method_25294(x+4+i, y+2+(3-i), x+5+i, y+11-(3-i), c)
        g.method_25294(x+9, y+3, x+10, y+10, c)
        g.method_25294(x+11, y+1, x+12, y+12, c)
    }
    private fun micIcon(g:class_332, x:Int, y:Int, c:Int) {   // microphone
        // The mic is built from rectangles: a capsule, two side arms, the bottom of the cup, a
        // stem and a base.
        g.method_25294(x+3, y, x+6, y+7, c)
        g.method_25294(x+1, y+5, x+2, y+8, c); g.method_25294(x+7, y+5, x+8, y+8, c)
        g.method_25294(x+2, y+8, x+7, y+9, c)
        g.method_25294(x+4, y+9, x+5, y+12, c)
        g.method_25294(x+2, y+12, x+7, y+13, c)
    }
}
