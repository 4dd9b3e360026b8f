/*
 * Draws a full-screen shop for building materials priced in dollars and furniture priced in coins,
 * rebuilding layout and hit boxes from PhoneData on every frame. The render pass lays out the
 * header, featured banner, tabs, search and quantity controls, then an optional category rail and
 * the item grid. Each drawn control registers a rectangle and an action in clicks. The mouse
 * handler tests the rectangles from the last frame drawn. Rail and grid scroll offsets live in
 * fields that drawing clamps and the wheel handler adjusts, and purchases and favourite toggles
 * leave as JSON messages through PhoneNet.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet

import net.minecraft.class_11905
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
 * 4home — Baustoffe ($) + Möbel (Ⓑ), Kategorien, Suche und Stückzahl-Stepper.
 */
class FurnitureShopScreen : class_437(class_2561.method_43470("4home")) {

  // Tabs: 0 Favoriten · 1 Verlauf · 2 Baustoffe($) · 3 Möbel(Ⓑ)
  private var seg = 3
  /**
   * Selected category id; drawRail replaces it with the first category of the current currency
   * group when it is blank or belongs to another group.
   */
  private var catId = ""
  /**
   * Grid scroll offset in pixels; the wheel only bounds it below, and drawGrid clamps it to the
   * content height on the next frame.
   */
  private var scroll = 0
  /**
   * Purchase quantity shown in the stepper and sent with each buy; the stepper buttons keep it
   * between 1 and 64.
   */
  private var qty = 1
  /**
   * Search text, capped at 24 characters by the character handler; typing or deleting resets the
   * grid scroll.
   */
  private var search = ""
  private var searchFocused = false
  /**
   * Hit boxes as [x0, y0, x1, y1] with their action, cleared and refilled on every render; later
   * entries sit on top and are tested first.
   */
  private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
  /**
   * Ids shown in the featured banner, in this order, but only those present in the loaded catalog.
   */
  private val featuredIds = listOf("ticket_machine", "vault_safe")

  // Palette
  private val cInk = 0xFFF6F1E7.toInt()
  private val cMut = 0xFFB9B2A4.toInt()
  private val cDim = 0xFF8A857A.toInt()
  private val gold = 0xFFCF9B4E.toInt()
  private val goldDeep = 0xFF8A5B22.toInt()
  private val card = 0xFF171A22.toInt()
  private val cardHi = 0xFF20242E.toInt()
  private val green = 0xFF7FE0A0.toInt()
  private val coinCol = 0xFFF7C24A.toInt()

  /**
   * Asks the server for furniture data; while the item list is still empty the grid shows its
   * loading message.
   */
  override fun method_25426() {
    PhoneNet.request("furniture")
  }

  override fun method_25421(): Boolean = true

  override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
    // Hit boxes are rebuilt below, so the ones from the previous layout must go first.
    clicks.clear()

    // Vollbild dunkel
    g.method_25296(0, 0, this.field_22789, this.field_22790, 0xF20B0D12.toInt(), 0xF8070810.toInt())

    // Margin scales with width: 854 px gives 46.97, truncated to 46, then clamped to 22..90.
    val pad = (this.field_22789 * 0.055f).toInt().coerceIn(22, 90)
    val x0 = pad
    val x1 = this.field_22789 - pad
    var y = pad

