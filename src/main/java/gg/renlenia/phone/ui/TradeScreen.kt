/*
 * Shows a two-sided trade window and turns clicks, scrolls and keys into calls on TradeData.
 * layout() derives every rectangle from the current screen size, and both drawing (method_25394)
 * and click handling (method_25402) call it, so hit boxes and painted areas stay in step. The
 * typed money amount lives in an offscreen text box. Edits schedule a delayed apply through
 * tickCounter and applyAtTick, while leaving the field or pressing ESC or keys 257/335 applies at
 * once. onServerUpdate copies the server amount back only when no typed apply is pending, and
 * method_25432 ends the trade when the screen is removed while TradeData.active is set.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.TradeData
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_11719
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_3675
import net.minecraft.class_437
import net.minecraft.class_9334

/** Handelsfenster: zwei 8×2-Angebotsraster, Geldfelder, Bestätigung und Inventar-/Fahrzeugauswahl. */
class TradeScreen : class_437(class_2561.method_43470("Sicher handeln")) {

    /**
     * Picks which source area is drawn and hit-tested below the tabs. Switching tabs in
     * method_25402 also resets vehScroll to 0.
     */
    private enum class Tab { INVENTORY, VEHICLES }

    /** Alles wird aus der Bildschirmgröße abgeleitet. */
    private data class Layout(
        val ox: Int, val oy: Int, val w: Int, val h: Int,
        val colW: Int, val colGap: Int, val offCell: Int,
        val gridY: Int, val sumY: Int, val moneyY: Int, val confirmY: Int, val tabY: Int, val srcY: Int,
        val invCell: Int, val invX: Int, val fieldX0: Int, val fieldX1: Int,
    )

    private var tab = Tab.INVENTORY
    /**
     * Index of the first garage entry shown. The scroll handler only bounds it below by 0;
     * drawVehicles clamps the upper end against the list size on each frame.
     */
    private var vehScroll = 0

    // Geldfeld: liegt unsichtbar außerhalb, gezeichnet wird es selbst.
    private var moneyBox: class_342? = null
    /**
     * Set only by clicks into or out of the drawn field and by ESC. It controls the border colour
     * and caret, and method_25426 reapplies focus from it after a rebuild.
     */
    private var moneyFocused = false
    /**
     * Last amount sent by applyMoney or adopted in onServerUpdate. It is -1 until method_25426
     * runs, so the first comparison in applyMoney cannot match by accident.
     */
    private var appliedMoney = -1L
    /**
     * Tick at which a typed amount is due to be applied; 0 means nothing is pending.
     * onServerUpdate reads it to avoid overwriting text the user is still typing.
     */
    private var applyAtTick = 0L
    /**
     * Advanced once per method_25393 call. It drives both the apply delay and the caret blink in
     * drawMyMoney.
     */
    private var tickCounter = 0L

    /**
     * ARGB colour ints. Literals whose top byte is above 0x7F are Long in Kotlin, so they need
     * toInt(); cTileBorder fits in Int and needs none.
     */
    private val cInk = 0xFFF2F5FA.toInt()
    private val cMuted = 0xFF97A3B6.toInt()
    private val cBlue = 0xFF066FFE.toInt()
    private val cSun = 0xFFECFE06.toInt()
    private val cGreen = 0xFF5AD17A.toInt()
    private val cRed = 0xFFFF5A5A.toInt()
    private val cGold = 0xFFF5C518.toInt()
    private val cTileBorder = 0x40C2D0E4
    private val cTileFill = 0xC20C1320.toInt()
    private val cPanel = 0xE3080D16.toInt()

    /** Icon-Stacks je Modell, damit sie nicht bei jedem Bild neu gebaut werden. */
    private val stackCache = HashMap<String, class_1799>()

    // ─── Layout ───

    private fun layout(): Layout {
        // Example for a width of 500: w=472, ox=14, colW=(472-18)/2=227, offer cell=(223/8)=27 and
        // inventory cell=452/9=50, both under their caps.
        val w = (field_22789 - 28).coerceIn(360, 1600)
        val ox = (field_22789 - w) / 2
        val colGap = 18
        val colW = (w - colGap) / 2
        var off = ((colW - 4) / OFF_COLS).coerceAtMost(OFF_MAX)
        var inv = ((w - 20) / 9).coerceAtMost(INV_MAX)

        // Falls auch die Höhe zu klein ist: gleichmäßig verkleinern statt abzuschneiden.
        val chrome = HEADER_H + GRID_GAP + SUMMARY_H + MONEY_H + CONFIRM_H + TAB_H + 16
        // chrome is 34+16+13+34+30+26+16=169 px of fixed rows. For a height of 400, budget=215
        // while needed=2*27+4*50=254, so f≈0.846 gives off=22 and inv=42, which together need 212
        // px.
        val budget = field_22790 - 16 - chrome
        val needed = 2 * off + 4 * inv
        if (needed > budget && needed > 0) {
            val f = budget.toFloat() / needed
            off = (off * f).toInt(); inv = (inv * f).toInt()
        }
        // The 12 px floor applies after scaling, so on very small screens the panel can still be
        // taller than the screen. oy's floor of 8 then keeps the top edge visible.
        off = off.coerceAtLeast(12); inv = inv.coerceAtLeast(12)

        // With the example above, h=169+44+168=381, which gives oy=(400-381)/2=9.
        val h = chrome + 2 * off + 4 * inv
        val oy = ((field_22790 - h) / 2).coerceAtLeast(8)

        // Rows stack in a fixed order: header, gap, two offer rows, summary, money, confirm, tabs,
        // then the source area. Changing one height shifts every row below it.
        val gridY = oy + HEADER_H + GRID_GAP
        val sumY = gridY + 2 * off + 2
        val moneyY = sumY + SUMMARY_H
        val confirmY = moneyY + MONEY_H
        val tabY = confirmY + CONFIRM_H
        val srcY = tabY + TAB_H
        // Centres the nine inventory columns inside the window width.
        val invX = ox + (w - 9 * inv) / 2
        // The visible money field ends at the right edge of the left column and is colW-96 wide,
        // clamped to 90..260. For colW=227 it is 131 px wide and starts at ox+96.
        val fieldW = (colW - 96).coerceIn(90, 260)
        // Arguments are positional and must follow the Layout field order.
        return Layout(ox, oy, w, h, colW, colGap, off, gridY, sumY, moneyY, confirmY, tabY, srcY, inv, invX, ox + colW - fieldW, ox + colW)
    }

