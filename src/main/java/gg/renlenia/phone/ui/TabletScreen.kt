/*
 * Implements a full-screen tablet UI that asks the server which of three apps the player may use,
 * shows them as a tile grid, and inside an app lists rows per section with optional search and a
 * key/value detail view. Every frame the render method rebuilds the click targets and scroll
 * regions, draws the shell, home or app view and status bar, and sends a list request every three
 * seconds. Mouse and key handlers act only on the targets and scroll boxes registered by the last
 * render, so input reflects what was just drawn. List and detail contents are read from
 * TabletData, and requests go out through PhoneNet as small JSON messages.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneNet
import gg.renlenia.phone.net.TabletData
import kotlin.math.min
import kotlin.reflect.KMutableProperty0
import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437

/**
 * Behörden-Tablet. Opening it asks the server to run the permission check; the
 * app grid only shows the apps the player can access. Apps: Polizei /
 * Rettungsdienst / Feuerwehr, each with section tabs, search and a detail view.
 * All state comes from the server.
 */
class TabletScreen(private val startApp: String? = null) : class_437(class_2561.method_43470("4Blocks Tablet")) {

    /**
     * One sidebar tab: kind is sent to the server as the list kind, and search makes drawApp show
     * the text field above the rows.
     */
    private data class Section(val kind: String, val label: String, val search: Boolean = false)
    /**
     * accent tints the tile, the active tab, the row stripe and default badges.
     */
    private data class AppDef(val id: String, val label: String, val accent: Int, val sections: List<Section>)
    /**
     * Fixed app order: it sets tile order on the home grid and which app is entered when only one
     * is accessible.
     */
    private val apps = listOf(
        AppDef("police", "Polizei", 0xFF0A84FF.toInt(), listOf(Section("wanted", "Fahndung"), Section("search", "Bürger suchen", true), Section("team", "Streife"))),
        AppDef("medic", "Rettungsdienst", 0xFFFF375F.toInt(), listOf(Section("patients", "Patienten"), Section("search", "Bürger suchen", true), Section("team", "Team"))),
        AppDef("fire", "Feuerwehr", 0xFFFF9F0A.toInt(), listOf(Section("incidents", "Einsätze"), Section("team", "Wache"))),
    )

    /**
     * Device rectangle, computed in method_25426 and used as the origin of all layout and as the
     * area where outside clicks close the screen.
     */
    private var bx = 0; private var by = 0; private var bw = 0; private var bh = 0
    private var statusH = 0
    /**
     * Click targets as {x0, y0, x1, y1} with an action, cleared and re-registered every frame;
     * later entries win on overlap.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    /**
     * Per-frame scroll region: the property it scrolls, its bounds, the clamp maximum and the
     * pixels per wheel notch.
     */
    private class ScrollBox(val prop: KMutableProperty0<Int>, val x0: Int, val y0: Int, val x1: Int, val y1: Int, val max: Int, val step: Int)
    private val scrollBoxes = ArrayList<ScrollBox>()
    /**
     * Scroll offsets in pixels, passed as property references so scrollArea and the wheel handler
     * can read and write them.
     */
    internal var rowsScroll = 0
    internal var detailScroll = 0

    private var openApp: String? = null
    /**
     * Kind of the active section, or empty when the app has no sections.
     */
    private var section: String = ""
    /**
     * Search text, capped at 32 characters by method_25400 and sent as "q" only when not empty.
     */
    private val query = StringBuilder()
    private var typing = false
    /**
     * Grows each frame by the partial tick; the caret shows while its fractional part is below
     * 0.5.
     */
    private var caret = 0f
    /**
     * Starts at 0, so the first frame inside an app always passes the three-second check.
     */
    private var lastRefresh = 0L

    private val cInk = 0xFFFFFFFF.toInt()
    private val cMuted = 0xFFB9C0CC.toInt()
    private val cScreen = 0xFF0C1017.toInt()
    private val cPanel = 0xFF161B24.toInt()
    private val cBezel = 0xFF05070B.toInt()

