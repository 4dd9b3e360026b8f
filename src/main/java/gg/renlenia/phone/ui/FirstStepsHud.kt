/*
 * Draws an onboarding panel at the right edge of the HUD on every frame, using the step list in
 * PhoneData, and hooks into the HUD render callback only once. render returns early in cinematic
 * mode, when the feature is off, when the HUD is hidden or a screen is open, and when the phone or
 * camera window is pinned. The panel height is worked out first from the same per-step heights the
 * drawing loop later advances by, so the two must change together. The icon and text helpers draw
 * everything from filled rectangles and a scaled matrix.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_310
import net.minecraft.class_332

/**
 * "Erste Schritte" – Schritt-für-Schritt-Onboarding für neue Spieler: dunkles Panel,
 * Akzentleiste, Häkchen/Pfeil/Ring je Schritt.
 *
 * Vertikal zentriert am rechten Bildschirmrand. Die Schritte kommen aus
 * PhoneData.firstSteps; der aktive (= erste unerledigte) Schritt ist hervorgehoben.
 */
object FirstStepsHud {
    /**
     * Makes register idempotent; a second callback would draw the panel twice per frame.
     */
    private var registered = false
    private val cAccent = 0xFF3DA9FC.toInt()
    private val cDone   = 0xFF5FF08F.toInt()
    private val cMuted  = 0xFF818B9C.toInt()
    private val cInk    = 0xFFF2F5FA.toInt()

    fun register() {
        if (registered) return
        registered = true
        // Any exception in render is swallowed, so bad PhoneData state only skips that frame's
        // panel.
        HudRenderCallback.EVENT.register(HudRenderCallback { g, _ ->
            runCatching { render(g) } // HUD darf NIE crashen
        })
    }

    private fun render(g: class_332) {
        if (PhoneData.cinematic) return
        if (!PhoneData.enabled || !PhoneData.firstStepsActive) return
        val mc = class_310.method_1551()
        if (mc.field_1690.field_1842 || mc.field_1755 != null) return
        // Bei angepinntem Handy- oder Kamera-Fenster ausblenden.
        if (PhoneScreen.walkPinned || CameraScreen.walkPinned) return
        val steps = PhoneData.firstSteps
        if (steps.isEmpty()) return

        val sw = mc.method_22683().method_4486()
        val sh = mc.method_22683().method_4502()

        // Aktueller Schritt = erster unerledigter.
        val activeIdx = steps.indexOfFirst { !it.done }
        val panelW = 162
        // activeIdx is -1 once every step is done, so no row is highlighted and every row is 14
        // high; only the active row with a description grows to 24 to fit a second line.
        fun stepH(i: Int) = if (i == activeIdx && steps[i].desc.isNotBlank()) 24 else 14
        val bodyH = steps.indices.sumOf { stepH(it) }
        // Header 16, progress bar area 6, rows, bottom padding 10; e.g. three steps with a
        // described active middle one give a body of 14+24+14=52 and a panel height of 84.
        val panelH = 16 + 6 + bodyH + 10
        val x0 = sw - panelW - 8
        var y0 = (sh - panelH) / 2
        // On a short screen the centred top is clamped to 20, so the panel may then run past the
        // bottom edge.
        if (y0 < 20) y0 = 20 // Mindestabstand nach oben
        val x1 = x0 + panelW

        // Weiche Glow-Hülle + 3D-Tiefenschatten.
        roundRect(g, x0 - 5, y0 - 5, x1 + 5, y0 + panelH + 5, 0x223DA9FC, 12)
        roundRect(g, x0, y0, x1, y0 + panelH, 0xE00B1018.toInt(), 10)
        g.method_25296(x0 + 2, y0 + 2, x1 - 2, y0 + 26, 0x14FFFFFF, 0x00000000)

        // Oberkante als dünne Akzentleiste.
        roundRect(g, x0, y0, x1, y0 + 2, cAccent, 1)

        // Header: Akzent-Punkt + Titel + Fortschritt.
        val done = PhoneData.firstStepsDone
        // Flooring total at 1 keeps the fill-width division below from dividing by zero when no
        // total is set.
        val total = PhoneData.firstStepsTotal.coerceAtLeast(1)
        g.method_25294(x0 + 8, y0 + 8, x0 + 11, y0 + 16, cAccent)
        text(g, x0 + 15, y0 + 8, "ERSTE SCHRITTE", cInk, 0.85f)
        text(g, x1 - 8, y0 + 8, "$done/$total", cAccent, 0.85f, right = true)
        // Fortschrittsbalken.
        val bx0 = x0 + 10; val bx1 = x1 - 10
        val byy = y0 + 20
        roundRect(g, bx0, byy, bx1, byy + 4, 0x22FFFFFF, 2)
        // The bar is 162-20=142 pixels wide, so 2 of 5 done gives 142*2/5=56 pixels of fill; done
        // is not clamped to total.
        val fw = (bx1 - bx0) * done / total
        if (fw > 0) roundRect(g, bx0, byy, bx0 + fw, byy + 4, cAccent, 2)

        // Schritte.
        var y = y0 + 30
        // Each row advances y by the same 14 or 24 that stepH used, which keeps the rows inside
        // the precomputed panel height.
        steps.forEachIndexed { i, s ->
            val active = i == activeIdx
            // Done is checked before active, so a finished step is always drawn in the done
            // colour.
            val ic = when { s.done -> cDone; active -> cAccent; else -> cMuted }
            // Ikone links: Haken / Pfeil / leerer Ring.
            when {
                s.done   -> check(g, x0 + 10, y + 1, ic)
                active   -> arrow(g, x0 + 10, y + 1, ic)
                else     -> ring(g, x0 + 11, y + 2, ic)
            }
            text(g, x0 + 22, y, s.title, if (active) cInk else if (s.done) cDone else cMuted, 0.82f)
            if (active && s.desc.isNotBlank()) {
                text(g, x0 + 22, y + 10, s.desc, cMuted, 0.66f)
                y += 24
            } else y += 14
        }
    }

