/*
 * Shows an ID card as a fixed 232×148 panel centred on the screen, filled from the constructor
 * values. A head image is requested once on init and looked up again every frame, so it appears
 * once loaded and a "?" placeholder shows until then. Any mouse click closes the screen, and so do
 * key codes 256 and 290.
 */
package gg.renlenia.phone.ui

import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437

/**
 * Ausweis als Karte. Zeigt: Name, Ausweis-Nummer, Geburtsdatum, Geschlecht, Familienstand,
 * Ausgestellt am und das Kopfbild (oder einen Platzhalter). Schließen per Klick, Esc oder F1.
 */
class AusweisCardScreen(
    private val name: String,
    private val nr: Long,
    private val birth: String,
    private val gender: String,
    private val status: String,
    private val issued: String,
    private val uuid: String,
) : class_437(class_2561.method_43470("Ausweis")) {

    private val ink = 0xFFF6F1E7.toInt()
    private val mut = 0xFFB9B2A4.toInt()
    private val gold = 0xFFCF9B4E.toInt()
    private val goldDeep = 0xFF8A5B22.toInt()
    private val cardBg = 0xFF14202E.toInt()
    private val cardBg2 = 0xFF0E1620.toInt()
    private val chip = 0xFFE7C24A.toInt()

    override fun method_25421() = true

    override fun method_25426() {
        // This runs once. The draw method polls HeadCache.locFor every frame.
        HeadCache.request(uuid)
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // halbtransparenter Hintergrund damit die Karte sich abhebt
        g.method_25296(0, 0, field_22789, field_22790, 0xF00B0D12.toInt(), 0xF8070810.toInt())

        // Karte mittig
        val cw = 232
        val ch = 148
        // For example, an 854-wide screen gives x0 = (854−232)/2 = 311.
        val x0 = (field_22789 - cw) / 2
        val y0 = (field_22790 - ch) / 2
        val x1 = x0 + cw
        val y1 = y0 + ch

        // Karten-Rahmen mit Gold-Rand + leichter Verlauf
        roundRect(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, gold, 8)
        roundRect(g, x0, y0, x1, y1, cardBg, 7)
        g.method_25296(x0 + 3, y0 + 3, x1 - 3, y1 - 3, cardBg, cardBg2)

        // Kopfzeile: Titel links, Kennung rechts + Trennlinien
        g.method_25294(x0 + 6, y0 + 5, x1 - 6, y0 + 6, 0x22FFFFFF)
        scaledText(g, x0 + 12, y0 + 10, "PERSONALAUSWEIS", gold, 1.15f)
        // Right-aligned by subtracting the scaled text width from x1 − 12.
        text(g, x1 - 12 - width(g, "server.example", 0.7f), y0 + 13, "server.example", goldDeep, 0.7f)
        g.method_25294(x0 + 12, y0 + 26, x1 - 12, y0 + 27, 0x33FFFFFF)

        // Kopf-Bild-Kasten
        val ps = 58
        val px = x0 + 14
        val py = y0 + 34
        roundRect(g, px - 2, py - 2, px + ps + 2, py + ps + 2, goldDeep, 4)
        roundRect(g, px - 1, py - 1, px + ps + 1, py + ps + 1, 0xFF0A121C.toInt(), 3)
        val loc = HeadCache.locFor(uuid)
        // A null location draws the placeholder box instead.
        if (loc != null) HeadCache.drawHead(g, loc, px, py, ps)
        else {
            g.method_25294(px, py, px + ps, py + ps, 0xFF1B2A3A.toInt())
            // The −4 offsets roughly centre the scaled "?" in the box.
            scaledText(g, px + ps / 2 - 4, py + ps / 2 - 4, "?", mut, 1.4f)
        }

        // Felder rechts neben dem Bild
        val fx = px + ps + 14
        scaledText(g, fx, y0 + 34, name, ink, 1.35f)
        scaledText(g, fx, y0 + 50, "Ausweis-Nr. #$nr", gold, 0.85f)

        // The nested field function advances fy by 16 per call, so the call order sets row order:
        // y0 + 68, 84, 100 and 116.
        var fy = y0 + 68
        fun field(label: String, value: String) {
            text(g, fx, fy, label.uppercase(), mut, 0.6f)
            text(g, fx, fy + 7, value, ink, 0.82f)
            fy += 16
        }
        field("Geburtsdatum", birth)
        field("Geschlecht", gender)
        field("Familienstand", status)
        field("Ausgestellt", issued)

        // Chip unter dem Bild, Fußzeile: kleiner Hinweis
        roundRect(g, px + 6, py + ps + 6, px + 24, py + ps + 18, chip, 2)
        // The hint sits 12 px above the card's bottom edge.
        text(g, x0 + 12, y1 - 12, "Klick oder ESC zum Schließen", mut, 0.62f)
    }

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // Three fills leave square r×r notches at the corners. The radius is capped at half the
        // smaller side.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, c)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    /**
     * The unscaled font width times scale, truncated. For example, 60 × 0.7 gives 42.
     */
    private fun width(g: class_332, s: String, scale: Float): Int =
        (class_310.method_1551().field_1772.method_1727(s) * scale).toInt()

    private fun text(g: class_332, x: Int, y: Int, s: String, color: Int, scale: Float) {
        scaledText(g, x, y, s, color, scale)
    }

    private fun scaledText(g: class_332, x: Int, y: Int, s: String, color: Int, scale: Float) {
        val font = class_310.method_1551().field_1772
        g.method_51448().pushMatrix()
        g.method_51448().scale(scale, scale)
        // Coordinates are divided by scale because the matrix is scaled. The push/pop pair keeps
        // that scale from reaching later drawing.
        g.method_51433(font, s, (x / scale).toInt(), (y / scale).toInt(), color, false)
        g.method_51448().popMatrix()
    }

    override fun method_25402(event: class_11909, dbl: Boolean): Boolean {
        // Any button closes the screen, and the click is consumed.
        method_25419(); return true
    }

    override fun method_25404(event: class_11908): Boolean {
        when (event.comp_4795()) {
            256, 290 -> { method_25419(); return true } // ESC, F1
            else -> return super.method_25404(event)
        }
    }
}