    /**
     * Layout: width is the screen minus 22 px margins, capped at 680, and height is 0.64 of the
     * width, capped to fit. For a 1000 by 600 screen, bw = 680, bh = 435, bx = 160, by = 82.
     */
    override fun method_25426() {
        val margin = 22
        bw = (field_22789 - margin * 2).coerceAtMost(680)
        bh = (bw * 0.64f).toInt().coerceAtMost(field_22790 - margin * 2)
        bx = (field_22789 - bw) / 2; by = (field_22790 - bh) / 2
        statusH = 16
        // Ask the server which apps we can access.
        PhoneNet.send("""{"t":"tablet.open"}""")
        // Opened straight into an app: enter it directly.
        if (startApp != null && openApp == null && appDef(startApp) != null) enterApp(startApp)
    }

    /**
     * Null for unknown ids; callers use this to skip unknown start apps and to stop drawApp.
     */
    private fun appDef(id: String) = apps.firstOrNull { it.id == id }

    /**
     * Unknown ids are never accessible.
     */
    private fun accessible(id: String): Boolean = when (id) {
        "police" -> TabletData.accessPolice
        "medic" -> TabletData.accessMedic
        "fire" -> TabletData.accessFire
        else -> false
    }

    /**
     * Any id other than police or medic falls through to the fire rows.
     */
    private fun rowsFor(id: String): List<TabletData.Row> =
        if (id == "police") TabletData.policeRows else if (id == "medic") TabletData.medicRows else TabletData.fireRows

    /**
     * Order matters: overlay and shell first, then the home or app view, then the status bar on
     * top.
     */
    override fun method_25394(g: class_332, mx: Int, my: Int, pt: Float) {
        g.method_25294(0, 0, field_22789, field_22790, 0xC8000000.toInt()) // dim overlay
        // Targets from the previous frame must be dropped here, or clicks would hit stale
        // positions.
        clicks.clear(); scrollBoxes.clear()
        caret += pt * 0.05f

        drawShell(g)

        // Auto-refresh the open section every few seconds.
        val now = System.currentTimeMillis()
        // No refresh while searching, so the results of the last Enter stay put, and none while a
        // detail is open.
        if (openApp != null && section != "search" && TabletData.detailId == null && now - lastRefresh > 3000) {
            lastRefresh = now; requestSection()
        }

        // Single-app auto-enter: if exactly one app is visible, just go in.
        if (openApp == null && TabletData.accessChecked) {
            // Runs only after the access check, so the "connecting" text shows until then.
            val acc = apps.filter { accessible(it.id) }
            if (acc.size == 1) enterApp(acc[0].id)
        }

        val app = openApp
        if (app == null) drawHome(g, mx, my) else drawApp(g, app, mx, my)
        drawStatusBar(g)
        super.method_25394(g, mx, my, pt)
    }

    /**
     * Draws the bezel 4 px larger than the screen area, so it shows as a frame around it.
     */
    private fun drawShell(g: class_332) {
        roundRect(g, bx - 4, by - 4, bx + bw + 4, by + bh + 4, cBezel, 12)
        roundRect(g, bx, by, bx + bw, by + bh, cScreen, 9)
    }

    private fun drawStatusBar(g: class_332) {
        scaledText(g, bx + 12, by + 5, "4blocks.gg", 0xFF7FD3FF.toInt(), 0.8f, 0, 120)
        val label = openApp?.let { appDef(it)?.label } ?: "Behörden-Tablet"
        // The title is centred and clipped to bw - 200, leaving room for the left label and the
        // battery.
        scaledText(g, bx + bw / 2, by + 5, label, cInk, 0.85f, 1, bw - 200)
        // battery glyph
        roundRect(g, bx + bw - 30, by + 5, bx + bw - 14, by + 11, 0xFF3A4658.toInt(), 2)
        roundRect(g, bx + bw - 29, by + 6, bx + bw - 18, by + 10, 0xFF34C759.toInt(), 1)
    }

    // -- Home grid ------------------------------------------------------------

