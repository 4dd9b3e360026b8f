/*
 * Draws a clothing shop panel with a player preview, category tabs and a scrollable item list, all
 * built fresh each frame from the wardrobe fields of PhoneData. While it draws, the screen records
 * each clickable rectangle with its action. The click handler then tests those rectangles against
 * the pointer. Buying, wearing and taking off items are sent as JSON messages through PhoneNet,
 * and the shop data is requested once on init. The scroll limit and list bounds come from the last
 * draw and are read by the wheel handler.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_490
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Kleiderladen: links die Vorschau des echten Spielers, rechts die Teileliste je Kategorie
 * mit Anziehen- bzw. Kaufen-Knopf; Kristall-Teile sind gold umrandet.
 */
class AppearanceScreen : class_437(class_2561.method_43470("Kleiderladen")) {

    /**
     * Colours are ARGB ints; the 0xFF prefix makes them fully opaque.
     */
    private val cInk = 0xFFFFFFFF.toInt(); private val cMut = 0xFFB9C0CC.toInt(); private val GOLD = 0xFFF0D38A.toInt()

    /**
     * First value is the category key, matched case-insensitively against item categories and sent
     * with the take-off message; second is the tab label.
     */
    private val cats = listOf("oberteil" to "Oberteil", "hose" to "Hose", "schuhe" to "Schuhe", "kleid" to "Kleid")
    private var tab = 0
    /**
     * maxScroll, listTop and listBottom are set during each draw. Until the first draw maxScroll
     * is 0, so the wheel passes through to the superclass.
     */
    private var scroll = 0; private var maxScroll = 0; private var listTop = 0; private var listBottom = 0
    /**
     * Each entry holds x0, y0, x1, y1 with inclusive bounds plus the action to run. The list is
     * refilled every frame.
     */
    private val clicks = mutableListOf<Pair<IntArray, () -> Unit>>()
    private var bx = 0; private var by = 0; private var bw = 0; private var bh = 0