    // Header
    scaledText(g, x0, y, "4HOME", gold, 3.2f, 0, this.field_22789)
    scaledText(g, x0 + 1, y + 30, "MÖBEL · BAUSTOFFE · WOHNEN", cDim, 0.85f, 0, this.field_22789 / 2)
    // Geld → Coins (Pille oben rechts)
    val dol = PhoneData.furnitureDollar ?: 0L
    val coin = PhoneData.furnitureCoins ?: 0L
    val ch = 22
    val cy = y
    val cChip = "Ⓑ ${fmt(coin)}"
    val dChip = "$ ${fmt(dol)}"
    // Chips are sized to their text plus 22 px padding; the coin chip is flush right and the
    // dollar chip sits 8 px to its left.
    val cw2 = txtW(cChip, 1.0f) + 22
    val cw1 = txtW(dChip, 1.0f) + 22
    roundRect(g, x1 - cw2, cy, x1, cy + ch, 0x22FFFFFF, 8)
    scaledText(g, x1 - cw2 / 2, cy + 6, cChip, coinCol, 1.0f, 1, cw2)
    roundRect(g, x1 - cw2 - 8 - cw1, cy, x1 - cw2 - 8, cy + ch, 0x22FFFFFF, 8)
    scaledText(g, x1 - cw2 - 8 - cw1 / 2, cy + 6, dChip, green, 1.0f, 1, cw1)
    // Schließen
    val s = 24
    val bx0 = x1 - s
    val by0 = y + 30
    roundRect(g, bx0, by0, bx0 + s, by0 + s, 0x1AFFFFFF, 6)
    scaledText(g, bx0 + s / 2, by0 + 6, "✕", cMut, 1.1f, 1, s)
    click(bx0, by0, bx0 + s, by0 + s) { method_25419() }
    y += 62

    // ---- vorgeschlagene Möbel (wenn im Katalog) ----
    val featured = featuredIds.mapNotNull { id -> PhoneData.furnitureItems.find { it.id == id } }
    if (featured.isNotEmpty()) {
      val bX = x0; val bY = pad + 56; val bW = x1 - x0; val bH = 44
      roundRect(g, bX, bY, bX + bW, bY + bH, 0xFF241A0E.toInt(), 10)
      g.method_25296(bX + 2, bY + 2, bX + bW - 2, bY + bH - 2, 0x33CF9B4E, 0x08000000)
      scaledText(g, bX + 12, bY + 7, "★ VORGESCHLAGEN", gold, 0.82f, 0, 220)
      scaledText(g, bX + 12, bY + 24, "Neu im 4home", cMut, 0.68f, 0, 220)
      // Karten rechtsbündig im Banner
      val cardW = 168
      // Right-aligns the cards: with bW 800 and two cards, cx0 starts at bX + 800 - 352 + 8 = bX +
      // 456, giving cards at 456..624 and 632..800, the last ending at the banner edge.
      var cx0 = bX + bW - featured.size * (cardW + 8) + 8
      for (it in featured) {
        val cx1 = cx0 + cardW
        val hov = mouseX in cx0..cx1 && mouseY in (bY + 4)..(bY + bH - 4)
        roundRect(g, cx0, bY + 4, cx1, bY + bH - 4, if (hov) cardHi else card, 8)
        drawModelIcon(g, "mrp", it.model, cx0 + 22, bY + bH / 2, 2.6f)
        scaledText(g, cx0 + 44, bY + 11, it.name, cInk, 0.92f, 0, cardW - 50)
        scaledText(g, cx0 + 44, bY + 25, "Ⓑ ${fmt(it.price)}", coinCol, 0.92f, 0, cardW - 50)
        // Captured into a local so the click switches to the furniture tab and filters by this
        // item's name.
        val target = it.name
        click(cx0, bY + 4, cx1, bY + bH - 4) { seg = 3; search = target; scroll = 0 }
        cx0 += cardW + 8
      }
      y = bY + bH + 8
    }

    // ---- Tabs ----
    val segs = listOf("★ Favoriten", "⟲ Verlauf", "Baustoffe ($)", "Möbel (Ⓑ)")
    val tabH = 26
    // Each tab gets an equal share of the width, at most 200 px, and is drawn 6 px narrower to
    // leave a gap.
    val tabW = ((x1 - x0) / segs.size).coerceAtMost(200)
    segs.forEachIndexed { i, lb ->
      val sx = x0 + i * tabW
      val on = i == seg
      roundRect(g, sx, y, sx + tabW - 6, y + tabH, if (on) gold else 0x16FFFFFF, 8)
      if (on) roundRect(g, sx, y + tabH - 3, sx + tabW - 6, y + tabH, goldDeep, 8)
      scaledText(g, sx + (tabW - 6) / 2, y + 8, lb, if (on) 0xFF120B04.toInt() else cInk, 0.9f, 1, tabW - 6)
      // Switching tabs resets the grid scroll because the list contents change.
      click(sx, y, sx + tabW - 6, y + tabH) { seg = i; scroll = 0 }
    }
    y += tabH + 12