    private fun drawHome(g: class_332, mx: Int, my: Int) {
        // Until the server answers, only a waiting message is drawn and no tiles are clickable.
        if (!TabletData.accessChecked) {
            scaledText(g, bx + bw / 2, by + bh / 2, "Verbinde mit dem Behörden-Netz…", cMuted, 0.9f, 1, bw - 40)
            return
        }
        val any = apps.any { accessible(it.id) }
        if (!any) {
            scaledText(g, bx + bw / 2, by + bh / 2 - 6, "Kein Behörden-Zugang", cInk, 1.1f, 1, bw - 40)
            scaledText(g, bx + bw / 2, by + bh / 2 + 8, "Dieses Tablet ist nur für Polizei, Rettungsdienst und Feuerwehr.", cMuted, 0.78f, 1, bw - 60)
            return
        }
        val visible = apps.filter { accessible(it.id) }
        // The minimum of 1 only guards the division; the empty case has already returned above.
        val n = visible.size.coerceAtLeast(1)
        val gap = 18
        // Tiles share the width minus 30 px side padding and 18 px gaps. With bw = 680 and three
        // apps, tileW = (680 - 60 - 36) / 3 = 194 and tileH = 155.
        val tileW = (bw - 60 - gap * (n - 1)) / n
        val tileH = (tileW * 0.8f).toInt()   // 5:4
        val y0 = by + statusH + 30
        var x = bx + 30
        for (a in visible) {
            val enabled = true
            // Hover uses inclusive bounds, the same as the click test.
            val hov = mx in x..(x + tileW) && my in y0..(y0 + tileH)
            roundRect(g, x, y0, x + tileW, y0 + tileH, shade(a.accent, if (hov) 0.9f else 0.7f), 10)
            // top gloss
            g.method_25296(x + 3, y0 + 3, x + tileW - 3, y0 + tileH - 3, shade(a.accent, 1.05f), shade(a.accent, 0.55f))
            // simple vector glyph — no PNG, recolorable
            appGlyph(g, a.id, x + tileW / 2 - 14, y0 + tileH / 2 - 22, 28, cInk)
            scaledText(g, x + tileW / 2, y0 + tileH - 26, a.label, cInk, 0.95f, 1, tileW - 8)
            scaledText(g, x + tileW / 2, y0 + tileH - 13, "Öffnen", 0xCCFFFFFF.toInt(), 0.72f, 1, tileW - 8)
            // The whole tile is the click target, not just the label.
            click(x, y0, x + tileW, y0 + tileH) { enterApp(a.id) }
            x += tileW + gap
        }
        // close hint
        scaledText(g, bx + bw / 2, y0 + tileH + 20, "F6 schließt das Tablet", cMuted, 0.72f, 1, bw - 40)
    }

    /**
     * Resets search, scroll and detail so nothing from the previous app or section carries over,
     * then requests the first section at once.
     */
    private fun enterApp(id: String) {
        openApp = id
        // Falls back to an empty kind when the app has no sections.
        section = appDef(id)?.sections?.firstOrNull()?.kind ?: ""
        query.setLength(0); typing = false
        rowsScroll = 0; detailScroll = 0
        TabletData.detailId = null
        requestSection()
    }

    /**
     * Sends {"t":"tablet.list","app":…,"kind":…} plus "q" when a query exists; it does nothing
     * outside an app.
     */
    private fun requestSection() {
        val app = openApp ?: return
        val j = JsonObject(); j.addProperty("t", "tablet.list"); j.addProperty("app", app); j.addProperty("kind", section)
        if (query.isNotEmpty()) j.addProperty("q", query.toString())
        PhoneNet.send(j.toString())
    }

    // -- App screen -----------------------------------------------------------