    /**
     * Creates the money box at -9999,-9999 so it can take input while drawMyMoney paints the
     * visible field. The box gets maxDigits() and a predicate that accepts only all-digit strings;
     * an empty string passes because all() on an empty string is true.
     */
    override fun method_25426() {
        val box = class_342(this.field_22793, -9999, -9999, 100, 18, class_2561.method_43470("0"))
        box.method_1880(maxDigits())
        box.method_1890 { s -> s.all { it in '0'..'9' } }
        box.method_1858(false)
        // A zero amount is shown as empty text, so drawMyMoney shows its placeholder instead of
        // "0".
        box.method_1852(if (TradeData.myMoney > 0) TradeData.myMoney.toString() else "")
        appliedMoney = TradeData.myMoney
        // Getippte Beträge gehen erst nach APPLY_DELAY_TICKS an den Server.
        box.method_1863 { v ->
            val digits = v.filter { it in '0'..'9' }.take(maxDigits())
            if (digits != v) box.method_1852(digits)
            else applyAtTick = if (parse(digits) == TradeData.myMoney) 0L else tickCounter + APPLY_DELAY_TICKS
        }
        method_37063(box)
        moneyBox = box
        // Restores focus to the new box when the field had focus before the rebuild.
        if (moneyFocused) method_25395(box)
    }

    // init() baut das Feld beim Größenwechsel neu; der getippte Betrag bleibt erhalten.
    override fun method_25410(mc: class_310, w: Int, h: Int) {
        // super rebuilds through method_25426, which resets the text to TradeData.myMoney. The
        // typed text is saved here and written back afterwards.
        val keep = moneyBox?.method_1882() ?: ""
        super.method_25410(mc, w, h)
        moneyBox?.method_1852(keep)
    }

    override fun method_25393() {
        tickCounter++
        if (applyAtTick != 0L && tickCounter >= applyAtTick) {
            applyAtTick = 0L
            applyMoney()
        }
        super.method_25393()
    }

    /**
     * Number of decimal digits in the limit. A limit of 250000 allows 6 digits.
     */
    private fun maxDigits(): Int = TradeData.limit().toString().length
    /**
     * toLongOrNull returns null for empty or overflowing text, such as 20 digits, and this maps
     * that case to 0.
     */
    private fun parse(v: String): Long = v.toLongOrNull()?.coerceAtLeast(0L) ?: 0L

    private fun applyMoney() {
        val box = moneyBox ?: return
        val raw = parse(box.method_1882())
        // Example with a limit of 5000: typing 7200 gives v=5000, and the box is rewritten to
        // "5000". A result of 0 clears the box instead.
        val v = raw.coerceIn(0L, TradeData.limit())
        if (v != raw) box.method_1852(if (v > 0) v.toString() else "")
        // Sends nothing only when the value matches both the last sent amount and the server
        // amount. If the server has changed myMoney in the meantime, the value is sent again.
        if (v == appliedMoney && v == TradeData.myMoney) return
        appliedMoney = v
        TradeData.money(v)
        Sfx.tap()
    }

    // ─── Icons ────────────────────────────────────────────────────────────

    private fun iconStack(ns: String, path: String, glint: Boolean): class_1799 {
        // Builds one stack of a fixed item and sets two data components on it from ns/path and, if
        // requested, the glint flag. getOrPut stores the result for later frames.
        val key = "$ns:$path:$glint"
        return stackCache.getOrPut(key) {
            val st = class_1799(class_1802.field_8407)
            st.method_57379(class_9334.field_54199, class_2960.method_60655(ns, path))
            if (glint) st.method_57379(class_9334.field_49641, true)
            st
        }
    }

    private fun drawIcon(g: class_332, stack: class_1799, cx: Int, cy: Int, size: Int) {
        // Renders the 16 px item scaled to size, centred on cx,cy. The origin moves to the centre
        // and the item is drawn at -8,-8; an offer cell of 27 gives size 17 and a scale of 1.0625.
        val s = size.toFloat() / 16f
        g.method_51448().pushMatrix()
        g.method_51448().translate(cx.toFloat(), cy.toFloat())
        g.method_51448().scale(s, s)
        // runCatching swallows render exceptions, so popMatrix always runs and the matrix stack
        // stays balanced.
        runCatching { g.method_51427(stack, -8, -8) }
        g.method_51448().popMatrix()
    }

    /**
     * German grouping uses dots, so 1234567 becomes "1.234.567".
     */
    private fun money(v: Long): String = "%,d".format(Locale.GERMANY, v)

    // ─── Zeichnen ─────────────────────────────────────────────────────────

