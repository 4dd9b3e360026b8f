/*
 * Shows a vehicle dealer screen that presents one entry of PhoneData.dealerItems at a time on a
 * rounded card, with a showroom stage, price, speed pips, wrapped description, navigation arrows,
 * page dots and buy and close buttons. The draw method and the click handler both take their
 * geometry from the same px/py/pw/ph helpers, so the hit boxes line up with what is drawn only
 * while both use the same offsets. The selected index idx is the one piece of navigation state,
 * and it is clamped wherever the list is read, because the list is fetched fresh from PhoneData on
 * every call. A purchase sends a JSON message through PhoneNet, posts a toast in PhoneData and
 * closes the screen.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import java.util.Locale
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_9334

/**
 * Autohaus: zeigt je ein Fahrzeug mit Preis, Tempo und Beschreibung,
 * blättert durch die Liste und schickt den Kauf an den Server.
 */
class DealerScreen : class_437(class_2561.method_43470("Autohaus")) {

    /**
     * Index into items() of the vehicle being shown; the arrows and the arrow keys move it with
     * wrap-around.
     */
    private var idx = 0

    /**
     * The card has a fixed size of 240x296, and px/py center it inside field_22789 x field_22790,
     * the same area the full-screen backdrop fill covers.
     */
    private fun pw() = 240
    private fun ph() = 296
    private fun px() = (field_22789 - pw()) / 2
    private fun py() = (field_22790 - ph()) / 2

    /**
     * Read on every call rather than cached, so each frame and each click sees the current
     * PhoneData list.
     */
    private fun items() = PhoneData.dealerItems

    /**
     * Clamps idx into the list; the upper bound is floored at 0 so that an empty list gives idx 0
     * instead of a range whose upper bound is below its lower bound, which coerceIn rejects with
     * an exception.
     */
    override fun method_25426() { idx = idx.coerceIn(0, (items().size - 1).coerceAtLeast(0)) }
    override fun method_25421(): Boolean = false

    /** Je Fahrzeug-Modell ein Stack, dessen Item-Modell auf "mrp:<model>" zeigt. */
    private val stackCache = HashMap<String, class_1799>()
    /**
     * Builds the stack once per model string and reuses it on later frames; nothing in this class
     * ever removes entries.
     */
    private fun vehStack(model: String): class_1799 = stackCache.getOrPut(model) {
        val s = class_1799(class_1802.field_8407)
        s.method_57379(class_9334.field_54199, class_2960.method_60655("mrp", model))
        s
    }

    /**
     * An empty model draws nothing. The item is drawn at -8,-8 after the translate and scale, so
     * its 16-pixel square is centered on (cx, cy); at scale 7.2 it spans about 115 pixels. Because
     * the exception is caught inside, popMatrix still runs when the item draw throws, and the
     * transform does not leak into later draws.
     */
    private fun drawVehicle(g: class_332, model: String, cx: Int, cy: Int, scale: Float) {
        if (model.isEmpty()) return
        val m = g.method_51448()
        m.pushMatrix()
        m.translate(cx.toFloat(), cy.toFloat())
        m.scale(scale, scale)
        // Fehler beim Item-Rendern werden verschluckt, damit der Screen weiter zeichnet.
        try { g.method_51427(vehStack(model), -8, -8) } catch (_: Throwable) {}
        m.popMatrix()
    }

    /**
     * Formats with the Locale.ROOT grouping commas and then swaps them for dots, so 1234567
     * becomes "1.234.567 $".
     */
    private fun money(v: Long) = String.format(Locale.ROOT, "%,d $", v).replace(",", ".")

    /**
     * Order matters because later fills paint over earlier ones: dim backdrop, shadowed card and
     * header, then either the empty message or the vehicle content, and finally the buttons and
     * super's drawing.
     */
    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        g.method_25294(0, 0, field_22789, field_22790, 0x88000000.toInt())
        val px = px(); val py = py(); val w = pw(); val h = ph()
        val cx = px + w / 2
        val tr = class_310.method_1551().field_1772