    private fun drawApp(g: class_332, appId: String, mx: Int, my: Int) {
        // Unknown app ids draw nothing.
        val a = appDef(appId) ?: return
        val top = by + statusH + 6
        // The sidebar takes 26% of the device width, and the main column takes the rest.
        val sideW = (bw * 0.26f).toInt()
        // Sidebar
        val sx0 = bx + 6; val sx1 = sx0 + sideW
        roundRect(g, sx0, top, sx1, by + bh - 8, cPanel, 8)
        // back / close
        val backHov = mx in sx0..(sx0 + 40) && my in top..(top + 18)
        // Opened straight into an app, the back target closes the screen, since there is no home
        // grid to return to.
        scaledText(g, sx0 + 8, top + 6, if (startApp != null) "‹ Schließen" else "‹ Home", if (backHov) cInk else cMuted, 0.8f, 0, 60)
        // Going home also clears the detail id, so re-entering an app starts on its list.
        click(sx0, top, sx1, top + 20) { if (startApp != null) this.method_25419() else { openApp = null; TabletData.detailId = null } }
        var yy = top + 26
        for (s in a.sections) {
            val active = s.kind == section
            roundRect(g, sx0 + 6, yy, sx1 - 6, yy + 20, if (active) shade(a.accent, 0.85f) else 0x00000000, 6)
            scaledText(g, sx0 + 14, yy + 6, s.label, if (active) cInk else cMuted, 0.82f, 0, sideW - 20)
            // Switching tab clears query, typing, detail and both scroll offsets, then asks the
            // server for the new kind.
            click(sx0 + 6, yy, sx1 - 6, yy + 20) { section = s.kind; query.setLength(0); typing = false; TabletData.detailId = null; rowsScroll = 0; detailScroll = 0; requestSection() }
            yy += 24
        }
        // Main column
        val cx0 = sx1 + 8; val cx1 = bx + bw - 8
        var cy = top
        val sec = a.sections.firstOrNull { it.kind == section }
        // Only sections flagged search get the field, and rows start 26 px lower below it.
        if (sec != null && sec.search) {
            // search bar
            val active = typing
            roundRect(g, cx0, cy, cx1, cy + 20, if (active) 0x33FFFFFF else 0x1EFFFFFF, 6)
            val shown = if (query.isEmpty() && !active) "Name eingeben und Enter…" else query.toString()
            // Blink: with caret at 3.3 the fraction 0.3 shows the bar, and at 3.7 it hides.
            val car = if (active && (caret % 1f) < 0.5f) "|" else ""
            scaledText(g, cx0 + 8, cy + 6, shown + car, if (query.isEmpty() && !active) cMuted else cInk, 0.8f, 0, cx1 - cx0 - 16)
            click(cx0, cy, cx1, cy + 20) { typing = true }
            cy += 26
        }
        // Detail view or rows
        val det = TabletData.detailId
        // The detail is shown only if its id carries this app's prefix, so a detail fetched in
        // another app falls back to the row list.
        if (det != null && det.startsWith("$appId:")) {
            drawDetail(g, cx0, cx1, cy, a.accent)
        } else {
            drawRows(g, appId, cx0, cx1, cy, mx, my, a.accent)
        }
    }

    /** Mouse-wheel-scrollable region with a thumb. `totalH` = full content height, `step` = px per wheel notch. */
    private fun scrollArea(g: class_332, prop: KMutableProperty0<Int>, x0: Int, y0: Int, x1: Int, y1: Int, totalH: Int, step: Int): Int {
        // viewH is at least 1, so the thumb maths never divides by zero.
        val viewH = (y1 - y0).coerceAtLeast(1)
        // max is the furthest the content can scroll: 640 px of content in a 200 px view gives
        // 440.
        val max = (totalH - viewH).coerceAtLeast(0)
        // The stored offset is clamped and written back, so shrinking content snaps the scroll
        // into range.
        val s = prop.get().coerceIn(0, max); prop.set(s)
        // The wheel step is kept between 8 and 60 px per notch.
        scrollBoxes.add(ScrollBox(prop, x0, y0, x1, y1, max, step.coerceIn(8, 60)))
        if (max > 0) {
            // The thumb is proportional to the visible share, at least 12 px: 200 * 200 / 640 = 62
            // px.
            val th = (viewH * viewH / totalH).coerceIn(12, viewH)
            // With s = 220 of max 440, ty = y0 + (200 - 62) * 220 / 440 = y0 + 69.
            val ty = y0 + (viewH - th) * s / max
            roundRect(g, x1 - 3, ty, x1 - 1, ty + th, 0x55FFFFFF, 1)
        }
        return s
    }