    override fun method_25420(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Eigener Hintergrund: Abdunkelung plus Verlauf oben und unten.
        g.method_25294(0, 0, field_22789, field_22790, 0x99070B12.toInt())
        // Each gradient band covers one fifth of the screen height.
        val vh = field_22790 / 5
        g.method_25296(0, 0, field_22789, vh, 0x40000000, 0x00000000)
        g.method_25296(0, field_22790 - vh, field_22789, field_22790, 0x00000000, 0x50000000)
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Computed once per frame. Every draw helper below receives this same geometry.
        val L = layout()

        // Das Fenster: Schatten, Fläche, blaue Kante oben, heller Verlauf.
        roundRect(g, L.ox - 12, L.oy - 8, L.ox + L.w + 12, L.oy + L.h + 8, 0x40000000, 16)
        roundRect(g, L.ox - 10, L.oy - 6, L.ox + L.w + 10, L.oy + L.h + 6, cPanel, 14)
        roundRect(g, L.ox - 10, L.oy - 6, L.ox + L.w + 10, L.oy - 3, cBlue, 2)
        g.method_25296(L.ox - 8, L.oy - 4, L.ox + L.w + 8, L.oy + HEADER_H, 0x12FFFFFF, 0x00000000)

        // Everything in the window is drawn after the panel so it sits on top of it.
        drawHeader(g, L)

        val myX = L.ox
        // The partner column starts after the left column plus the 18 px gap; offerIndexAt and
        // hoverText use the same offset.
        val theirX = L.ox + L.colW + L.colGap
        drawOfferPanel(g, L, myX, "DEIN ANGEBOT", TradeData.mine, TradeData.myMoney, true, mouseX, mouseY)
        drawOfferPanel(g, L, theirX, "SEIN ANGEBOT", TradeData.theirs, TradeData.theirMoney, false, mouseX, mouseY)

        drawMyMoney(g, L)
        drawTheirMoney(g, L, theirX)

        drawConfirm(g, L, mouseX, mouseY)
        drawPartnerStatus(g, L, theirX)

        drawTabs(g, L, mouseX, mouseY)
        if (tab == Tab.INVENTORY) drawInventory(g, L, mouseX, mouseY)
        else drawVehicles(g, L, mouseX, mouseY)

        super.method_25394(g, mouseX, mouseY, partialTick) // das Geldfeld selbst
        // The tooltip is drawn last so no tile or text covers it.
        drawHover(g, L, mouseX, mouseY)
    }

    private fun drawHeader(g: class_332, L: Layout) {
        // Links: Marke + Titel.  Rechts: der Handelspartner mit seinem Kopf.
        text(g, L.ox, L.oy + 4, "marktplatz.example", cInk, 1.7f, 0)
        // text() draws at 1.7× scale, so the unscaled width is multiplied to match. The yellow
        // underline then spans the title exactly.
        val brandW = (field_22793.method_27525(brandComp("marktplatz.example")) * 1.7f).toInt()
        g.method_25294(L.ox, L.oy + 24, L.ox + brandW, L.oy + 26, cSun)
        text(g, L.ox + brandW + 10, L.oy + 12, "SICHERER HANDEL", cMuted, 0.95f, 0)

        val name = TradeData.partner.ifBlank { "Partner" }
        // The partner name is right-aligned at the window edge. The head is placed its scaled
        // width plus 6 px further left.
        val nameW = (field_22793.method_27525(brandComp(name)) * 1.15f).toInt()
        val headSize = 20
        text(g, L.ox + L.w, L.oy + 4, name, cInk, 1.15f, 2)
        text(g, L.ox + L.w, L.oy + 18, "HANDELSPARTNER", cMuted, 0.8f, 2)
        drawPartnerHead(g, L.ox + L.w - nameW - headSize - 6, L.oy + 3, headSize)
    }

    private fun drawPartnerHead(g: class_332, x: Int, y: Int, s: Int) {
        val uuid = TradeData.partnerUuid
        roundRect(g, x - 2, y - 2, x + s + 2, y + s + 2, cTileBorder, 4)
        roundRect(g, x - 1, y - 1, x + s + 1, y + s + 1, cTileFill, 3)
        if (uuid.isBlank()) return
        // request is repeated on every frame until locFor returns a location. Until then only the
        // empty frame is drawn.
        val tex = HeadCache.locFor(uuid) // null, bis der Skin da ist
        if (tex != null) HeadCache.drawHead(g, tex, x, y, s)
        else HeadCache.request(uuid)
    }

    private fun drawOfferPanel(
        g: class_332, L: Layout, x: Int, title: String,
        entries: List<TradeData.Entry>, cash: Long, mine: Boolean, mx: Int, my: Int,
    ) {
        text(g, x + 2, L.gridY - 13, title, if (mine) cInk else cMuted, 0.9f, 0)
        text(g, x + L.colW - 2, L.gridY - 13, "${entries.size}/${TradeData.maxEntries}", cMuted, 0.8f, 2)

        // The grid is 8 cells wide and centred in the column. Cell i sits at column i%8 and row
        // i/8, and entries beyond index 15 are not drawn.
        val gw = 8 * L.offCell
        val gx = x + (L.colW - gw) / 2
        val gy1 = L.gridY + 2 * L.offCell
        // Ein Kasten um den Schacht  "hier wird gegeben / hier zeigt's der Partner".
        roundRect(g, gx - 5, L.gridY - 5, gx + gw + 5, gy1 + 5, 0x33101B2C, 8)
        if (mine) g.method_25294(gx - 5, L.gridY - 5, gx - 3, gy1 + 5, cBlue)

        for (i in 0 until OFF_COLS * OFF_ROWS) {
            val cx = gx + (i % 8) * L.offCell
            val cy = L.gridY + (i / 8) * L.offCell
            // Only the player's own grid highlights on hover, since only that side reacts to
            // clicks in method_25402.
            val hov = mine && inBox(mx, my, cx, cy, L.offCell, L.offCell)
            slotTile(g, cx + 1, cy + 1, cx + L.offCell - 1, cy + L.offCell - 1, hov)
            val e = entries.getOrNull(i) ?: continue
            drawIcon(g, iconStack(e.ns, e.path, e.glint), cx + L.offCell / 2, cy + L.offCell / 2, L.offCell - 10)
            // Vehicle entries get a gold marker instead of a count, and item entries with amount 1
            // show no number.
            when {
                e.kind == "veh" -> roundRect(g, cx + 4, cy + 4, cx + 10, cy + 10, cGold, 2)
                e.amount > 1 -> text(g, cx + L.offCell - 4, cy + L.offCell - 13, "${e.amount}", cInk, 0.9f, 2)
            }
        }

        // Warnung, wenn der Partner nichts gibt, ich aber schon.
        val empty = entries.isEmpty() && cash <= 0L
        val iGive = TradeData.mine.isNotEmpty() || TradeData.myMoney > 0
        // The warning appears only in the partner column when the partner offers neither entries
        // nor money while the player offers something. In that case it replaces the summary.
        val warn = !mine && empty && iGive
        text(
            g, x + 2, L.sumY,
            if (warn) "\u26A0  gibt dir NICHTS zur\u00FCck" else summary(entries, cash),
            if (warn) cRed else if (mine) cMuted else cInk, 0.8f, 0,
        )
    }