    // ---- Such-Leiste (links) + Stückzahl-Stepper (rechts, nur wenn kaufbar) ----
    val ctrlH = 24
    val canBuy = PhoneData.furnitureCanBuy
    val stepperW = if (canBuy) 132 else 0
    val searchX1 = if (canBuy) x1 - stepperW - 10 else x1
    roundRect(g, x0, y, searchX1, y + ctrlH, if (searchFocused) 0x24FFFFFF else 0x14FFFFFF, 8)
    // The placeholder shows only when the field is empty and unfocused; while focused, a trailing
    // underscore acts as the cursor.
    val ph = search.isBlank() && !searchFocused
    scaledText(
      g, x0 + 10, y + 7,
      if (ph) "Möbel oder Baustoff suchen…" else (if (search.isBlank() && searchFocused) "" else search) + (if (searchFocused) "_" else ""),
      if (ph) cDim else cInk, 0.95f, 0, searchX1 - x0 - 18
    )
    // Only sets focus; the mouse handler clears focus before testing boxes, so clicking anywhere
    // else unfocuses the field.
    click(x0, y, searchX1, y + ctrlH) { searchFocused = true }
    if (canBuy) {
      // Stückzahl-Stepper direkt gleich rechts neben der Suche
      val bwq = 30
      roundRect(g, searchX1 + 10, y, searchX1 + 10 + bwq, y + ctrlH, 0x22FFFFFF, 8)
      scaledText(g, searchX1 + 10 + bwq / 2, y + 6, "−", cInk, 1.3f, 1, bwq)
      click(searchX1 + 10, y, searchX1 + 10 + bwq, y + ctrlH) { qty = (qty - 1).coerceAtLeast(1) }
      // Centres the quantity label in the space between the two 30 px buttons.
      scaledText(g, searchX1 + 10 + bwq + (stepperW - 2 * bwq - 10) / 2, y + 6, "×$qty", coinCol, 1.05f, 1, stepperW - 2 * bwq)
      roundRect(g, x1 - bwq, y, x1, y + ctrlH, 0x22FFFFFF, 8)
      scaledText(g, x1 - bwq / 2, y + 6, "+", cInk, 1.3f, 1, bwq)
      click(x1 - bwq, y, x1, y + ctrlH) { qty = (qty + 1).coerceAtMost(64) }
    }
    y += ctrlH + 14