    /** Clipped, scrollable row list: visible rows are drawn by [draw]. */
    private fun scrollList(g: class_332, x0: Int, x1: Int, top: Int, bottom: Int, rowH: Int, count: Int,
                           prop: KMutableProperty0<Int>, draw: (Int, Int) -> Unit) {
        // Content height is count * rowH, and one row is one wheel step.
        val s = scrollArea(g, prop, x0, top, x1, bottom, count * rowH, rowH)
        // Clips drawing to the list area, so rows cut by the edges show only their inner part;
        // method_44380 below ends the clip.
        g.method_44379(x0, top, x1, bottom)
        for (i in 0 until count) {
            // Rows are laid out from the scrolled top. With rowH 32 and s = 40, row 0 sits at top
            // - 40 and row 1 at top - 8.
            val ry = top - s + i * rowH
            // Skips rows fully outside the view: row 0 above ends at top - 8 and is skipped, while
            // row 1 still reaches into view.
            if (ry + rowH <= top || ry >= bottom) continue
            draw(i, ry)
        }
        g.method_44380()
    }

    private fun drawRows(g: class_332, appId: String, x0: Int, x1: Int, top: Int, mx: Int, my: Int, accent: Int) {
        // An empty list reads as a search prompt in the search section, and as "no entries"
        // elsewhere.
        val rows = rowsFor(appId)
        if (rows.isEmpty()) {
            scaledText(g, (x0 + x1) / 2, top + 30, if (section == "search") "Suche einen Namen." else "Keine Einträge.", cMuted, 0.85f, 1, x1 - x0)
            return
        }
        val rowH = 32
        val bottom = by + bh - 10
        scrollList(g, x0, x1, top, bottom, rowH, rows.size, ::rowsScroll) { i, y ->
            val r = rows[i]
            // Hover needs the pointer inside both the row and the visible list band, so clipped
            // parts of a row don't highlight.
            val hov = !(mx < x0 || mx > x1 || my < y || my > y + rowH - 4 || my < top || my > bottom)
            roundRect(g, x0, y, x1, y + rowH - 4, if (hov) 0x2AFFFFFF else 0x18FFFFFF, 6)
            g.method_25294(x0, y + 4, x0 + 3, y + rowH - 8, accent)
            scaledText(g, x0 + 10, y + 6, r.title, cInk, 0.85f, 0, x1 - x0 - 90)
            scaledText(g, x0 + 10, y + 17, r.sub, cMuted, 0.72f, 0, x1 - x0 - 90)
            if (r.badge.isNotEmpty()) {
                // A badge colour of 0 means the app accent is used.
                val bc = if (r.badgeColor != 0) r.badgeColor else accent
                // The badge width is the text width at 0.72 scale plus 10 px padding,
                // right-aligned 6 px from the edge.
                val bwid = field_22793.method_1727(r.badge).times(0.72f).toInt() + 10
                val bx1 = x1 - 6
                roundRect(g, bx1 - bwid, y + 9, bx1, y + 21, bc, 5)
                scaledText(g, bx1 - bwid / 2, y + 12, r.badge, cInk, 0.7f, 1, bwid)
            }
            // Rows with an empty id are not clickable, and rows partly above the top are not
            // registered, so a hidden part can't be clicked.
            if (r.id.isNotEmpty() && y >= top) click(x0, y, x1, y + rowH - 4) { openDetail(appId, r.id) }
        }
    }

    private fun drawDetail(g: class_332, x0: Int, x1: Int, top: Int, accent: Int) {
        // back chip
        roundRect(g, x0, top, x0 + 60, top + 18, 0x1EFFFFFF, 6)
        scaledText(g, x0 + 8, top + 6, "‹ Zurück", cMuted, 0.78f, 0, 54)
        // Clearing the detail id returns drawApp to the row list on the next frame.
        click(x0, top, x0 + 60, top + 18) { TabletData.detailId = null }
        scaledText(g, x0 + 72, top + 6, TabletData.detailTitle, cInk, 0.95f, 0, x1 - x0 - 80)
        // Copied to a list so rows can be indexed by position, with key on the left and value
        // right-aligned.
        val entries = TabletData.detailRows.toList()
        val rowH = 26
        scrollList(g, x0, x1, top + 26, by + bh - 10, rowH, entries.size, ::detailScroll) { i, y ->
            val (k, v) = entries[i]
            roundRect(g, x0, y, x1, y + rowH - 4, 0x18FFFFFF, 5)
            scaledText(g, x0 + 8, y + 7, k, cMuted, 0.75f, 0, (x1 - x0) / 2)
            scaledText(g, x1 - 8, y + 7, v, cInk, 0.8f, 2, (x1 - x0) / 2)
        }
    }