    /** Zählt statt zu listen. */
    private fun summary(entries: List<TradeData.Entry>, cash: Long): String {
        // Item amounts are summed, while vehicles are counted as entries. Kinds other than "item"
        // and "veh" appear in neither figure.
        val items = entries.filter { it.kind == "item" }.sumOf { it.amount }
        val vehicles = entries.filter { it.kind == "veh" }
        val parts = ArrayList<String>(4)
        if (items > 0) parts.add("$items Gegenst\u00E4nde".let { if (items == 1) "1 Gegenstand" else it })
        if (vehicles.isNotEmpty())
            parts.add(if (vehicles.size == 1) "1 Fahrzeug" else "${vehicles.size} Fahrzeuge")
        if (cash > 0) parts.add("${money(cash)} $")
        if (vehicles.isNotEmpty()) {
            // Geschätzter Gesamtwert: Geld plus Fahrzeugwerte.
            parts.add("Wert \u2248 ${money(cash + vehicles.sumOf { it.price })} $")
        }
        return if (parts.isEmpty()) "nichts" else parts.joinToString("  \u00B7  ")
    }

    private fun drawMyMoney(g: class_332, L: Layout) {
        val box = moneyBox ?: return
        val y = L.moneyY

        text(g, L.ox + 2, y + 9, "DEIN GELD", cMuted, 0.85f, 0)

        val fy0 = y + 3; val fy1 = y + 27
        roundRect(g, L.fieldX0, fy0, L.fieldX1, fy1, if (moneyFocused) cBlue else cTileBorder, 6)
        roundRect(g, L.fieldX0 + 1, fy0 + 1, L.fieldX1 - 1, fy1 - 1, cTileFill, 5)

        // Rechts ausgerichtet  der Betrag wächst nach links, das Dollarzeichen ist fest.
        text(g, L.fieldX1 - 8, fy0 + 7, "$", cGold, 1.05f, 2)

        // The box holds bare digits, and the display formats them with grouping dots.
        val v = box.method_1882()
        val tx = L.fieldX1 - 24
        if (v.isEmpty()) {
            text(g, L.fieldX0 + 10, fy0 + 8, "Betrag eingeben", 0xFF5B6880.toInt(), 0.85f, 0)
        } else {
            text(g, tx, fy0 + 6, money(parse(v)), cInk, 1.15f, 2)
        }
        // The caret shows for 6 ticks and hides for 6. It always sits just left of the
        // right-aligned number, whose scaled width tw is measured with the same formatting.
        if (moneyFocused && (tickCounter / 6) % 2 == 0L) {
            val tw = if (v.isEmpty()) 0 else (field_22793.method_27525(brandComp(money(parse(v)))) * 1.15f).toInt()
            g.method_25294(tx - tw - 3, fy0 + 6, tx - tw - 1, fy1 - 7, cInk)
        }

        val typed = parse(v)
        // The first matching case wins. For example, typed 300 against a server amount of 200
        // shows the pending message even if 300 would exceed the balance.
        val (state, color) = when {
            typed != TradeData.myMoney -> "wird \u00FCbernommen \u2026" to cSun
            TradeData.myMoney > TradeData.balance -> "nicht genug Geld" to cRed
            TradeData.myMoney >= TradeData.limit() -> "H\u00f6chstbetrag: ${money(TradeData.limit())} $" to cSun
            else -> "Konto: ${money(TradeData.balance)} $  \u00B7  max ${money(TradeData.limit())} $" to cMuted
        }
        text(g, L.ox + 2, y + 21, state, color, 0.8f, 0)
    }

    private fun drawTheirMoney(g: class_332, L: Layout, x: Int) {
        val y = L.moneyY
        text(g, x + 2, y + 9, "SEIN GELD", cMuted, 0.85f, 0)
        text(g, x + L.colW - 2, y + 5, "${money(TradeData.theirMoney)} $", cGold, 1.5f, 2)
    }