    override fun method_25426() {
        // The panel is the screen minus a 60 px margin, capped at 560×360. For example, an 854×480
        // screen gives bw 560, bh 360, bx 147 and by 60.
        bw = (field_22789 - 60).coerceAtMost(560); bh = (field_22790 - 60).coerceAtMost(360)
        bx = (field_22789 - bw) / 2; by = (field_22790 - bh) / 2
        // The reply arrives later through PhoneData, so early frames may show an empty or old
        // list.
        PhoneNet.send("""{"t":"wardrobe.shop"}""")
    }
    override fun method_25421() = false

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, pt: Float) {
        // Clearing first means only regions drawn in this frame can be hit.
        clicks.clear()
        g.method_25294(0, 0, field_22789, field_22790, 0xC8000000.toInt())
        roundRect(g, bx - 4, by - 4, bx + bw + 4, by + bh + 4, 0xFF0B0F16.toInt(), 12)
        roundRect(g, bx, by, bx + bw, by + bh, 0xFF14171C.toInt(), 9)
        text(g, bx + 14, by + 10, "Kleiderladen", 0xFF7FD3FF.toInt(), 1.1f, 0)
        text(g, bx + bw - 14, by + 10, "$ ${PhoneData.wardrobeBal}   ◆ ${PhoneData.wardrobeCoins}", 0xFF9FE8DC.toInt(), 0.85f, 2)
        val clx = bx + bw - 22
        roundRect(g, clx, by + 6, clx + 16, by + 22, 0xFF2A2A33.toInt(), 4)
        text(g, clx + 8, by + 10, "X", cInk, 0.85f, 1)
        // Registered first, so any later region that overlaps it wins, because clicks are scanned
        // newest first.
        click(clx, by + 6, clx + 16, by + 22) { method_25419() }

        // Vorschau = der echte Spieler mit angelegten Teilen
        val pvW = (bw * 0.30f).toInt()
        // The preview takes 30% of the panel width, for example 168 px when bw is 560.
        drawPreviewReal(g, bx + 6, by + 30, bx + 6 + pvW, by + bh - 10)

        // Kategoriereiter
        val lx = bx + 12 + pvW; val rx = bx + bw - 12; val tw = (rx - lx) / cats.size
        cats.forEachIndexed { i, pair ->
            val tx = lx + i * tw; val sel = i == tab
            roundRect(g, tx + 1, by + 30, tx + tw - 1, by + 44, if (sel) 0xFF0A84FF.toInt() else 0x22FFFFFF, 4)
            text(g, tx + tw / 2, by + 34, pair.second, if (sel) cInk else cMut, 0.75f, 1)
            // Switching tab resets the list to the top.
            click(tx, by + 30, tx + tw, by + 44) { tab = i; scroll = 0 }
        }

        // Teileliste der Kategorie: unisex, passend zum eigenen Geschlecht oder bereits besessen
        val cat = cats[tab].first
        val gn = PhoneData.wardrobeGender
        // Owned items stay listed even if their gender does not match.
        val items = PhoneData.wardrobeItems.filter { it.category.equals(cat, true)
            && (it.gender.equals("unisex", true) || it.gender.equals(gn, true) || it.owned) }
        var ry = by + 50; val listBot = by + bh - 12
        // "Nichts"-Zeile
        roundRect(g, lx, ry, rx, ry + 18, 0x1EFFFFFF, 5)
        text(g, lx + 8, ry + 5, "— Nichts (ausziehen) —", cMut, 0.78f, 0)
        // Sends the category without an id. This row sits above the scrolled area and is always
        // clickable.
        click(lx, ry, rx, ry + 18) {
            PhoneNet.send(JsonObject().apply { addProperty("t", "wardrobe.wear"); addProperty("category", cat) }.toString()) }
        ry += 22
        val rowH = 30
        listTop = ry; listBottom = listBot
        // Content height minus visible height. For example, 10 rows × 34 = 340 against 276 visible
        // gives maxScroll 64.
        maxScroll = (items.size * (rowH + 4) - (listBot - listTop)).coerceAtLeast(0)
        // Re-clamped each frame because the item count can shrink after new data or a tab change.
        scroll = scroll.coerceIn(0, maxScroll)
        // Rows are shifted up by scroll, so the first row starts scroll pixels above listTop.
        g.method_44379(lx, listTop, rx, listBot); ry -= scroll
        for (it in items) {
            // Only rows overlapping the visible band are drawn, but ry advances for every row so
            // positions stay consistent.
            if (ry + rowH > listTop && ry < listBot) {
                val worn = PhoneData.wardrobeWorn[cat] == it.id
                val premium = it.currency.equals("CRYSTAL", true)
                val needBuy = !worn && !it.owned
                roundRect(g, lx, ry, rx, ry + rowH, if (worn) 0x3334C759 else 0x1AFFFFFF, 6)
                if (worn) g.method_25294(lx, ry + 4, lx + 3, ry + rowH - 4, 0xFF34C759.toInt())
                // The gold outline marks only crystal items not yet owned or worn.
                if (premium && needBuy) strokeRoundRect(g, lx, ry, rx, ry + rowH, GOLD, 6, 2)
                text(g, lx + 10, ry + (rowH - 8) / 2, it.name, cInk, 0.92f, 0)
                // Aktion rechts: Anziehen / Kaufen (Preis gross)
                val bw2 = if (needBuy) 100 else 86; val bx0 = rx - bw2 - 6
                if (needBuy) {
                    val priceTxt = "${curSym(it.currency)} ${it.price}"
                    val bg = if (premium) 0x33F0D38A else 0xFF0A84FF.toInt()
                    val fg = if (premium) GOLD else 0xFFFFFFFF.toInt()
                    roundRect(g, bx0, ry + 4, rx - 6, ry + rowH - 4, bg, 6)
                    if (premium) strokeRoundRect(g, bx0, ry + 4, rx - 6, ry + rowH - 4, GOLD, 6, 1)
                    text(g, (bx0 + rx - 6) / 2, ry + (rowH - 11) / 2, priceTxt, fg, 1.25f, 1)
                    // A row is clickable only while its top has not scrolled above listTop. A row
                    // cut off at the bottom stays clickable.
                    if (ry >= listTop) click(bx0, ry + 4, rx - 6, ry + rowH - 4) {
                        PhoneNet.send(JsonObject().apply { addProperty("t", "wardrobe.buy"); addProperty("id", it.id) }.toString()) }
                } else {
                    val lbl = if (worn) "Getragen" else "Anziehen"
                    roundRect(g, bx0, ry + 4, rx - 6, ry + rowH - 4, if (worn) 0x33FFFFFF else 0xFF248A3D.toInt(), 6)
                    text(g, (bx0 + rx - 6) / 2, ry + (rowH - 9) / 2, lbl, cInk, 0.85f, 1)
                    // The worn item gets no click region.
                    if (!worn && ry >= listTop) click(bx0, ry + 4, rx - 6, ry + rowH - 4) {
                        PhoneNet.send(JsonObject().apply { addProperty("t", "wardrobe.wear"); addProperty("id", it.id) }.toString()) }
                }
            }
            ry += rowH + 4
        }
        g.method_44380()
        if (maxScroll > 0) {
            // Thumb length is proportional to the visible share. For example, 276·276/340 = 224,
            // kept between 12 and h.
            val h = listBot - listTop; val thumb = (h * h / (items.size * (rowH + 4))).coerceIn(12, h)
            // For example, scroll 32 of 64 gives a thumb top of listTop + (276−224)·32/64 =
            // listTop + 26.
            val ty = listTop + (h - thumb) * scroll / maxScroll
            roundRect(g, rx - 3, ty, rx - 1, ty + thumb, 0x55FFFFFF, 1)
        }
        if (items.isEmpty()) text(g, lx + (rx - lx) / 2, by + 80, "Keine Teile in dieser Kategorie", cMut, 0.8f, 1)

        // The message shows for 3000 ms after wardrobeMsgAt.
        if (PhoneData.wardrobeMsg.isNotEmpty() && System.currentTimeMillis() - PhoneData.wardrobeMsgAt < 3000)
            text(g, bx + bw / 2, by + bh - 8, PhoneData.wardrobeMsg, 0xFFFFD166.toInt(), 0.8f, 1)

        super.method_25394(g, mouseX, mouseY, pt)
    }

    /**
     * Any currency other than CRYSTAL shows "$".
     */
    private fun curSym(c: String) = if (c.equals("CRYSTAL", true)) "◆" else "$"

    /** Echte Minecraft-Spielerfigur mit deinen angelegten Teilen. */
    private fun drawPreviewReal(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int) {
        roundRect(g, x0, y0, x1, y1, 0xFF0B1220.toInt(), 6)
        // Without a player, only the background box is drawn.
        val player = class_310.method_1551().field_1724 ?: return
        // Any throwable from drawing the figure is swallowed, leaving just the box.
        try {
            val rot = Quaternionf().rotateZ(Math.PI.toFloat())
            val s = (y1 - y0) * 0.42f
            class_490.method_48472(
                g, x0, y0, x1, y1, s, Vector3f(0f, player.method_17682() * 0.42f, 0f),
                rot, Quaternionf(), player)
        } catch (_: Throwable) {}
    }
    private object GuiGraphicsHolder { var g: class_332? = null }

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, a: () -> Unit) { clicks.add(intArrayOf(x0, y0, x1, y1) to a) }
    /**
     * Only button 0 is handled. The first matching region from the end runs after the tap sound,
     * and the click is consumed.
     */
    override fun method_25402(event: class_11909, dbl: Boolean): Boolean {
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            for (i in clicks.indices.reversed()) { val (r, a) = clicks[i]
                if (mx in r[0]..r[2] && my in r[1]..r[3]) { Sfx.tap(); a(); return true } }
        }
        return super.method_25402(event, dbl)
    }
    override fun method_25401(mx: Double, my: Double, sx: Double, sy: Double): Boolean {
        if (maxScroll <= 0) return super.method_25401(mx, my, sx, sy)
        // One wheel step moves 34 px, one row plus its gap. Positive sy scrolls toward the top.
        scroll = (scroll - (sy * 34).toInt()).coerceIn(0, maxScroll); return true
    }
    /**
     * Key code 256 closes the screen; any other key goes to the superclass.
     */
    override fun method_25404(event: class_11908): Boolean { if (event.comp_4795() == 256) { method_25419(); return true }; return super.method_25404(event) }

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // Three fills (a full-height middle strip and two shorter side strips) leave r×r corner
        // notches. The radius is capped at half the smaller side.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c); g.method_25294(x0, y0 + r, x0 + r, y1 - r, c); g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }
    private fun strokeRoundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int, t: Int) {
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        // Four bars of thickness t, with the corners left open like the fill.
        g.method_25294(x0 + r, y0, x1 - r, y0 + t, c); g.method_25294(x0 + r, y1 - t, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + t, y1 - r, c); g.method_25294(x1 - t, y0 + r, x1, y1 - r, c)
    }
    private fun text(g: class_332, x: Int, y: Int, t: String, c: Int, s: Float, align: Int) {
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        // Drawing happens in scaled space, so x is divided by s and w stays unscaled. For example,
        // x 200, s 0.5 and w 40 centred give dx 380, which is 190 on screen.
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w.toFloat(); else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), c, false)
        g.method_51448().popMatrix()
    }
}