    /**
     * Only resets the detail scroll and sends the request; the detail view appears once
     * TabletData.detailId carries this app's prefix.
     */
    private fun openDetail(app: String, id: String) {
        detailScroll = 0
        val j = JsonObject(); j.addProperty("t", "tablet.detail"); j.addProperty("app", app); j.addProperty("id", id)
        PhoneNet.send(j.toString())
    }

    // -- input ----------------------------------------------------------------

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, action: () -> Unit) { clicks.add(intArrayOf(x0, y0, x1, y1) to action) }

    /**
     * Only events whose method_74245 returns 0 go through the hit test; others go to the
     * superclass.
     */
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            // Searched newest first, so targets drawn later (on top) take the click.
            for ((r, action) in clicks.asReversed()) {
                if (mx in r[0]..r[2] && my in r[1]..r[3]) { action(); return true }
            }
            // Clicks on the shell do nothing; a click OUTSIDE the device closes it.
            if (mx in bx..(bx + bw) && my in by..(by + bh)) return true
            method_25419(); return true
        }
        return super.method_25402(event, doubleClick)
    }

    /**
     * Uses the last registered box under the pointer, or else the last box that can scroll at all.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, sx: Double, sy: Double): Boolean {
        val b = scrollBoxes.lastOrNull { it.max > 0 && mouseX >= it.x0 && mouseX < it.x1 && mouseY >= it.y0 && mouseY < it.y1 }
            ?: scrollBoxes.lastOrNull { it.max > 0 }   // fallback: any scrollable box
        // One notch with sy = 1 and step 32 moves the offset up by 32 px, clamped to 0..max.
        if (b != null) { b.prop.set((b.prop.get() - (sy * b.step).toInt()).coerceIn(0, b.max)); return true }
        return super.method_25401(mouseX, mouseY, sx, sy)
    }

    override fun method_25404(event: class_11908): Boolean {
        // F6 is checked before the typing branch, so it closes the tablet even while the field has
        // focus.
        val k = event.comp_4795()
        // F6 always closes the tablet; Esc leaves the open app first.
        if (k == 295) { method_25419(); return true }       // F6
        // While typing, every key is swallowed, so keys can't reach the superclass.
        if (typing) {
            when (k) {
                257, 335 -> { typing = false; requestSection(); return true }   // enter
                256 -> { typing = false; return true }                          // esc cancels
                259 -> { if (query.isNotEmpty()) query.deleteCharAt(query.length - 1); return true } // backspace
            }
            return true
        }
        // Leaving the app does not clear the detail id; the prefix check in drawApp decides
        // whether it shows again.
        if (k == 256) {                                      // esc: app grid -> close
            if (openApp != null) openApp = null else method_25419()
            return true
        }
        return super.method_25404(event)
    }

    /**
     * Characters are taken only while typing, and only when method_74227 holds and the query is
     * under 32 characters.
     */
    override fun method_25400(event: class_11905): Boolean {
        if (!typing) return super.method_25400(event)
        if (event.method_74227() && query.length < 32) query.append(event.method_74226())
        return true
    }

    override fun method_25421() = false

    // -- helpers --------------------------------------------------------------

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, r: Int) {
        // The radius is capped at half the smaller side. A 100 by 20 rect with r = 10 keeps rr =
        // 10, and r = 12 drops to 10.
        val rr = r.coerceIn(0, min((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + rr, y0, x1 - rr, y1, color)
        g.method_25294(x0, y0 + rr, x0 + rr, y1 - rr, color)
        g.method_25294(x1 - rr, y0 + rr, x1, y1 - rr, color)
        // Corners get one half-radius step: with rr = 10, q = 5 fills a 5 by 5 square inside each
        // 10 by 10 corner, leaving the outer corner open.
        val q = rr / 2
        g.method_25294(x0 + q, y0 + q, x0 + rr, y0 + rr, color)
        g.method_25294(x1 - rr, y0 + q, x1 - q, y0 + rr, color)
        g.method_25294(x0 + q, y1 - rr, x0 + rr, y1 - q, color)
        g.method_25294(x1 - rr, y1 - rr, x1 - q, y1 - q, color)
    }

    /**
     * Scales R, G and B by f, clamped to 0..255, and keeps alpha. A channel of 250 at 1.05 gives
     * 262, clamped to 255.
     */
    private fun shade(argb: Int, f: Float): Int {
        val a = (argb ushr 24) and 0xFF
        val r = (((argb ushr 16) and 0xFF) * f).toInt().coerceIn(0, 255)
        val gg = (((argb ushr 8) and 0xFF) * f).toInt().coerceIn(0, 255)
        val b = ((argb and 0xFF) * f).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (gg shl 8) or b
    }

    private fun scaledText(g: class_332, x: Int, y: Int, text: String, color: Int, s: Float, align: Int, maxW: Int) {
        var t = text
        // Drops characters from the end until the scaled width fits maxW; text wider than maxW by
        // itself can shrink to empty.
        while (t.isNotEmpty() && field_22793.method_1727(t) * s > maxW) t = t.dropLast(1)
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        // Positions are divided by the scale because drawing happens in scaled space. At x = 100
        // and s = 0.8, centred text starts at 125 - w / 2.
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), color, false)
        g.method_51448().popMatrix()
    }

    /** Tiny vector app glyphs at native coords (s = glyph box size). Pure rects, no PNG. */
    private fun appGlyph(g: class_332, id: String, x: Int, y: Int, s: Int, c: Int) {
        // Glyphs are drawn in the s by s box at (x, y); ids other than the three apps draw
        // nothing.
        val cx = x + s / 2
        when (id) {
            "police" -> { // shield + star
                roundRect(g, x + s / 6, y, x + s * 5 / 6, y + s * 2 / 3, c, 3)
                g.method_25294(x + s / 6, y + s * 2 / 3, x + s * 5 / 6, y + s * 2 / 3 + 1, c)
                triDown(g, cx, y + s * 2 / 3, s / 3, s / 3, c)
                g.method_25294(cx - 1, y + s / 6, cx + 2, y + s / 2, cScreen)
                g.method_25294(x + s / 3, y + s / 3 - 1, x + s * 2 / 3, y + s / 3 + 2, cScreen)
            }
            "medic" -> { // cross
                g.method_25294(cx - 2, y + 2, cx + 3, y + s - 2, c)
                g.method_25294(x + 2, y + s / 2 - 2, x + s - 2, y + s / 2 + 3, c)
            }
            "fire" -> { // flame
                triUp(g, cx, y + 2, s / 3, s - 4, c)
                g.method_25294(cx - s / 6, y + s / 2, cx + s / 6, y + s - 2, c)
                triUp(g, cx, y + s / 3, s / 6, s / 3, 0xFFFFD166.toInt())
            }
        }
    }

    /**
     * One row per pixel line, narrowing from halfW to near zero. With halfW 9 and h 9, row 0 is 9
     * each side and row 8 is 1.
     */
    private fun triDown(g: class_332, cx: Int, top: Int, halfW: Int, h: Int, c: Int) {
        for (i in 0 until h) { val w = halfW * (h - i) / h; g.method_25294(cx - w, top + i, cx + w, top + i + 1, c) }
    }

    /**
     * Mirror of triDown: row 0 has width 0, and the widest row is just above bottomTop + h.
     */
    private fun triUp(g: class_332, cx: Int, bottomTop: Int, halfW: Int, h: Int, c: Int) {
        for (i in 0 until h) { val w = halfW * i / h; g.method_25294(cx - w, bottomTop + i, cx + w, bottomTop + i + 1, c) }
    }
}