    private fun drawConfirm(g: class_332, L: Layout, mx: Int, my: Int) {
        // Draws 24 px tall from confirmY+2, the same box method_25402 tests for clicks.
        val h = CONFIRM_H - 4
        val on = TradeData.myConfirm
        val poor = TradeData.myMoney > TradeData.balance
        val locked = TradeData.lockRemaining() > 0
        val hov = inBox(mx, my, L.ox, L.confirmY + 2, L.colW, 24)
        // Background priority is: not enough money, then locked, then confirmed, then hover. The
        // label checks confirmed before locked.
        val base = when {
            poor -> 0x66445266
            locked -> 0x66806A12
            on -> 0xFF1E7A3C.toInt()
            hov -> brighten(cBlue)
            else -> cBlue
        }
        roundRect(g, L.ox, L.confirmY + 2, L.ox + L.colW, L.confirmY + h, base, 7)
        val t = when {
            on -> "\u2714  BEST\u00C4TIGT"
            locked -> "ANGEBOT GE\u00C4NDERT \u2014 KURZ PR\u00DCFEN"
            else -> "BEST\u00C4TIGEN"
        }
        text(g, L.ox + L.colW / 2, L.confirmY + 8, t, if (poor) cMuted else 0xFFFFFFFF.toInt(), 1.05f, 1)
    }

    private fun drawPartnerStatus(g: class_332, L: Layout, x: Int) {
        val h = CONFIRM_H - 4
        val on = TradeData.theirConfirm
        roundRect(g, x, L.confirmY + 2, x + L.colW, L.confirmY + h, if (on) 0x335AD17A else 0x22FFFFFF, 7)
        val t = if (on) "\u2714  PARTNER HAT BEST\u00C4TIGT" else "PARTNER W\u00C4HLT NOCH \u2026"
        text(g, x + L.colW / 2, L.confirmY + 8, t, if (on) cGreen else cMuted, 0.95f, 1)
    }

    /**
     * The vehicle label includes the garage count, so its width changes with that count. drawTabs
     * and method_25402 both measure through tabWidth, so positions still match.
     */
    private fun tabDefs(): List<Pair<String, Tab>> = listOf(
        "INVENTAR" to Tab.INVENTORY,
        "FAHRZEUGE (${TradeData.garage.size})" to Tab.VEHICLES,
    )

    /**
     * Text width at the 0.85 scale used for labels, plus 22 px padding.
     */
    private fun tabWidth(label: String): Int = (field_22793.method_27525(brandComp(label)) * 0.85f).toInt() + 22

    private fun drawTabs(g: class_332, L: Layout, mx: Int, my: Int) {
        var x = L.ox
        for ((label, t) in tabDefs()) {
            val w = tabWidth(label)
            val sel = tab == t
            val hov = inBox(mx, my, x, L.tabY, w, TAB_H - 5)
            roundRect(g, x, L.tabY, x + w, L.tabY + TAB_H - 5,
                if (sel) cBlue else if (hov) 0x33FFFFFF else 0x1AFFFFFF, 5)
            text(g, x + w / 2, L.tabY + 5, label, if (sel) 0xFFFFFFFF.toInt() else cMuted, 0.85f, 1)
            // The 6 px gap must match the one in the click loop of method_25402.
            x += w + 6
        }
        // Bedienhinweis je Reiter.
        val hint = if (tab == Tab.INVENTORY) "Links +1  \u00B7  Shift +5  \u00B7  Rechts alles"
        else "Klick legt das Fahrzeug ins Angebot"
        text(g, L.ox + L.w - 2, L.tabY + 5, hint, cMuted, 0.8f, 2)
    }

    private fun drawInventory(g: class_332, L: Layout, mx: Int, my: Int) {
        // May be null. In that case only empty tiles are drawn, and a failing method_5438 also
        // counts as an empty slot.
        val inv = class_310.method_1551().field_1724?.method_31548()

        // Ein zusammenhängendes Raster hier unten  die Hotbar ist Teil von ihm,
        // nur durch eine Linie abgesetzt.
        val gy1 = L.srcY + 4 * L.invCell + 6
        roundRect(g, L.invX - 8, L.srcY - 6, L.invX + 9 * L.invCell + 8, gy1 + 2, 0x33101B2C, 8)

        // Trennlinie über der Hotbar.
        val hbY = L.srcY + 3 * L.invCell + 2
        g.method_25294(L.invX + 2, hbY, L.invX + 9 * L.invCell - 2, hbY + 1, 0x88ECFE06.toInt())

        for (i in 0 until 36) {
            val slot = invSlotAt(i)
            val cx = L.invX + (i % 9) * L.invCell
            // For display index i=27, invSlotAt gives slot 0, labelled "1", at
            // srcY+3*invCell+HOTBAR_GAP.
            val cy = invRowY(L, i)
            val hov = inBox(mx, my, cx, cy, L.invCell, L.invCell)
            slotTile(g, cx + 1, cy + 1, cx + L.invCell - 1, cy + L.invCell - 1, hov)

            if (i >= 27) {
                text(g, cx + 5, cy + 4, "${i - 26}", 0x66ECFE06, 0.75f, 0)
            }
            val st = inv?.let { runCatching { it.method_5438(slot) }.getOrNull() } ?: continue
            if (st.method_7960()) continue
            drawIcon(g, st, cx + L.invCell / 2, cy + L.invCell / 2, L.invCell - 12)
            if (st.method_7947() > 1) text(g, cx + L.invCell - 4, cy + L.invCell - 14, "${st.method_7947()}", cInk, 0.95f, 2)

            // Grün + Zahl: diese Stapel sind schon im Angebot.
            val offered = TradeData.mine.firstOrNull { it.kind == "item" && it.slot == slot }
            if (offered != null) {
                roundRect(g, cx + 1, cy + 1, cx + L.invCell - 1, cy + L.invCell - 1, 0x2A5AD17A, 5)
                border(g, cx + 1, cy + 1, cx + L.invCell - 1, cy + L.invCell - 1, 1, cGreen)
                text(g, cx + 5, cy + 4, "${offered.amount}", cGreen, 0.9f, 0)
            }
        }
    }

