/*
 * Draws a modal fuel dialog with a gauge and two buttons, and reads its figures from PhoneData on
 * every frame. The position helpers recompute the centred panel from the current screen size.
 * Rendering and click handling each derive the button rectangles from the same offsets, so a
 * change in one must be made in the other. A left click on the fill button sends fuel.fill only
 * while the tank is below 100 percent; both buttons and Escape close the dialog to no screen.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_437

/**
 * Tankstellen-Dialog: zeigt den Tankfüllstand aus PhoneData.fuel* und sendet beim
 * Volltanken fuel.fill.
 */
class FuelScreen : class_437(class_2561.method_43470("Tankstelle")) {
    private fun pw() = 190
    private fun ph() = 250
    private fun px() = (field_22789 - pw()) / 2
    private fun py() = (field_22790 - ph()) / 2

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        g.method_25294(0, 0, field_22789, field_22790, 0x88000000.toInt())
        val px = px(); val py = py(); val pw = pw(); val ph = ph()
        val cx = px + pw / 2
        val f = class_310.method_1551().field_1772
        // Panel
        roundRect(g, px - 3, py - 3, px + pw + 3, py + ph + 3, 0xFF0A0E16.toInt(), 16)
        g.method_25296(px, py, px + pw, py + ph, 0xFF12202E.toInt(), 0xFF0A1420.toInt())
        g.method_25294(px, py, px + pw, py + 2, 0xFF39BDF8.toInt()) // Akzentleiste
        cText(g, f, "§lTankstelle", cx, py + 12, 0xFFFFFFFF.toInt())

        // Anzeige: Tankfüllung
        val pct = PhoneData.fuelPct.coerceIn(0, 100)
        // The gauge is inset 24 pixels on each side and is 116 pixels tall, from py+34 to py+150.
        val gx0 = px + 24; val gx1 = px + pw - 24; val gy0 = py + 34; val gy1 = py + 150
        roundRect(g, gx0, gy0, gx1, gy1, 0xFF10202C.toInt(), 8)
        // The fill top rises from the gauge bottom in proportion to pct; e.g. 50 percent puts it
        // at gy1-58.
        val fillTop = gy1 - (gy1 - gy0) * pct / 100
        // Three fill colours split at 15 and 40: 15 and below uses the first, 16 to 40 the second
        // and anything above 40 the third.
        val col = when { pct <= 15 -> 0xFFE0555F.toInt(); pct <= 40 -> 0xFFE0A03A.toInt(); else -> 0xFF34C759.toInt() }
        g.method_25294(gx0 + 4, fillTop, gx1 - 4, gy1 - 4, col)
        cText(g, f, "$pct %", cx, (gy0 + gy1) / 2 - 8, 0xFFFFFFFF.toInt())
        cText(g, f, "§7${PhoneData.fuelLiters} / ${PhoneData.fuelCap} L", cx, (gy0 + gy1) / 2 + 4, 0xFFCFE0F0.toInt())

        // Buttons: Volltanken  ·  Abbrechen
        val bw = pw - 40; val bx = px + 20
        val ay = py + ph - 66; val cyb = py + ph - 34
        // A full tank gives the fill button a darker base and the "Tank voll" label; the price
        // from fuelCostFull shows only while it is not full.
        val full = pct >= 100
        drawBtn(g, bx, ay, bw, 24, mouseX, mouseY, if (full) 0xFF2A5D33.toInt() else 0xFF248A3D.toInt(), 0xFF34C759.toInt(), if (full) "Tank voll" else "⛽ Volltanken  ·  ${PhoneData.fuelCostFull} $")
        drawBtn(g, bx, cyb, bw, 24, mouseX, mouseY, 0xFFB3261E.toInt(), 0xFFFF453A.toInt(), "✕ Abbrechen")
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled here; other buttons go to the default handling.
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            val px = px(); val py = py(); val pw = pw(); val ph = ph()
            val bw = pw - 40; val bx = px + 20; val ay = py + ph - 66; val cyb = py + ph - 34
            // These hit ranges repeat the ay and cyb offsets from rendering and include both ends.
            if (mx in bx..(bx + bw)) {
                if (my in ay..(ay + 24)) {
                    // This check reads fuelPct unclamped, while rendering clamps it; a click on a
                    // full tank still closes the dialog but sends nothing.
                    if (PhoneData.fuelPct < 100) {
                        PhoneNet.send("""{"t":"fuel.fill"}""")
                        Sfx.tap()
                    }
                    method_25419(); return true
                }
                if (my in cyb..(cyb + 24)) { method_25419(); return true }
            }
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25404(event: class_11908): Boolean {
        // 256 is the GLFW Escape key code, sent through the same close path as the buttons.
        if (event.comp_4795() == 256) { method_25419(); return true }
        return super.method_25404(event)
    }
    /**
     * Sets no screen, so the dialog returns straight to the game instead of to a parent.
     */
    override fun method_25419() { class_310.method_1551().method_1507(null) }
    override fun method_25421(): Boolean = false

    private fun drawBtn(g: class_332, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, base: Int, hi: Int, label: String) {
        // Hover uses the same inclusive bounds as the click test, so the highlight matches where a
        // click counts.
        val hov = mx in x..(x + w) && my in y..(y + h)
        roundRect(g, x, y, x + w, y + h, if (hov) hi else base, 8)
        cText(g, class_310.method_1551().field_1772, label, x + w / 2, y + h / 2 - 4, 0xFFFFFFFF.toInt())
    }
    private fun cText(g: class_332, f: class_327, t: String, cx: Int, y: Int, c: Int) {
        g.method_51433(f, t, cx - f.method_1727(t) / 2, y, c, true)
    }
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // There is no zero-radius shortcut here; with r 0 the three rectangles overlap into one
        // full rectangle.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))

        g.method_25294(x0 + r, y0, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, c)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }
}