    // ---- Inhalt: optional Kategorien-Seitenleiste (nur Baustoffe/Möbel) + Grid ----
    val contentTop = y
    val contentBottom = this.field_22790 - pad
    // The category rail appears only on the two currency tabs; favourites and history list items
    // across categories.
    val showRail = seg == 2 || seg == 3
    val railW = if (showRail) (this.field_22789 * 0.18f).toInt().coerceIn(120, 210) else 0
    val gridX0 = x0 + if (showRail) railW + 14 else 0
    if (showRail) drawRail(g, x0, contentTop, x0 + railW, contentBottom)
    drawGrid(g, gridX0, contentTop, x1, contentBottom, mouseX, mouseY, dol, coin, canBuy)
  }

  /**
   * Maps the materials tab to the "$" currency and every other tab to "B"; it is only called while
   * tab 2 or 3 is active.
   */
  private fun currentGroup(): String = if (seg == 2) "$" else "B"

  // Scroll-Range der Kategorien-Leiste (vom Rail-Draw gesetzt).
  private var railScroll = 0
  /**
   * Rail geometry written by drawRail and read by the wheel handler to tell whether the cursor is
   * over the rail; a railMax of 0 means all rows fit and the rail does not scroll.
   */
  private var railMax = 0
  private var railX0 = 0
  private var railX1 = 0
  private var railTop = 0
  private var railBottom = 0

  private fun drawRail(g: class_332, rx0: Int, ry0: Int, rx1: Int, ry1: Int) {
    roundRect(g, rx0, ry0, rx1, ry1, 0x10FFFFFF, 10)
    val group = currentGroup()
    val cats = PhoneData.furnitureCats.filter { it.cur == group }
    // Keeps catId valid for the current group: after a tab switch the old id no longer matches, so
    // the first category is picked, or an empty id if the group has none.
    if (catId.isBlank() || cats.none { it.id == catId }) catId = cats.firstOrNull()?.id ?: ""
    scaledText(g, rx0 + 12, ry0 + 10, "KATEGORIEN", gold, 0.8f, 0, rx1 - rx0 - 20)
    var y = ry0 + 28
    val rowH = 26
    railX0 = rx0; railX1 = rx1; railTop = y; railBottom = ry1 - 4
    // Overflow of rows beyond the visible height: ten 26 px rows in a 200 px view give 260 - 200 =
    // 60 px of scroll.
    railMax = (cats.size * rowH - (railBottom - railTop)).coerceAtLeast(0)
    railScroll = railScroll.coerceIn(0, railMax)
    // Clips the row drawing to the list area, paired with method_44380 below.
    g.method_44379(rx0, railTop, rx1, railBottom)
    var yy = y - railScroll
    for (c in cats) {
      // Only rows at least partly inside the view are drawn.
      if (yy + 22 > railTop && yy < railBottom) {
        val on = c.id == catId
        roundRect(g, rx0 + 8, yy, rx1 - 8, yy + 22, if (on) gold else 0x12FFFFFF, 7)
        scaledText(g, rx0 + 18, yy + 6, c.name, if (on) 0xFF120B04.toInt() else cInk, 0.9f, 0, rx1 - rx0 - 28)
        val cid = c.id
        // Rows cut off at the top get no hit box, since click boxes are not clipped like the
        // drawing; choosing a category clears the search so the category filter applies.
        if (yy >= railTop) click(rx0 + 8, yy, rx1 - 8, yy + 22) { catId = cid; scroll = 0; search = ""; searchFocused = false }
      }
      yy += rowH
    }
    g.method_44380()
    // Scrollbar
    if (railMax > 0) {
      val viewH = railBottom - railTop
      // Thumb height follows the visible share: 200 * 200 / 260 = 153 px, at least 12 px; at full
      // scroll the thumb's bottom reaches railBottom.
      val th = (viewH * viewH / (cats.size * rowH)).coerceAtLeast(12).coerceAtMost(viewH)
      val ty = railTop + (viewH - th) * railScroll / railMax
      roundRect(g, rx1 - 4, ty, rx1 - 2, ty + th, 0x55FFFFFF, 1)
    }
  }

  private fun drawGrid(
    g: class_332, gx0: Int, gy0: Int, gx1: Int, gy1: Int,
    mx: Int, my: Int, dol: Long, coin: Long, canBuy: Boolean
  ) {
    val items = PhoneData.furnitureItems
    val favs = PhoneData.furnitureFavs
    val q = search.trim()
    // Favourites match either the favourite id list or the item's own flag; history keeps the
    // order of furnitureHist and drops unknown ids; on tabs 2 and 3 a non-blank query searches
    // every item of that currency and ignores the category.
    val list: List<PhoneData.FurnitureItem> = when (seg) {
      0 -> items.filter { (it.id in favs || it.fav) && matchesQuery(q, it) }
      1 -> {
        val hist = PhoneData.furnitureHist
        hist.mapNotNull { id -> items.find { it.id == id } }.filter { matchesQuery(q, it) }
      }
      else -> if (q.isNotBlank()) items.filter { it.cur == currentGroup() && it.name.contains(q, true) } else items.filter { it.cat == catId }
    }
    if (list.isEmpty()) {
      // Loading takes precedence over the tab-specific messages, so an empty catalog never reports
      // empty favourites or an empty category.
      val msg = when {
        items.isEmpty() -> "Lädt…"
        seg == 0 -> "Noch keine Favoriten — tippe auf ☆, um etwas zu merken."
        seg == 1 -> "Noch nichts gekauft."
        search.isNotBlank() -> "Nichts gefunden für „$search\"."
        else -> "Diese Kategorie ist leer."
      }
      scaledText(g, (gx0 + gx1) / 2, gy0 + 40, msg, cMut, 1.0f, 1, gx1 - gx0)
      return
    }

    val gap = 12
    val cardW = 216
    // Fits as many 216 px cards with 12 px gaps as possible, from 1 to 5: a 700 px grid gives 712
    // / 228 = 3 columns, each widened to (700 - 24) / 3 = 225 px.
    val cols = (((gx1 - gx0) + gap) / (cardW + gap)).coerceIn(1, 5)
    val realW = ((gx1 - gx0) - gap * (cols - 1)) / cols
    val cardH = 92
    val rows = (list.size + cols - 1) / cols
    val totalH = rows * (cardH + gap)
    val viewH = gy1 - gy0
    val maxScroll = (totalH - viewH).coerceAtLeast(0)
    // Applies the upper bound the wheel handler leaves out, for example after the list shrinks.
    scroll = scroll.coerceIn(0, maxScroll)
    g.method_44379(gx0, gy0, gx1, gy1)
    list.forEachIndexed { idx, it ->
      val r = idx / cols
      val c = idx % cols
      val cx0 = gx0 + c * (realW + gap)
      val cy0 = gy0 + r * (cardH + gap) - scroll
      // Cards are drawn only if they touch the view, with 6 px of slack.
      if (cy0 + cardH >= gy0 - 6 && cy0 <= gy1 + 6) {
        val before = clicks.size
        drawCard(g, it, cx0, cy0, realW, cardH, mx, my, dol, coin, canBuy)
        // Hit boxes are cut to the grid area, since clicks are not clipped like the drawing.
        for (k in before until clicks.size) { val box = clicks[k].first; box[1] = maxOf(box[1], gy0); box[3] = minOf(box[3], gy1) }
      }
    }
    g.method_44380()
    if (maxScroll > 0) {
      // Same thumb sizing as the rail, with a 16 px minimum.
      val th = (viewH * viewH / totalH).coerceAtLeast(16).coerceAtMost(viewH)
      val ty = gy0 + (viewH - th) * scroll / maxScroll
      roundRect(g, gx1 - 3, ty, gx1 - 1, ty + th, 0x55FFFFFF, 1)
    }
  }

  private fun drawCard(
    g: class_332, it: PhoneData.FurnitureItem,
    x0: Int, y0: Int, w: Int, h: Int, mx: Int, my: Int, dol: Long, coin: Long, canBuy: Boolean
  ) {
    val x1 = x0 + w; val y1 = y0 + h
    val hover = mx in x0..x1 && my in y0..y1
    roundRect(g, x0, y0, x1, y1, if (hover) cardHi else card, 10)
    roundRect(g, x0, y0, x1, y0 + 2, goldDeep, 10)

    // rounded Icon-Kachel (Icon über item_model)
    val icoS = 60
    roundRect(g, x0 + 8, y0 + 8, x0 + 8 + icoS, y0 + 8 + icoS, 0xFF0C0E15.toInt(), 8)
    // Coin items draw their own model from the "mrp" namespace; dollar items draw their material
    // from the minecraft namespace.
    val ns = if (it.cur == "B") "mrp" else "minecraft"
    val model = if (it.cur == "B") it.model else it.mat
    drawModelIcon(g, ns, model, x0 + 8 + icoS / 2, y0 + 8 + icoS / 2, 3.4f)

    val tx = x0 + 8 + icoS + 10
    scaledText(g, tx, y0 + 10, it.name, cInk, 1.0f, 0, x1 - tx - 10)
    if (it.cur == "B" && it.rarity.isNotBlank())
      // Rarity shows only for coin items, capitalised and coloured by rarityColor.
      scaledText(g, tx, y0 + 24, it.rarity.replaceFirstChar { c -> c.uppercase() }, rarityColor(it.rarity), 0.85f, 0, x1 - tx - 10)
    val curSym = if (it.cur == "B") "Ⓑ" else "$"
    scaledText(g, tx, y0 + 38, "$curSym${fmt(it.price)} / Stück", if (it.cur == "B") coinCol else green, 0.9f, 0, x1 - tx - 10)

    // Favoriten-Stern
    val faved = it.id in PhoneData.furnitureFavs || it.fav
    scaledText(g, x1 - 10, y0 + 8, if (faved) "★" else "☆", if (faved) coinCol else cDim, 1.2f, 2, 16)
    // Only sends the toggle request; the star changes once PhoneData reflects the new favourite
    // state.
    click(x1 - 22, y0 + 4, x1 - 2, y0 + 22) {
      val o = JsonObject(); o.addProperty("t", "furniture.fav"); o.addProperty("id", it.id)
      PhoneNet.send(o.toString()); Sfx.tap()
    }

    // Kauf-Button unten (nur wenn kaufbar)
    val bh = 20
    val by = y1 - bh - 8
    val bx0 = tx; val bx1 = x1 - 8
    if (canBuy) {
      // Cost of the chosen quantity, checked against the balance of the item's own currency; price
      // 250 at ×4 needs 1000.
      val total = it.price * qty
      val afford = if (it.cur == "B") coin >= total else dol >= total
      roundRect(g, bx0, by, bx1, by + bh, if (afford) gold else 0x2AFFFFFF, 8)
      scaledText(g, (bx0 + bx1) / 2, by + 5, "Kaufen · $curSym${fmt(total)}", if (afford) 0xFF120B04.toInt() else cMut, 0.9f, 1, bx1 - bx0)
      // An unaffordable button is drawn greyed and gets no hit box, so it cannot be clicked.
      if (afford) click(bx0, by, bx1, by + bh) {
        val o = JsonObject(); o.addProperty("t", "furniture.buy"); o.addProperty("id", it.id); o.addProperty("qty", qty)
        PhoneNet.send(o.toString()); Sfx.confirm()
      }
    }
  }

  // ---------- Input ----------
  override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
    // Only button index 0 is tested against hit boxes; other buttons go straight to the
    // superclass.
    if (event.method_74245() == 0) {
      val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
      searchFocused = false
      // Walks backwards so the most recently registered box wins where boxes overlap, such as the
      // favourite star over its card; only the first hit runs.
      for (i in clicks.indices.reversed()) {
        val (r, a) = clicks[i]
        if (mx >= r[0] && mx <= r[2] && my >= r[1] && my <= r[3]) { a(); return true }
      }
    }
    return super.method_25402(event, doubleClick)
  }

  override fun method_25401(mx: Double, my: Double, sx: Double, sy: Double): Boolean {
    // Cursor über der Kategorien-Leiste → die scrollt; sonst der Grid.
    if (railMax > 0 && mx >= railX0 && mx < railX1 && my >= railTop && my < railBottom) {
      // One wheel step moves the rail by one 26 px row; a positive sy lowers the offset.
      railScroll = (railScroll - (sy * 26).toInt()).coerceIn(0, railMax)
      return true
    }
    // The grid moves 30 px per step; drawGrid applies the upper bound.
    scroll = (scroll - (sy * 30).toInt()).coerceAtLeast(0)
    return true
  }

  override fun method_25404(event: class_11908): Boolean {
    when (event.comp_4795()) {
      256 -> method_25419() // Esc
      // Backspace is consumed even when the field is unfocused or empty, and then nothing changes.
      259 -> if (searchFocused && search.isNotEmpty()) { search = search.dropLast(1); scroll = 0 } // Backspace
      else -> return super.method_25404(event)
    }
    return true
  }

  override fun method_25400(event: class_11905): Boolean {
    if (!searchFocused) return super.method_25400(event)
    // Characters beyond 24 are ignored, but the event is still consumed while the field is
    // focused.
    if (event.method_74227() && search.length < 24) { search += event.method_74226(); scroll = 0 }
    return true
  }

  // ---------- Helpers ----------
  private fun click(x0: Int, y0: Int, x1: Int, y1: Int, action: () -> Unit) {
    clicks.add(intArrayOf(x0, y0, x1, y1) to action)
  }
  private fun txtW(t: String, s: Float): Int = (field_22793.method_1727(t) * s).toInt()
  /**
   * From 10000 up the grouping separators become dots, so 1234567 becomes 1.234.567 in a locale
   * that groups with commas; smaller numbers stay plain, such as 9999.
   */
  private fun fmt(n: Long): String = if (n >= 10000) "%,d".format(n).replace(',', '.') else n.toString()

  private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
    if (x1 <= x0 || y1 <= y0) return
    // The radius is capped at half the shorter side so the corners never overlap; a radius of 0
    // falls back to a plain rectangle.
    val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
    if (r <= 0) { g.method_25294(x0, y0, x1, y1, color); return }
    g.method_25294(x0, y0 + r, x1, y1 - r, color)
    // Draws r rows at the top and at the bottom, each inset by the circle sampled at the row's
    // middle: for r 8, row 0 has dy 7.5, dx about 2.78 and inset 5, while row 7 has dy 0.5 and
    // inset 0.
    for (i in 0 until r) {
      val dy = r - i - 0.5
      val dx = kotlin.math.sqrt((r.toDouble() * r - dy * dy).coerceAtLeast(0.0))
      val inset = Math.round(r - dx).toInt().coerceIn(0, r)
      g.method_25294(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color)
      g.method_25294(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color)
    }
  }
  // align: 0 = links, 1 = zentriert, 2 = rechts; maxW kürzt den Text von hinten
  private fun scaledText(g: class_332, x: Int, y: Int, text: String, color: Int, s: Float, align: Int, maxW: Int) {
    var t = text
    // Cuts characters off the end until the scaled width fits maxW, with no ellipsis; a maxW below
    // one character leaves an empty string.
    while (t.isNotEmpty() && field_22793.method_1727(t) * s > maxW) t = t.dropLast(1)
    g.method_51448().pushMatrix()
    g.method_51448().scale(s, s)
    val w = field_22793.method_1727(t)
    // Coordinates are divided by the scale because drawing happens inside the scaled matrix;
    // centring subtracts half the unscaled width, so s 2, x 100 and w 40 give 30, drawn at 60..140
    // on screen.
    val dx = when (align) {
      1 -> x / s - w / 2f
      2 -> x / s - w
      else -> x / s
    }
    g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), color, false)
    g.method_51448().popMatrix()
  }

  // Item-Icon-Stack cachen (item_model → echtes 3D-Icon)
  private val iconStackCache = HashMap<String, class_1799>()
  private fun iconStack(ns: String, model: String): class_1799 {
    val key = "$ns:$model"
    // One stack per namespace and model, built on first use and reused across frames.
    return iconStackCache.getOrPut(key) {
      class_1799(class_1802.field_8407).apply { method_57379(class_9334.field_54199, class_2960.method_60655(ns, model)) }
    }
  }
  // Modell als 3D-Icon in Skala `scale` mittig am Punkt (cx,cy) zeichnen.
  private fun drawModelIcon(g: class_332, ns: String, model: String, cx: Int, cy: Int, scale: Float) {
    if (model.isEmpty()) return
    g.method_51448().pushMatrix()
    g.method_51448().translate(cx.toFloat(), cy.toFloat())
    g.method_51448().scale(scale, scale)
    // The -8 offset centres a 16 px icon on (cx, cy) after scaling; any exception from building or
    // drawing the stack is swallowed, and a failed build is not cached, so it is tried again on
    // the next frame.
    runCatching { g.method_51427(iconStack(ns, model), -8, -8) }
    g.method_51448().popMatrix()
  }
  private fun matchesQuery(q: String, it: PhoneData.FurnitureItem): Boolean {
    return q.isBlank() || it.name.contains(q, ignoreCase = true)
  }

  /**
   * Accepts German and English rarity names in any letter case; unknown names get a neutral grey.
   */
  private fun rarityColor(r: String): Int = when (r.lowercase()) {
    "ungewöhnlich", "uncommon" -> 0xFF5CD16B.toInt()
    "selten", "rare" -> 0xFF4FA8FF.toInt()
    "episch", "epic" -> 0xFFC77BFF.toInt()
    "legendary", "legendär" -> 0xFFFFB23C.toInt()
    else -> 0xFFB0B6C0.toInt()
  }
}