    private fun drawVehicles(g: class_332, L: Layout, mx: Int, my: Int) {
        val list = TradeData.garage
        // Example: invCell 42 gives areaH 174 and rows=174/32=5.
        val areaH = 4 * L.invCell + 6  // gleich hoch wie das Inventar  das Raster springt nicht
        roundRect(g, L.ox, L.srcY - 6, L.ox + L.w, L.srcY + areaH + 2, 0x33101B2C, 8)

        if (list.isEmpty()) {
            text(g, L.ox + L.w / 2, L.srcY + areaH / 2 - 6, "Du besitzt noch kein Fahrzeug.", cMuted, 0.95f, 1)
            return
        }

        val rows = (areaH / VEH_ROW_H).coerceAtLeast(1)
        // With 8 vehicles and 5 rows, vehScroll is limited to 0..3. This clamp also bounds the
        // value set by scrolling.
        vehScroll = vehScroll.coerceIn(0, max(0, list.size - rows))
        for (i in 0 until min(rows, list.size - vehScroll)) {
            val v = list[vehScroll + i]
            val y = L.srcY + i * VEH_ROW_H
            // Vehicles marked out get no hover tint. A click on them only plays the deny sound.
            val hov = inBox(mx, my, L.ox + 6, y, L.w - 12, VEH_ROW_H - 4)
            roundRect(g, L.ox + 6, y, L.ox + L.w - 6, y + VEH_ROW_H - 4,
                if (hov && !v.out) 0x33066FFE else 0x22FFFFFF, 6)
            if (v.offered) g.method_25294(L.ox + 6, y, L.ox + 9, y + VEH_ROW_H - 4, cGreen)
            else if (v.out) g.method_25294(L.ox + 6, y, L.ox + 9, y + VEH_ROW_H - 4, cRed)

            drawIcon(g, iconStack(v.ns, v.path, glint = false), L.ox + 32, y + 14, 26)
            text(g, L.ox + 54, y + 5, v.name, if (v.out) cMuted else cInk, 1.05f, 0)
            val sub = if (v.out) "steht drau\u00DFen \u2014 erst einparken" else "Wert ${money(v.price)} $"
            text(g, L.ox + 54, y + 18, sub, cMuted, 0.8f, 0)

            val tag = when {
                v.offered -> "\u2714 IM ANGEBOT"
                v.out -> "GESPERRT"
                else -> "ANBIETEN"
            }
            text(g, L.ox + L.w - 16, y + 10, tag,
                if (v.offered) cGreen else if (v.out) cRed else cSun, 0.9f, 2)
        }
        // The pager appears only when not all entries fit. With 8 vehicles, 5 rows and scroll 3 it
        // reads "4–8 von 8".
        if (list.size > rows) {
            text(g, L.ox + L.w - 6, L.srcY + areaH + 4,
                "${vehScroll + 1}\u2013${min(list.size, vehScroll + rows)} von ${list.size}  \u00B7  Mausrad",
                cMuted, 0.75f, 2)
        }
    }

    private fun drawHover(g: class_332, L: Layout, mx: Int, my: Int) {
        val what = hoverText(L, mx, my) ?: return
        val w = (field_22793.method_27525(brandComp(what)) * 0.85f).toInt() + 12
        // Keeps the tooltip at least 4 px from the right screen edge and at least 4 px from the
        // top.
        val x = (mx + 12).coerceAtMost(field_22789 - w - 4)
        val y = (my - 16).coerceAtLeast(4)
        roundRect(g, x, y, x + w, y + 16, 0xF2060B14.toInt(), 4)
        border(g, x, y, x + w, y + 16, 1, cTileBorder)
        text(g, x + 6, y + 4, what, cInk, 0.85f, 0)
    }

    private fun hoverText(L: Layout, mx: Int, my: Int): String? {
        // Checked in order: own grid, then partner grid, then inventory. An empty own cell returns
        // null at once.
        offerIndexAt(L, L.ox, mx, my)?.let { i ->
            val e = TradeData.mine.getOrNull(i) ?: return null
            return if (e.kind == "veh") "${e.name}  \u00B7  Klick = zur\u00FCckziehen"
            else "${e.name}  \u00B7  Links \u22121 \u00B7 Shift \u22125 \u00B7 Rechts alles"
        }
        offerIndexAt(L, L.ox + L.colW + L.colGap, mx, my)?.let { i ->
            return TradeData.theirs.getOrNull(i)?.name
        }
        if (tab == Tab.INVENTORY) {
            invIndexAt(L, mx, my)?.let { slot ->
                val st = runCatching {
                    class_310.method_1551().field_1724?.method_31548()?.method_5438(slot)
                }.getOrNull()
                if (st != null && !st.method_7960()) return st.method_7964().string
            }
        }
        return null
    }

    /**
     * Half-open box: the right and bottom edges are outside.
     */
    private fun inBox(mx: Int, my: Int, x: Int, y: Int, w: Int, h: Int) =
        mx >= x && my >= y && mx < x + w && my < y + h

    // ─── Eingabe ──────────────────────────────────────────────────────────

    private fun shiftDown(): Boolean = runCatching {
        // True if either of two key codes is pressed on the window. Any exception yields false.
        val w = class_310.method_1551().method_22683()
        class_3675.method_15987(w, 340) || class_3675.method_15987(w, 344)
    }.getOrDefault(false)