        // Karte mit Ränder-Schatten
        roundRect(g, px - 3, py - 3, px + w + 3, py + h + 3, 0xFF0A0E16.toInt(), 16)
        // The gradient body covers the shadow rect, which sticks out 3 pixels on every side; a
        // 2-pixel accent line is then drawn along the top.
        g.method_25296(px, py, px + w, py + h, 0xFF12202E.toInt(), 0xFF0A1420.toInt())
        g.method_25294(px, py, px + w, py + 2, 0xFF39BDF8.toInt())
        drawCentered(g, tr, "§lAUTOHAUS", cx, py + 12, 0xFFFFFFFF.toInt())

        val list = items()
        // With no vehicles, only a message and a close button are drawn, and the method returns
        // before list[idx] is touched.
        if (list.isEmpty()) {
            drawCentered(g, tr, "§7Zurzeit keine Fahrzeuge verfügbar.", cx, py + h / 2 - 4, 0xFFCFE0F0.toInt())
            drawBtn(g, px + 20, py + h - 34, w - 40, 24, mouseX, mouseY, 0xFF2A3546.toInt(), 0xFF3A4A63.toInt(), "Schließen")
            super.method_25394(g, mouseX, mouseY, delta); return
        }
        // Clamped again because the list read this frame may be shorter than the one seen when idx
        // was last set.
        idx = idx.coerceIn(0, list.size - 1)
        val v = list[idx]

        // Showroom-Bühne
        val stageTop = py + 28; val stageBot = py + 148
        roundRect(g, px + 14, stageTop, px + w - 14, stageBot, 0xFF0E1B2E.toInt(), 12)
        g.method_25296(px + 16, stageTop + 2, px + w - 16, stageBot - 2, 0xFF2C486E.toInt(), 0xFF0C1424.toInt())
        g.method_25294(px + 19, stageTop + 3, px + w - 19, stageTop + 4, 0x33FFFFFF)
        // Shadow ellipse under the vehicle, with a half-width of 72 pixels on the 240-pixel card.
        oval(g, cx, stageBot - 16, (w * 0.30f).toInt(), 7, 0x44000000)
        drawVehicle(g, v.model, cx, (stageTop + stageBot) / 2 - 4, 7.2f)
        drawCentered(g, tr, "§f${v.name}", cx, stageBot - 12, 0xFFFFFFFF.toInt())

        // Vitals
        var ty2 = stageBot + 10
        roundRect(g, px + 14, ty2, px + w - 14, ty2 + 26, 0x1E7DE29A, 6)
        g.method_51433(tr, "§7Preis", px + 24, ty2 + 9, 0xFFAFC0D6.toInt(), false)
        val pStr = "§a§l" + money(v.price)
        g.method_51433(tr, pStr, px + w - 24 - tr.method_1727(pStr), ty2 + 9, 0xFF7DE29A.toInt(), true)
        ty2 += 32
        roundRect(g, px + 14, ty2, px + w - 14, ty2 + 20, 0x1EFFFFFF, 5)
        g.method_51433(tr, "§7Tempo", px + 24, ty2 + 6, 0xFFAFC0D6.toInt(), false)
        // Maps speed to 1..5 filled pips: 0.5 gives 2.1, which becomes 2; 0.1 gives 0, which is
        // raised to 1; 2.0 gives 8, which is capped at 5.
        val pips = ((v.speed * 4.2).toInt()).coerceIn(1, 5)
        for (i in 0 until 5) {
            // Pips run leftward from the card's right inset, 14 pixels apart, so pip index 4 sits
            // at px + w - 40.
            val bx = px + w - 26 - (5 - i) * 14
            roundRect(g, bx, ty2 + 5, bx + 10, ty2 + 14, if (i < pips) 0xFF39BDF8.toInt() else 0x33FFFFFF, 2)
        }
        ty2 += 26
        if (v.desc.isNotEmpty()) {
            // At most three wrapped lines are drawn, 11 pixels apart; the rest of the description
            // is dropped.
            val lines = wrap(tr, v.desc, w - 32)
            for (ln in lines.take(3)) { g.method_51433(tr, "§7$ln", px + 14, ty2, 0xFFB6C6DC.toInt(), false); ty2 += 11 }
        }