    // ── Kleines Vektor-Icon-Set ────────────────────────────────────────────────

    /** Häkchen. */
    private fun check(g: class_332, x: Int, y: Int, c: Int) {
        // Six one-pixel columns, each three tall, step down and then up to form a tick; the last
        // one starts at y-1, one pixel above the origin.
        g.method_25294(x + 0, y + 3, x + 1, y + 6, c)
        g.method_25294(x + 1, y + 4, x + 2, y + 7, c)
        g.method_25294(x + 2, y + 3, x + 3, y + 6, c)
        g.method_25294(x + 3, y + 1, x + 4, y + 4, c)
        g.method_25294(x + 4, y + 0, x + 5, y + 3, c)
        g.method_25294(x + 5, y - 1, x + 6, y + 2, c)
    }

    /** Pfeil nach rechts (aktiver Schritt). */
    private fun arrow(g: class_332, x: Int, y: Int, c: Int) {
        // keilförmig nach rechts
        for (i in 0..6) {
            // span runs 0,1,2,3,2,1,0 over rows 0..6, so each row is span+1 pixels wide and
            // together they form a seven-row wedge pointing right.
            val span = 3 - kotlin.math.abs(i - 3)
            if (span >= 0) g.method_25294(x, y + i, x + span + 1, y + i + 1, c)
        }
    }

    /** Leerer Ring (offener Kreis). */
    private fun ring(g: class_332, cx: Int, cy: Int, c: Int) {
        // kleiner 5x5-Kreis-Umriss
        g.method_25294(cx - 2, cy - 1, cx + 3, cy, c) // oben
        // The four edges fill a 5-by-5 box from (cx-2, cy-1) to (cx+3, cy+4); only the top and
        // bottom bars cover the corners.
        g.method_25294(cx - 2, cy + 3, cx + 3, cy + 4, c) // unten
        g.method_25294(cx - 2, cy, cx - 1, cy + 3, c) // links
        g.method_25294(cx + 2, cy, cx + 3, cy + 3, c) // rechts
    }

    private fun text(g: class_332, x: Int, y: Int, t: String, color: Int, s: Float, right: Boolean = false) {
        val f = class_310.method_1551().field_1772
        g.method_51448().pushMatrix()
        g.method_51448().scale(s, s)
        val w = f.method_1727(t)
        // Positions are divided by s because the matrix is already scaled; for right alignment the
        // unscaled text width is subtracted in that space, so the text ends at x on screen.
        val dx = if (right) (x / s) - w else (x / s)
        g.method_51433(f, t, dx.toInt(), (y / s).toInt(), color, false)
        g.method_51448().popMatrix()
    }

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
        // The radius is clamped to half the smaller side; the 2-pixel accent bar with radius 1
        // keeps r=1, and r 0 falls back to one plain rectangle.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        if (r <= 0) { g.method_25294(x0, y0, x1, y1, color); return }
        // A full-height middle band plus two side strips inset by r leave square r-by-r notches at
        // the corners instead of arcs.
        g.method_25294(x0 + r, y0, x1 - r, y1, color)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, color)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, color)
    }
}