    /**
     * Uses the same centring as drawOfferPanel. With gx=100 and cells of 27, a point 60 px right
     * and 30 px down gives c=2, r=1 and index 10.
     */
    private fun offerIndexAt(L: Layout, x: Int, mx: Int, my: Int): Int? {
        val gw = 8 * L.offCell
        val gx = x + (L.colW - gw) / 2
        if (!inBox(mx, my, gx, L.gridY, gw, 2 * L.offCell)) return null
        val c = (mx - gx) / L.offCell
        val r = (my - L.gridY) / L.offCell
        return (r * 8 + c).takeIf { it in 0 until 16 }
    }

    // Hauptinventar (Slots 9–35) zuerst, die Hotbar (0–8) als letzte Reihe.
    private fun invSlotAt(i: Int): Int = if (i < 27) i + 9 else i - 27

    /**
     * The hotbar row is pushed down by HOTBAR_GAP, so the 6 px strip above it belongs to no cell.
     */
    private fun invRowY(L: Layout, i: Int): Int =
        L.srcY + (i / 9) * L.invCell + (if (i >= 27) HOTBAR_GAP else 0)

    /**
     * Returns the inventory slot number, not the display index. Points in the gaps give null.
     */
    private fun invIndexAt(L: Layout, mx: Int, my: Int): Int? {
        for (i in 0 until 36) {
            val cx = L.invX + (i % 9) * L.invCell
            val cy = invRowY(L, i)
            if (inBox(mx, my, cx, cy, L.invCell, L.invCell)) return invSlotAt(i)
        }
        return null
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
        // Button value 1 counts as the right button; every other value is handled as a left click.
        val right = event.method_74245() == 1
        val L = layout()
        val shift = shiftDown()

        // Fokus gehört nur dem Geldfeld  klickt man woanders hin, zieht es sich zurück.
        val inField = inBox(mx, my, L.fieldX0, L.moneyY + 3, L.fieldX1 - L.fieldX0, 24)
        // Clicking anywhere while the field has focus removes focus and applies the amount at
        // once, and that click is still handled below.
        if (inField != moneyFocused) {
            moneyFocused = inField
            method_25395(if (inField) moneyBox else null)
            // Weg vom Feld: Betrag sofort übernehmen.
            if (!inField) { applyAtTick = 0L; applyMoney() }
            if (inField) Sfx.tap()
        }
        // Clicks inside the field are consumed so nothing behind it reacts.
        if (inField) return true

        // Meine Seite  Klick bzw. Shift/Rechts nehmen wieder zurück.
        offerIndexAt(L, L.ox, mx, my)?.let { i ->
            val e = TradeData.mine.getOrNull(i) ?: return true
            if (e.kind == "veh") TradeData.vehicleRemove(e.id)
            else TradeData.retract(i, if (right) -64 else if (shift) -5 else -1)
            Sfx.tap()
            return true
        }

        // Bestätigen.
        if (inBox(mx, my, L.ox, L.confirmY + 2, L.colW, 24)) {
            // Refused while the offered money exceeds the balance or the lock is still running,
            // matching the grey and amber states in drawConfirm.
            if (TradeData.myMoney <= TradeData.balance && TradeData.lockRemaining() <= 0) {
                TradeData.confirm(); Sfx.confirm()
            } else Sfx.deny()
            return true
        }

        var tx = L.ox
        for ((label, t) in tabDefs()) {
            val w = tabWidth(label)
            if (inBox(mx, my, tx, L.tabY, w, TAB_H - 5)) {
                tab = t; vehScroll = 0; Sfx.tap(); return true
            }
            tx += w + 6
        }

        // Inventar  Links +1, Shift +5, Rechts alles.
        if (tab == Tab.INVENTORY) {
            // Adds 64 with a right click, 5 with shift and 1 otherwise, for the slot under the
            // cursor.
            invIndexAt(L, mx, my)?.let {
                TradeData.offer(it, if (right) 64 else if (shift) 5 else 1)
                Sfx.tap(); return true
            }
        } else {
            // Must match the row count in drawVehicles. If garage shrank below vehScroll, the loop
            // is empty.
            val rows = ((4 * L.invCell + 6) / VEH_ROW_H).coerceAtLeast(1)
            for (i in 0 until min(rows, TradeData.garage.size - vehScroll)) {
                if (inBox(mx, my, L.ox + 6, L.srcY + i * VEH_ROW_H, L.w - 12, VEH_ROW_H - 4)) {
                    val v = TradeData.garage[vehScroll + i]
                    if (v.out) Sfx.deny() else {
                        if (v.offered) TradeData.vehicleRemove(v.id) else TradeData.vehicleAdd(v.id)
                        Sfx.tap()
                    }
                    return true
                }
            }
        }
        // Anything not handled above goes to the base handler.
        return super.method_25402(event, doubleClick)
    }

    override fun method_25401(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (tab == Tab.VEHICLES) {
            // Scrolling up (positive scrollY) moves the list toward the start; from 3, one step
            // gives 2. The upper bound is applied on the next draw.
            vehScroll = (vehScroll - scrollY.toInt()).coerceAtLeast(0)
            return true
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY)
    }

    override fun method_25404(event: class_11908): Boolean {
        when (event.comp_4795()) {
            // ESC in einem Feld beendet nur die Eingabe, die Verhandlung bleibt offen.
            256 -> {
                // ESC first leaves the money field and applies its value; only a second ESC closes
                // the screen.
                if (moneyFocused) {
                    moneyFocused = false; method_25395(null); applyAtTick = 0L; applyMoney()
                    return true
                }
                method_25419(); return true
            }
            257, 335 -> {
                // Applies at once while focused; otherwise the key goes to the base handler.
                if (moneyFocused) { applyAtTick = 0L; applyMoney(); return true }
            }
        }
        return super.method_25404(event)
    }