        // Navigation
        if (list.size > 1) {
            // Arrows appear only when there are two or more vehicles, and their rectangles match
            // the click tests: x from px+6 to px+24 and from px+w-24 to px+w-6, y from py+78 to
            // py+118.
            drawArrow(g, px + 6, py + 78, 18, 40, mouseX, mouseY, false)
            drawArrow(g, px + w - 24, py + 78, 18, 40, mouseX, mouseY, true)
            // Punkte-Indikator
            val dotY = py + h - 44
            // Each dot takes a 10-pixel slot holding a 6-pixel square; with 3 vehicles the total
            // is 30, so the first dot starts at cx - 15.
            val total = list.size * 10
            var dx = cx - total / 2
            for (i in list.indices) {
                g.method_25294(dx, dotY, dx + 6, dotY + 6, if (i == idx) 0xFF39BDF8.toInt() else 0x55FFFFFF)
                dx += 10
            }
        }

        // Buy button band starts at h-62 and the close band at h-32; the click handler tests these
        // same bands.
        drawBtn(g, px + 20, py + h - 62, w - 40, 24, mouseX, mouseY, 0xFF248A3D.toInt(), 0xFF2FB457.toInt(), "Kaufen  ·  " + money(v.price))
        drawBtn(g, px + 20, py + h - 32, w - 40, 22, mouseX, mouseY, 0xFF2A3546.toInt(), 0xFF3A4A63.toInt(), "Schließen")
        super.method_25394(g, mouseX, mouseY, delta)
    }

    /**
     * Only button 0 is handled here; other buttons go to super. The close band is tested first, so
     * it responds even when the list is empty. Arrows wrap with a modulo: going back from idx 0 of
     * 3 gives (0 - 1 + 3) % 3 = 2.
     */
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() != 0) return super.method_25402(event, doubleClick)
        val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
        val px = px(); val py = py(); val w = pw(); val h = ph()
        val list = items()
        if (mx in (px + 20)..(px + w - 20) && my in (py + h - 32)..(py + h - 32 + 22)) { method_25419(); return true }
        if (list.isEmpty()) return super.method_25402(event, doubleClick)
        if (list.size > 1) {
            if (mx in (px + 6)..(px + 24) && my in (py + 78)..(py + 118)) { idx = (idx - 1 + list.size) % list.size; Sfx.tap(); return true }
            if (mx in (px + w - 24)..(px + w - 6) && my in (py + 78)..(py + 118)) { idx = (idx + 1) % list.size; Sfx.tap(); return true }
        }
        // A buy click on a vehicle with a blank type sends nothing, but it still returns true, so
        // the click is consumed.
        if (mx in (px + 20)..(px + w - 20) && my in (py + h - 62)..(py + h - 62 + 24)) {
            val v = list[idx.coerceIn(0, list.size - 1)]
            if (v.type.isNotEmpty()) {
                // Sends {"t":"veh.buy","type":<type>} as a string; the screen shows no reply, only
                // the toast, and toastAt is set at the same moment.
                PhoneNet.send(JsonObject().apply { addProperty("t", "veh.buy"); addProperty("type", v.type) }.toString())
                Sfx.confirm(); PhoneData.toast = "Kauf wird bearbeitet…"; PhoneData.toastAt = System.currentTimeMillis()
                method_25419()
            }
            return true
        }
        return super.method_25402(event, doubleClick)
    }

    /**
     * Escape closes the screen, Left and Right step through the list via cycle, and every other
     * key falls through to super.
     */
    override fun method_25404(event: class_11908): Boolean {
        return when (event.comp_4795()) {
            org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> { method_25419(); true }
            org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> { cycle(1); true }
            org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> { cycle(-1); true }
            else -> super.method_25404(event)
        }
    }

    /**
     * Does nothing with fewer than two vehicles; adding n before the % keeps the result
     * non-negative when d is -1.
     */
    private fun cycle(d: Int) { val n = items().size; if (n > 1) { idx = (idx + d + n) % n; Sfx.tap() } }
    /**
     * Passes null to method_1507 on the client instance to leave this screen; the buy click, the
     * close click and Escape all route here.
     */
    override fun method_25419() { class_310.method_1551().method_1507(null) }

    /**
     * Hover is tested inclusively, so the pixel just past the right and bottom edges also counts.
     * The label is centered with a 4-pixel upward shift.
     */
    private fun drawBtn(g: class_332, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, base: Int, hi: Int, label: String) {
        val hov = mx in x..(x + w) && my in y..(y + h)
        roundRect(g, x, y, x + w, y + h, if (hov) hi else base, 8)
        val tr = class_310.method_1551().field_1772
        drawCentered(g, tr, label, x + w / 2, y + h / 2 - 4, 0xFFFFFFFF.toInt())
    }

    private fun drawArrow(g: class_332, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, right: Boolean) {
        val hov = mx in x..(x + w) && my in y..(y + h)
        roundRect(g, x, y, x + w, y + h, if (hov) 0x55FFFFFF else 0x2AFFFFFF, 5)
        drawCentered(g, class_310.method_1551().field_1772, if (right) "›" else "‹", x + w / 2, y + h / 2 - 4, 0xFFFFFFFF.toInt())
    }

    /**
     * Centers the text by shifting left half of its measured width.
     */
    private fun drawCentered(g: class_332, tr: class_327, t: String, cx: Int, y: Int, c: Int) {
        g.method_51433(tr, t, cx - tr.method_1727(t) / 2, y, c, true)
    }

    /**
     * Approximates rounded corners with three fills: a full-height center strip and two side
     * strips shortened by rr2 at the top and bottom, leaving the four corner squares empty. rr2 is
     * capped at half the smaller side, so a 20x10 rect with rr 8 uses 5.
     */
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        val rr2 = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + rr2, y0, x1 - rr2, y1, c)
        g.method_25294(x0, y0 + rr2, x0 + rr2, y1 - rr2, c)
        g.method_25294(x1 - rr2, y0 + rr2, x1, y1 - rr2, c)
    }

    /**
     * Fills one 1-pixel row for each yy from -ry to ry, with a half-width of rx·sqrt(1 - t²) where
     * t = yy/ry. The top and bottom rows have zero width, so ry 7 paints 13 visible rows.
     */
    private fun oval(g: class_332, cx: Int, cy: Int, rx: Int, ry: Int, c: Int) {
        var yy = -ry
        while (yy <= ry) {
            val t = yy / ry.toFloat()
            val half = (rx * Math.sqrt((1 - t * t).toDouble()).toFloat()).toInt()
            g.method_25294(cx - half, cy + yy, cx + half, cy + yy + 1, c)
            yy++
        }
    }

    /**
     * Greedy word wrap on single spaces: a word joins the current line unless the result would be
     * wider than maxW. A word that is wider than maxW on its own still gets a line to itself,
     * because a break happens only when the current line is non-empty.
     */
    private fun wrap(tr: class_327, text: String, maxW: Int): List<String> {
        val out = ArrayList<String>(); val cur = StringBuilder()
        for (word in text.split(' ')) {
            val test = if (cur.isEmpty()) word else "$cur $word"
            if (tr.method_1727(test) > maxW && cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0); cur.append(word) }
            else { cur.setLength(0); cur.append(test) }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }
}
