/*
 * Draws a full-screen shop with a money chip, a close button, a quantity stepper and a scrollable
 * grid of item cards, and sends a buy message when an affordable card's button is clicked. The
 * screen asks PhoneNet for "supermarket" data when it opens, then reads items, balance and the buy
 * permission from PhoneData on every frame. Each render rebuilds a list of hit boxes paired with
 * actions, and the mouse handler looks clicks up in that list. Scrolling and quantity are the
 * screen's only own state: the mouse wheel changes the scroll, the render clamps it, and the
 * stepper changes the quantity.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet

import kotlin.math.sqrt

import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_9334

/**
 * Handy-UI: der Supermarkt. Ein Artikel-Raster im vollen Panel; Kauf direkt
 * aus der Kachel, die Menge wird oben per Stepper gewählt.
 * Kaufen ist nur möglich, wenn PhoneData.supermarketCanBuy gesetzt ist.
 */
class SupermarketScreen : class_437(class_2561.method_43470("Supermarkt")) {

    /**
     * Amount used for every card's total price and buy message; the stepper keeps it within 1..64,
     * and it stays as it is while buying is disabled.
     */
    private var qty = 1
    /**
     * Pixel offset of the grid; the wheel handler only floors it at 0, and drawGrid clamps the
     * upper bound on the next frame.
     */
    private var scroll = 0
    /**
     * Hit boxes as inclusive [x0, y0, x1, y1] with their actions, rebuilt each frame, so a click
     * always matches what was last drawn.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()

    override fun method_25426() {
        // Runs when the screen opens, so items and balance may still be empty on the first frames;
        // drawGrid shows a loading text until they arrive.
        PhoneNet.request("supermarket")
    }

    override fun method_25421(): Boolean = true

    private val cInk = 0xFFF2F7EC.toInt()
    private val cMut = 0xFFB4C0AC.toInt()
    private val cDim = 0xFF83907C.toInt()
    private val green = 0xFF74D06A.toInt()
    private val greenDeep = 0xFF2E6B2A.toInt()
    private val card = 0xFF15201A.toInt()
    private val cardHi = 0xFF1D2C24.toInt()
    private val priceCol = 0xFF8DE59A.toInt()
    private val coinCol = 0xFFF7C24A.toInt()

    // ─── render ───

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Cleared first so boxes from the previous frame, such as cards that have scrolled away,
        // can't be clicked.
        clicks.clear()
        g.method_25296(0, 0, field_22789, field_22790, 0xF20A120D.toInt(), 0xF8060A08.toInt())

        // Padding is 5.5% of the width clamped to 22..90, e.g. width 800 gives 44.
        val pad = (field_22789 * 0.055f).toInt().coerceIn(22, 90)
        val x0 = pad
        val x1 = field_22789 - pad

        // Header
        scaledText(g, x0, pad, "SUPERMARKT", green, 3.2f, maxW = field_22789)
        scaledText(g, x0 + 1, pad + 30, "FRISCHE · GETRÄNKE · GRUNDVERSORGUNG", cDim, 0.85f, maxW = field_22789)
        // Geld-Anzeige rechts
        val dol = PhoneData.supermarketDollar ?: 0L
        val chipH = 22
        val chipY = pad
        val dText = "$ ${fmt(dol)}"
        // The chip fits the formatted balance plus 11 px on each side.
        val chipW = txtW(dText, 1f) + 22
        roundRect(g, x1 - chipW, chipY, x1, chipY + chipH, 0x22FFFFFF, 8)
        scaledText(g, x1 - chipW / 2, chipY + 6, dText, priceCol, 1f, align = 1, maxW = chipW)
        // Schließen-X
        val cb = 24
        val cbx0 = x1 - cb
        val cby0 = pad + 30
        roundRect(g, cbx0, cby0, cbx0 + cb, cby0 + cb, 0x1AFFFFFF, 6)
        scaledText(g, cbx0 + cb / 2, cby0 + 6, "✕", cMut, 1.1f, align = 1, maxW = cb)
        click(cbx0, cby0, cbx0 + cb, cby0 + cb) { method_25419() }

        // Menge (gilt für den Klick auf einen Artikel)
        val qtyY = pad + 60
        val qh = 26
        val canBuy = PhoneData.supermarketCanBuy
        if (canBuy) {
            scaledText(g, x0 + 2, qtyY + 8, "MENGE", cDim, 0.85f, maxW = 120)
            val bw = 32
            val stepperW = 150
            val qx0 = x1 - stepperW
            roundRect(g, qx0, qtyY, qx0 + bw, qtyY + qh, 0x22FFFFFF, 8)
            scaledText(g, qx0 + bw / 2, qtyY + 7, "−", cInk, 1.3f, align = 1, maxW = bw)
            click(qx0, qtyY, qx0 + bw, qtyY + qh) { qty = (qty - 1).coerceAtLeast(1); Sfx.tap() }
            scaledText(g, qx0 + bw + (stepperW - 2 * bw) / 2, qtyY + 7, "×$qty", coinCol, 1.1f, align = 1, maxW = stepperW - 2 * bw)
            val px0 = x1 - bw
            roundRect(g, px0, qtyY, px0 + bw, qtyY + qh, 0x22FFFFFF, 8)
            scaledText(g, px0 + bw / 2, qtyY + 7, "+", cInk, 1.3f, align = 1, maxW = bw)
            click(px0, qtyY, px0 + bw, qtyY + qh) { qty = (qty + 1).coerceAtMost(64); Sfx.tap() }
        } else {
            scaledText(g, x0 + 2, qtyY + 8, "Nur direkt am Laden kaufbar.", cMut, 0.9f, maxW = x1 - x0)
        }

        // Artikel-Raster
        val gy0 = pad + 60 + qh + 16
        val gy1 = field_22790 - pad
        drawGrid(g, x0, gy0, x1, gy1, mouseX, mouseY, dol, canBuy)
    }

    private fun drawGrid(
        g: class_332, gx0: Int, gy0: Int, gx1: Int, gy1: Int,
        mx: Int, my: Int, dol: Long, canBuy: Boolean,
    ) {
        val items = PhoneData.supermarketItems
        if (items.isEmpty()) {
            scaledText(g, (gx0 + gx1) / 2, gy0 + 40, "Lädt…", cMut, 1.1f, align = 1, maxW = gx1 - gx0)
            return
        }
        val gap = 14
        val cardW = 300
        // Card count per row is the number of 300 px cards plus gaps that fit, limited to 1..4 and
        // to the item count. For example, a width of 700 gives (700+14)/314 = 2 columns, each
        // (700-14)/2 = 343 px wide, below the 360 cap.
        val cols = ((gx1 - gx0 + gap) / (cardW + gap)).coerceIn(1, 4).coerceAtMost(items.size)
        val cw = ((gx1 - gx0 - gap * (cols - 1)) / cols).coerceAtMost(360)
        val totalW = cw * cols + gap * (cols - 1)
        // Centres the grid when the width cap leaves space on the sides.
        val ox = gx0 + (gx1 - gx0 - totalW) / 2
        val ch = 118
        val rows = (items.size + cols - 1) / cols
        val totalH = rows * (ch + gap)
        val viewH = gy1 - gy0
        val maxScroll = (totalH - viewH).coerceAtLeast(0)
        // The upper clamp is applied here, because only this code knows the content height.
        scroll = scroll.coerceIn(0, maxScroll)

        // The clip opened here is closed after the loop, so card drawing stays inside the grid
        // area.
        g.method_44379(gx0, gy0, gx1, gy1)
        items.forEachIndexed { idx, item ->
            val r = idx / cols
            val c = idx % cols
            val ix = ox + c * (cw + gap)
            val iy = gy0 + r * (ch + gap) - scroll
            // Skips cards fully outside the view, with 6 px of slack, so they add no hit boxes.
            if (iy + ch < gy0 - 6 || iy > gy1 + 6) return@forEachIndexed
            val firstClick = clicks.size
            drawCard(g, item, ix, iy, cw, ch, mx, my, dol, canBuy)
            // A partly visible card only reacts inside the visible grid area.
            for (i in clicks.size - 1 downTo firstClick) {
                val box = clicks[i].first
                box[1] = maxOf(box[1], gy0)
                box[3] = minOf(box[3], gy1)
                if (box[1] >= box[3]) clicks.removeAt(i)
            }
        }
        g.method_44380()

        if (maxScroll > 0) {
            // The bar length is the visible share of the content, e.g. a view of 300 and content
            // of 900 give 100, at least 16 px. Its position scales scroll/maxScroll over the free
            // track.
            val barH = (viewH * viewH / totalH).coerceIn(16, viewH)
            val barY = gy0 + (viewH - barH) * scroll / maxScroll
            roundRect(g, gx1 - 3, barY, gx1 - 1, barY + barH, 0x55FFFFFF, 1)
        }
    }

    private fun drawCard(
        g: class_332, item: PhoneData.MarketItem, x0: Int, y0: Int, w: Int, h: Int,
        mx: Int, my: Int, dol: Long, canBuy: Boolean,
    ) {
        val x1 = x0 + w
        val y1 = y0 + h
        // Hover uses inclusive bounds, matching the click test.
        val hover = mx in x0..x1 && my in y0..y1
        roundRect(g, x0, y0, x1, y1, if (hover) cardHi else card, 12)
        // oberer Akzentstreifen
        roundRect(g, x0, y0, x1, y0 + 2, greenDeep, 12)
        // Icon — das Item-Modell des Artikels
        val icon = 72
        roundRect(g, x0 + 10, y0 + 12, x0 + 10 + icon, y0 + 12 + icon, 0xFF0A100C.toInt(), 10)
        // The model is drawn scaled by 4 at the centre of the 72 px box, so the 16 px item fills
        // 64 px.
        drawModelIcon(g, item.matns, item.mat, x0 + 10 + icon / 2, y0 + 12 + icon / 2, 4f)

        val tx = x0 + 10 + icon + 12
        scaledText(g, tx, y0 + 14, item.name, cInk, 1.25f, maxW = x1 - tx - 12)
        if (item.desc.isNotBlank()) {
            scaledText(g, tx, y0 + 32, item.desc, cMut, 0.82f, maxW = x1 - tx - 12)
        }
        scaledText(g, tx, y0 + 48, "$ ${fmt(item.price)} / Stück", priceCol, 0.95f, maxW = x1 - tx - 12)

        // Kaufen-Knopf unten
        val bh = 24
        val by = y1 - bh - 12
        val bx1 = x1 - 12
        if (canBuy) {
            // The total follows the current quantity, e.g. price 250 × qty 3 shows 750, and the
            // button is only clickable when the balance covers it.
            val totalPrice = item.price * qty
            val afford = dol >= totalPrice
            val bx0 = tx
            roundRect(g, bx0, by, bx1, by + bh, if (afford) green else 0x2AFFFFFF, 9)
            scaledText(g, (bx0 + bx1) / 2, by + 7, "Kaufen · $ ${fmt(totalPrice)}",
                if (afford) 0xFF07130A.toInt() else cMut, 0.95f, align = 1, maxW = bx1 - bx0)
            if (afford) {
                // The message carries the item id and the quantity at click time. The balance
                // isn't changed here; the new balance can only come through PhoneData.
                click(bx0, by, bx1, by + bh) {
                    val obj = JsonObject()
                    obj.addProperty("t", "supermarket.buy")
                    obj.addProperty("id", item.id)
                    obj.addProperty("qty", qty)
                    PhoneNet.send(obj.toString())
                    Sfx.confirm()
                }
            }
        }
    }

    // ─── input ───

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled. Boxes are searched newest first, so a box added later wins
        // where boxes overlap.
        if (event.method_74245() == 0) {
            val xi = event.comp_4798().toInt(); val yi = event.comp_4799().toInt()
            for (i in clicks.indices.reversed()) {
                val (r, a) = clicks[i]
                if (xi in r[0]..r[2] && yi in r[1]..r[3]) { a(); return true }
            }
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25401(mx: Double, my: Double, sx: Double, sy: Double): Boolean {
        // Each wheel step moves the grid by 30 px; a positive sy scrolls back toward the top.
        scroll = (scroll - (sy * 30).toInt()).coerceAtLeast(0)
        return true
    }

    // Escape (256) schließt den Screen.
    override fun method_25404(event: class_11908): Boolean {
        if (event.comp_4795() == 256) { method_25419(); return true }
        return super.method_25404(event)
    }

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, action: () -> Unit) {
        clicks.add(intArrayOf(x0, y0, x1, y1) to action)
    }

    // ─── text / shape helpers (scaled) ───

    private fun txtW(t: String, s: Float): Int = (field_22793.method_1727(t) * s).toInt()
    /**
     * Values from 10,000 upward get dot grouping, e.g. 12345 becomes "12.345"; smaller values,
     * such as 9999, stay plain.
     */
    private fun fmt(n: Long): String = if (n >= 10_000) String.format("%,d", n).replace(',', '.') else n.toString()

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
        if (x1 <= x0 || y1 <= y0) return
        // The radius is limited to half the shorter side, so the two corner bands can't overlap.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        if (r <= 0) { g.method_25294(x0, y0, x1, y1, color); return }
        g.method_25294(x0, y0 + r, x1, y1 - r, color)
        // Each top and bottom row is inset by the circle's horizontal distance at that row's
        // centre. For example, with r=8, row 0 gives dy=7.5, dx≈2.78 and an inset of 5.
        for (i in 0 until r) {
            val dy = r - i - 0.5
            val dx = sqrt((r.toDouble() * r - dy * dy).coerceAtLeast(0.0))
            val inset = Math.round(r - dx).toInt().coerceIn(0, r)
            g.method_25294(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color)
            g.method_25294(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color)
        }
    }

    private fun scaledText(g: class_332, x: Int, y: Int, text: String, color: Int, s: Float, align: Int = 0, maxW: Int) {
        var t = text
        // Drops characters from the end until the scaled width fits maxW, so an overlong name is
        // cut rather than overflowing.
        while (t.isNotEmpty() && field_22793.method_1727(t) * s > maxW) t = t.dropLast(1)
        g.method_51448().pushMatrix()
        g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        // Positions are divided by the scale because drawing happens in scaled space. Align 1
        // centres on x, 2 ends at x, and any other value starts at x.
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), color, false)
        g.method_51448().popMatrix()
    }

    // ─── Item-Modell-Icon: Papier-Stack mit gesetztem Item-Modell ──

    private val iconStackCache = HashMap<String, class_1799>()

    private fun iconStack(ns: String, model: String): class_1799 =
        iconStackCache.getOrPut("$ns:$model") {
            val s = class_1799(class_1802.field_8407)
            s.method_57379(class_9334.field_54199, class_2960.method_60655(ns, model))
            s
        }

    private fun drawModelIcon(g: class_332, ns: String, model: String, cx: Int, cy: Int, scale: Float) {
        if (model.isEmpty()) return
        g.method_51448().pushMatrix()
        g.method_51448().translate(cx.toFloat(), cy.toFloat())
        g.method_51448().scale(scale, scale)
        try {
            // The offset of -8 centres the 16 px item on the translated point. Pop sits outside
            // the try, so the matrix stack stays balanced even when drawing throws.
            g.method_51427(iconStack(ns, model), -8, -8)
        } catch (t: Throwable) {
            // Modell fehlt — Artikel bekommt eben nur den Namen
        }
        g.method_51448().popMatrix()
    }
}