    /** Übernimmt den Betrag vom Server, solange keine getippte Eingabe aussteht. */
    fun onServerUpdate() {
        // Does nothing before method_25426 has created the box.
        val box = moneyBox ?: return
        if (applyAtTick != 0L) return // noch uncommittetes Tippen gehört der Person
        appliedMoney = TradeData.myMoney
        // Zero becomes empty text, as in method_25426. The box is only rewritten when its text
        // differs.
        val want = if (TradeData.myMoney > 0) TradeData.myMoney.toString() else ""
        if (box.method_1882() != want) box.method_1852(want)
    }

    override fun method_25432() {
        // Clears the flag before calling close, so close runs only while the trade is still marked
        // active.
        if (TradeData.active) {
            TradeData.active = false
            TradeData.close()
        }
        super.method_25432()
    }

    override fun method_25419() { class_310.method_1551().method_1507(null) }

    override fun method_25421(): Boolean = false

    // ─── Komponenten ───────────────────────────────────────────────────────

    private fun brandComp(t: String): class_2561 =
        class_2561.method_43470(t).method_27696(class_2583.field_24360.method_27704(class_11719.class_11721(UI_FONT)))
    /**
     * Scales the matrix by s and divides the coordinates by s, so x and y stay in unscaled pixels.
     * Align 1 centres and align 2 right-aligns: with s=2, x=100 and width 40, align 2 gives dx=10,
     * so the text spans 20..100 on screen.
     */
    private fun text(g: class_332, x: Int, y: Int, t: String, color: Int, s: Float, align: Int) {
        val c = brandComp(t)
        g.method_51448().pushMatrix()
        g.method_51448().scale(s, s)
        val w = field_22793.method_27525(c)
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51439(field_22793, c, dx.toInt(), (y / s).toInt(), color, true)
        g.method_51448().popMatrix()
    }

    /** Rechteck mit abgerundeten Ecken, zeilenweise gefüllt. */
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
        // Empty or inverted rectangles draw nothing.
        if (x1 <= x0 || y1 <= y0) return
        // The radius is limited to half the shorter side. A radius of 0 draws a plain rectangle.
        val r = rr.coerceIn(0, min((x1 - x0) / 2, (y1 - y0) / 2))
        if (r <= 0) { g.method_25294(x0, y0, x1, y1, color); return }
        g.method_25294(x0, y0 + r, x1, y1 - r, color)
        for (i in 0 until r) {
            // Each corner row is inset by r minus the circle's half-width at the row centre. For
            // r=4 the rows get insets 2, 1, 0 and 0.
            val dx = r - kotlin.math.sqrt((r.toDouble() * r - (r - i - 0.5).let { it * it }).coerceAtLeast(0.0))
            val inset = Math.round(dx).toInt()
            g.method_25294(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color)
            g.method_25294(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color)
        }
    }

    private fun slotTile(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, hovered: Boolean) {
        // Three layers: a shadow offset by (1,2), the border, then the fill shrunk by 1 px with
        // radius 4.
        val r = 5
        // Schatten.
        roundRect(g, x0 + 1, y0 + 2, x1 + 1, y1 + 2, 0x30000000, r)
        roundRect(g, x0, y0, x1, y1, if (hovered) cBlue else cTileBorder, r)
        roundRect(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, if (hovered) 0xC2123152.toInt() else cTileFill, r - 1)
        // Heller Glanz im oberen Drittel.
        g.method_25296(x0 + 3, y0 + 2, x1 - 3, y0 + (y1 - y0) / 3, 0x14FFFFFF, 0x00000000)
    }

    private fun border(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, t: Int, c: Int) {
        // Four strips of thickness t inside the rectangle. The corners are painted twice, which
        // matters for translucent colours.
        g.method_25294(x0, y0, x1, y0 + t, c); g.method_25294(x0, y1 - t, x1, y1, c)
        g.method_25294(x0, y0, x0 + t, y1, c); g.method_25294(x1 - t, y0, x1, y1, c)
    }

    private fun brighten(c: Int): Int {
        // Adds 34 to each colour channel, capped at 255, and keeps alpha. 0xFF1020F0 becomes
        // 0xFF3242FF.
        val a = c ushr 24 and 0xFF; val r = c ushr 16 and 0xFF; val gg = c ushr 8 and 0xFF; val b = c and 0xFF
        fun up(v: Int) = (v + 34).coerceAtMost(255)
        return a shl 24 or (up(r) shl 16) or (up(gg) shl 8) or up(b)
    }

    private companion object {
        /**
         * Font used by brandComp for all text drawn in this screen.
         */
        val UI_FONT: class_2960 = class_2960.method_60655("mrp_phone", "ui")

        // Layout-Konstanten.
        const val HEADER_H = 34
        /**
         * With HEADER_H and the other row heights plus 16, these make up the 169 px chrome in
         * layout().
         */
        const val GRID_GAP = 16
        const val SUMMARY_H = 13
        const val MONEY_H = 34
        const val CONFIRM_H = 30
        const val TAB_H = 26
        /**
         * Also matches the +6 in drawInventory's frame and in drawVehicles' areaH, which keeps
         * both tabs the same height.
         */
        const val HOTBAR_GAP = 6
        const val VEH_ROW_H = 32
        /**
         * The offer loop uses these constants, but drawOfferPanel and offerIndexAt also use the
         * literals 8 and 16, so they must change together.
         */
        const val OFF_COLS = 8
        const val OFF_ROWS = 2

        /** Obergrenzen der Zellgrößen im Angebot und im Inventar. */
        const val OFF_MAX = 58
        /**
         * Maximum inventory cell size before any height-based shrinking.
         */
        const val INV_MAX = 66

        // Verzögerung, bevor ein getippter Betrag übernommen wird.
        const val APPLY_DELAY_TICKS = 8L
    }
}
