/*
 * Builds an admin panel for sending players to the admin jail: a searchable player list on the
 * left, and a grid of offenses, duration chips and a fire button on the right. Every frame redraws
 * the whole card and re-registers the click rectangles and scroll boxes that the mouse handlers
 * consult, so input always matches what was last drawn. Player and offense data are read from
 * AdminJailData; each action goes out through PhoneNet as a JSON message tagged "ajail", and the
 * list is re-requested every four seconds unless a text field is being edited. Closing clears
 * AdminJailData.loaded, so the next open starts in the connecting state.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.AdminJailData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437

/**
 * Adminjail-Zentrale: Spieler suchen, Grund und Dauer wählen, dann direkt
 * einsperren oder ohne gewählten Spieler den Zielpfeil scharf schalten.
 * Beide Spalten (Spieler links, Gründe rechts) scrollen einzeln.
 */
class AdminJailScreen : class_437(class_2561.method_43470("Adminjail")) {

    // ---- Karte ----
    private var bx = 0; private var by = 0; private var bw = 0; private var bh = 0
    /**
     * Height of the header strip; the two columns start six pixels below it.
     */
    private val headH = 30
    /**
     * Click targets registered during the last render, in drawing order; the mouse handler walks
     * them backwards so a later, visually higher target wins over an overlapping earlier one.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()

    // ---- Auswahl & Eingaben ----
    private var selected: String? = null    // UUID in [AdminJailData.players]
    /**
     * Stays null until an offense tile is clicked; selecting another player or firing resets it to
     * null.
     */
    private var offenseKey: String? = null  // aus dem Katalog (bzw. "custom")
    /**
     * Defaults to 30 minutes; a catalog tile or a duration chip overwrites it, and firing sends
     * this value as "ms".
     */
    private var durationMs = 30L * 60_000L
    /**
     * Free-text reason, used only when offenseKey is "custom"; character input caps it at 90
     * characters.
     */
    private var customReason = StringBuilder()
    private var typing = 0                  // 1=Suche, 2=Freitext-Grund
    private val query = StringBuilder()
    /**
     * Grows by a small amount each frame; its fractional part drives the caret blink, which shows
     * while that part is below 0.5.
     */
    private var caret = 0f
    /**
     * Time of the last list request, so that the next automatic search waits at least four
     * seconds.
     */
    private var lastRefresh = 0L
    /**
     * Scroll regions registered during the last render; the wheel handler picks the last one under
     * the cursor.
     */
    private val scrollBoxes = ArrayList<ScrollBox>()
    private var listScroll = 0
    private var offenseScroll = 0
    /**
     * Chip durations in milliseconds, i.e. 5, 10, 15, 20, 25, 30, 45 and 60 minutes; chips that do
     * not fit the footer width are dropped from the right.
     */
    private val durationPresets = longArrayOf(
        300_000L, 600_000L, 900_000L, 1_200_000L, 1_500_000L, 1_800_000L, 2_700_000L, 3_600_000L
    )

    override fun method_25421() = false

    /**
     * Lays out the card centred on screen and requests the player list. For a 854×480 screen: bw =
     * min(814, 700) = 700, bh = min(434, 480 − 40) = 434, bx = 77, by = 23.
     */
    override fun method_25426() {
        bw = (field_22789 - 40).coerceAtMost(700)
        bh = (bw * 0.62f).toInt().coerceAtMost(field_22790 - 40)
        bx = (field_22789 - bw) / 2; by = (field_22790 - bh) / 2
        request("open", query.toString())
    }

    /**
     * Sends a list request with action and search text; the reply is expected to fill
     * AdminJailData.players.
     */
    private fun request(action: String, q: String) = PhoneNet.send(JsonObject().apply {
        addProperty("t", "ajail"); addProperty("a", action); addProperty("q", q)
    }.toString())

    /**
     * Resolves the selected UUID against the current list. If a later search result no longer
     * contains that player, this returns null and the right column behaves as if nobody were
     * selected, so the fire button arms instead of jailing.
     */
    private fun selectedCandidate(): AdminJailData.Candidate? {
        val u = selected ?: return null
        return AdminJailData.players.firstOrNull { it.uuid == u }
    }

    /**
     * Clears both registries before drawing, so only the targets of this frame stay live; the
     * drawing order below is therefore also the click priority order.
     */
    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, d: Float) {
        g.method_25294(0, 0, field_22789, field_22790, 0xD2000000.toInt())
        clicks.clear(); scrollBoxes.clear(); caret += d * 0.05f

        roundRect(g, bx - 4, by - 4, bx + bw + 4, by + bh + 4, CBEZEL, 10)
        roundRect(g, bx, by, bx + bw, by + bh, CSCREEN, 8)
        drawHeader(g, mouseX, mouseY)

        val top = by + headH + 6
        val leftW = (bw * 0.38f).toInt()
        drawPlayerColumn(g, bx + 8, top, bx + 8 + leftW, by + bh - 10, mouseX, mouseY)
        drawSentenceColumn(g, bx + leftW + 20, top, bx + bw - 8, by + bh - 10, mouseX, mouseY)

        // Liste alle 4 s nachladen (Timer + neue Fälle), solange nicht getippt wird.
        val now = System.currentTimeMillis()
        // The refresh is skipped while typing, so a list reply does not arrive in the middle of an
        // edit; Enter in the search field triggers the search instead.
        if (typing == 0 && now - lastRefresh > 4000) { lastRefresh = now; request("search", query.toString()) }
        super.method_25394(g, mouseX, mouseY, d)
    }

    /**
     * Draws the title bar, the selected player's name (or the list size), and the close button,
     * whose click closes the screen.
     */
    private fun drawHeader(g: class_332, mx: Int, my: Int) {
        roundRect(g, bx, by, bx + bw, by + headH, CPANEL, 8)
        g.method_25294(bx, by + headH - 2, bx + bw, by + headH, CDANGER)
        var gx = bx + bw - 14
        // Decorative stripes every 9 pixels from 14 to 95 pixels left of the right edge, which
        // gives ten stripes.
        while (gx > bx + bw - 96) { g.method_25294(gx, by + 6, gx + 2, by + headH - 5, 0x2AFFFFFF); gx -= 9 }
        scaledText(g, bx + 12, by + 7, "server.example", CACCENT, 0.8f, 0, 120)
        scaledText(g, bx + 12, by + 17, "ADMINJAIL · ZENTRALE", CINK, 1.05f, 0, 260)

        val sel = selectedCandidate()
        val info = if (sel != null) sel.name else "${AdminJailData.players.size} Spieler"
        scaledText(g, bx + bw - 104, by + 12, info, CMUTED, 0.78f, 2, 200)
        val l = bx + bw - 26; val r = bx + bw - 8; val t = by + 6; val b = by + 22
        val hov = mx in l..r && my in t..b
        roundRect(g, l, t, r, b, if (hov) 0x33FFFFFF else 0x1FFFFFFF, 4)
        scaledText(g, bx + bw - 17, by + 10, "✕", if (hov) CINK else CMUTED, 0.85f, 1, 20)
        click(l, t, r, b) { method_25419() }
    }

    // ===================================================================
    // Linke Spalte: Spieler (Suche + scrollbare Liste)
    // ===================================================================

    private fun drawPlayerColumn(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int) {
        roundRect(g, x0, y0, x1, y1, CPANEL, 7)
        var yy = y0 + 7

        // Suchfeld
        val edit = typing == 1
        roundRect(g, x0 + 7, yy, x1 - 7, yy + 20, if (edit) 0x33FFFFFF else 0x1FFFFFFF, 5)
        glyphSearch(g, x0 + 14, yy + 7, if (edit) CINK else CDIM)
        // Shows the placeholder only when the query is empty and the field is not being edited.
        val shown = if (query.isNotEmpty()) query.toString() else if (edit) "" else "Ausweis, Name oder Account…"
        val car = if (edit && caret % 1f < 0.5f) "|" else ""
        scaledText(g, x0 + 26, yy + 7, shown + car, if (query.isEmpty() && !edit) CDIM else CINK, 0.78f, 0, x1 - x0 - 44)
        click(x0 + 7, yy, x1 - 7, yy + 20) { typing = 1 }
        if (query.isNotEmpty()) {
            scaledText(g, x1 - 15, yy + 7, "✕", CDIM, 0.78f, 1, 14)
            // The clear button sits inside the field's rectangle, but it is registered later, so
            // it takes precedence over starting to type.
            click(x1 - 22, yy, x1 - 7, yy + 20) { query.setLength(0); request("search", "") }
        }
        yy += 20 + 6

        val rows = AdminJailData.players
        val listTop = yy
        // With no rows, the message tells apart an unanswered request (loaded still false), an
        // empty list, and a search with no matches.
        if (rows.isEmpty()) {
            val msg = when {
                !AdminJailData.loaded -> "Verbinde…"
                query.isEmpty() -> "Keine Spieler."
                else -> "Nichts gefunden."
            }
            scaledText(g, (x0 + x1) / 2, listTop + 24, msg, CDIM, 0.82f, 1, x1 - x0 - 16)
            return
        }
        // Rows are 30 pixels apart and 27 pixels high, leaving a 3-pixel gap.
        scrollList(g, x0 + 6, x1 - 6, listTop, y1 - 6, 30, rows.size, { listScroll }, { listScroll = it }) { i, ry ->
            val cnd = rows[i]
            val isSel = cnd.uuid == selected
            // Hover also requires the cursor to be inside the list area, so part of a row that
            // scrolls above the list does not light up.
            val hov = mx in (x0 + 6)..(x1 - 6) && my in ry..(ry + 27) && my >= listTop && my <= y1 - 6
            roundRect(g, x0 + 6, ry, x1 - 6, ry + 27, if (isSel) 0x33FFFFFF else if (hov) 0x24FFFFFF else 0x14FFFFFF, 5)
            // Status-Balken links: Auswahl/online/offline.
            g.method_25294(x0 + 6, ry + 3, x0 + 9, ry + 24,
                if (isSel) CACCENT else if (cnd.online) CGOOD else CDIM)
            scaledText(g, x0 + 15, ry + 5, cnd.name, CINK, 0.82f, 0, x1 - x0 - 70)
            val sub = buildString {
                // The ID number is shown only when positive, and the account name only when it is
                // set and not "?"; a dot separator appears only when both are present.
                if (cnd.ausweis > 0) append("#").append(cnd.ausweis)
                if (cnd.mc.isNotBlank() && cnd.mc != "?") { if (isNotEmpty()) append(" · "); append(cnd.mc) }
            }
            scaledText(g, x0 + 15, ry + 16, sub, CDIM, 0.7f, 0, x1 - x0 - 70)
            // Eingesperrt: Restzeit-Chip rechts.
            if (cnd.jailedRemainMs > 0) {
                val txt = clock(cnd.jailedRemainMs)
                // Chip width is the text width at the 0.68 scale plus 14 pixels for padding and
                // the bar glyph.
                val w = (field_22793.method_1727(txt) * 0.68f).toInt() + 14
                roundRect(g, x1 - w - 10, ry + 8, x1 - 10, ry + 20, CDANGER, 4)
                glyphBars(g, x1 - w - 4, ry + 11, CINK)
                scaledText(g, x1 - 13, ry + 11, txt, CINK, 0.68f, 2, w - 12)
            } else if (cnd.online) {
                scaledText(g, x1 - 12, ry + 11, "online", CGOOD, 0.66f, 2, 44)
            }
            // Rows cut off at the top are not clickable. Selecting a player discards any chosen
            // offense and resets the offense scroll.
            if (ry >= listTop) click(x0 + 6, ry, x1 - 6, ry + 27) {
                selected = cnd.uuid; offenseKey = null; typing = 0; offenseScroll = 0
            }
        }
    }

    // ===================================================================
    // Rechte Spalte: Auswahl-Banner, Vergehen-Grid (scrollbar), Dauer, Feuern
    // ===================================================================

    private fun drawSentenceColumn(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int) {
        roundRect(g, x0, y0, x1, y1, CPANEL, 7)
        var yy = y0 + 8
        val sel = selectedCandidate()

        // Auswahl-Banner
        roundRect(g, x0 + 7, yy, x1 - 7, yy + 34, CPANEL2, 6)
        // Without a selection, the banner explains the armed-weapon path that the gold fire button
        // leads to.
        if (sel == null) {
            g.method_25294(x0 + 7, yy + 4, x0 + 10, yy + 30, CGOLD)
            glyphBars(g, x0 + 16, yy + 8, CGOLD, 12)
            scaledText(g, x0 + 34, yy + 6, "Kein Spieler gewählt", CINK, 0.95f, 0, x1 - x0 - 120)
            scaledText(g, x0 + 34, yy + 20, "Strafe wählen → Waffe in die Hand → Spieler anvisieren und schießen.", CDIM, 0.72f, 0, x1 - x0 - 48)
        } else {
            g.method_25294(x0 + 7, yy + 4, x0 + 10, yy + 30, if (sel.jailedRemainMs > 0) CDANGER else CACCENT)
            scaledText(g, x0 + 16, yy + 6, sel.name, CINK, 0.95f, 0, x1 - x0 - 120)
            val meta = buildString {
                if (sel.ausweis > 0) append("Ausweis #").append(sel.ausweis)
                if (sel.mc.isNotBlank() && sel.mc != "?") { if (isNotEmpty()) append("  ·  "); append(sel.mc) }
                append(if (sel.online) "  ·  online" else "  ·  offline")
            }
            scaledText(g, x0 + 16, yy + 20, meta, CDIM, 0.72f, 0, x1 - x0 - 30)
        }
        yy += 34 + 6

        // Wenn bereits eingesperrt: Restzeit + „Vorzeitig entlassen".
        if (sel != null && sel.jailedRemainMs > 0) {
            roundRect(g, x0 + 7, yy, x1 - 7, yy + 30, 0x22E0555F, 6)
            glyphBars(g, x0 + 16, yy + 8, CDANGER)
            scaledText(g, x0 + 34, yy + 6, "Sitzt bereits im Adminjail", CDANGER, 0.85f, 0, x1 - x0 - 60)
            scaledText(g, x0 + 34, yy + 18, "Restzeit ${clock(sel.jailedRemainMs)} — läuft nur im Arbeits-Kreis.", CMUTED, 0.7f, 0, x1 - x0 - 60)
            yy += 30 + 6
            val bHov = mx in (x0 + 7)..(x1 - 7) && my in yy..(yy + 26)
            roundRect(g, x0 + 7, yy, x1 - 7, yy + 26, if (bHov) shade(CGOOD, 1.1f) else shade(CGOOD, 0.85f), 6)
            scaledText(g, (x0 + x1) / 2, yy + 9, "Vorzeitig entlassen", 0xFF07140C.toInt(), 0.9f, 1, x1 - x0 - 20)
            // The release message carries the current query, and the selection is cleared right
            // away instead of waiting for a refreshed list.
            click(x0 + 7, yy, x1 - 7, yy + 26) {
                PhoneNet.send(JsonObject().apply {
                    addProperty("t", "ajail"); addProperty("a", "unjail"); addProperty("uuid", sel.uuid); addProperty("q", query.toString())
                }.toString())
                selected = null
            }
            yy += 26 + 8
            scaledText(g, x0 + 12, yy, "Eine neue Strafe ersetzt die laufende.", CDIM, 0.7f, 0, x1 - x0 - 24)
            yy += 12
        }

        scaledText(g, x0 + 12, yy, "GRUND", CMUTED, 0.72f, 0, 120)
        scaledText(g, x1 - 12, yy, "häufigste zuerst", CDIM, 0.66f, 2, 140)
        yy += 12

        // Footer (Freitext · Dauer · Button) am unteren Rand; Grid füllt den Rest.
        val footH = 62
        val gridTop = yy
        // The grid keeps at least 40 pixels of height even when the panel is too short, in which
        // case it overlaps the footer.
        val gridBottom = (y1 - footH).coerceAtLeast(gridTop + 40)
        drawOffenseGrid(g, x0 + 7, x1 - 7, gridTop, gridBottom, mx, my)

        val fy = gridBottom + 4
        drawFooter(g, x0 + 7, x1 - 7, fy, y1 - 7, sel, mx, my)
    }

    /**
     * Appends a synthetic "custom" tile that shows the current durationMs, so its duration label
     * follows the chips. Tiles fill three columns; for 10 items that is 4 rows and 4 × 45 = 180
     * pixels of scrollable height.
     */
    private fun drawOffenseGrid(g: class_332, x0: Int, x1: Int, top: Int, bottom: Int, mx: Int, my: Int) {
        val items = AdminJailData.catalog + AdminJailData.Offense(
            "custom", "Eigener Grund", durationMs, "pen", "frei eingeben", 0
        )
        val cols = 3
        val gap = 5
        val tileW = (x1 - x0 - gap * (cols - 1)) / cols
        val tileH = 40
        val rows = (items.size + cols - 1) / cols
        val total = rows * (tileH + gap)
        // The scroll step is one tile row.
        val scroll = scrollArea(g, top, bottom, total, x0, x1, tileH + gap, { offenseScroll }, { offenseScroll = it })
        // Clips drawing to the grid area; the matching call after the loop releases the clip.
        g.method_44379(x0, top, x1, bottom)
        for (i in items.indices) {
            val it = items[i]
            val tx = x0 + (i % cols) * (tileW + gap)
            val ty = top - scroll + (i / cols) * (tileH + gap)
            // Skips tiles that lie entirely outside the visible band.
            if (ty + tileH <= top || ty >= bottom) continue
            val isSel = it.key == offenseKey && (it.key != "custom" || typing == 2 || offenseKey == "custom")
            val hov = mx in tx..(tx + tileW) && my in ty..(ty + tileH) && my in top..bottom
            roundRect(g, tx, ty, tx + tileW, ty + tileH, if (isSel) 0x3A7FD3FF else if (hov) 0x26FFFFFF else 0x16FFFFFF, 5)
            if (isSel) g.method_25294(tx, ty, tx + tileW, ty + 2, CACCENT)
            offenseGlyph(g, it.icon, tx + 7, ty + 8, if (isSel) CACCENT else CMUTED)
            scaledText(g, tx + 24, ty + 7, it.label, CINK, 0.75f, 0, tileW - 30)
            scaledText(g, tx + 24, ty + 18, shortDur(it.ms), CGOLD, 0.7f, 0, tileW - 30)
            if (it.uses > 0) scaledText(g, tx + tileW - 6, ty + 18, "${it.uses}×", CDIM, 0.66f, 2, 40)
            if (it.hint.isNotBlank()) scaledText(g, tx + 7, ty + 29, it.hint, CDIM, 0.62f, 0, tileW - 12)
            // Only tiles whose top edge is visible accept clicks.
            if (ty >= top) click(tx, ty, tx + tileW, ty + tileH) {
                offenseKey = it.key
                // A "custom"-keyed catalog entry with the hint "häufig genutzt" prefills the free
                // text and the duration from that entry; the appended tile instead opens free-text
                // editing.
                if (it.key == "custom") {
                    if (it.hint == "häufig genutzt") { customReason.setLength(0); customReason.append(it.label); durationMs = it.ms; typing = 0 }
                    else typing = 2
                } else { durationMs = it.ms; typing = 0 }
            }
        }
        g.method_44380()
    }

    /**
     * Draws, from top to bottom, the free-text field (only while "custom" is chosen), the duration
     * chips and the fire button.
     */
    private fun drawFooter(g: class_332, x0: Int, x1: Int, y0: Int, y1: Int, sel: AdminJailData.Candidate?, mx: Int, my: Int) {
        var yy = y0
        // Freitext (wenn „Eigener Grund“ offen ist)
        if (offenseKey == "custom") {
            val edit = typing == 2
            roundRect(g, x0, yy, x1, yy + 18, if (edit) 0x33FFFFFF else 0x1FFFFFFF, 4)
            val car = if (edit && caret % 1f < 0.5f) "|" else ""
            val txt = if (customReason.isEmpty() && !edit) "Grund eintippen…" else customReason.toString() + car
            scaledText(g, x0 + 8, yy + 5, txt, if (customReason.isEmpty() && !edit) CDIM else CINK, 0.76f, 0, x1 - x0 - 16)
            click(x0, yy, x1, yy + 18) { typing = 2 }
            yy += 22
        }
        // Dauer-Chips
        scaledText(g, x0 + 2, yy + 4, "DAUER", CMUTED, 0.68f, 0, 46)
        var cx = x0 + 36
        for (dur in durationPresets) {
            val label = shortDur(dur)
            val w = (field_22793.method_1727(label) * 0.7f).toInt() + 10
            // Stops at the first chip that would overflow the right edge, so the longer presets
            // are the ones left out on narrow screens.
            if (cx + w > x1 - 2) break
            val on = dur == durationMs
            val hov = mx in cx..(cx + w) && my in yy..(yy + 16)
            roundRect(g, cx, yy, cx + w, yy + 16, if (on) CACCENT else if (hov) 0x2AFFFFFF else 0x16FFFFFF, 4)
            scaledText(g, cx + w / 2, yy + 4, label, if (on) 0xFF07161F.toInt() else CMUTED, 0.7f, 1, w)
            click(cx, yy, cx + w, yy + 16) { durationMs = dur }
            cx += w + 4
        }
        yy += 20
        // Button
        val canFire = offenseKey != null && (offenseKey != "custom" || customReason.isNotBlank())
        val label = when {
            !canFire -> "Grund wählen"
            sel == null -> "Spieler auswählen — ${shortDur(durationMs)}"
            else -> "Einsperren — ${shortDur(durationMs)}"
        }
        val hov = canFire && mx in x0..x1 && my in yy..(yy + 24)
        // Ohne Grund grau, ohne Spieler gold (Zielpfeil scharf schalten),
        // mit Spieler rot (direkt einsperren).
        val base = if (sel == null) CGOLD else CDANGER
        val col = when {
            !canFire -> 0xFF2A303B.toInt()
            hov -> shade(base, 1.15f)
            else -> base
        }
        roundRect(g, x0, yy, x1, yy + 24, col, 6)
        val ink = if (!canFire) CDIM else if (sel == null) 0xFF1B1405.toInt() else CINK
        scaledText(g, (x0 + x1) / 2, yy + 8, label, ink, 0.92f, 1, x1 - x0 - 16)
        // The click is registered only when firing is possible, so a grey button swallows no
        // action.
        if (canFire) click(x0, yy, x1, yy + 24) {
            // Ohne Spieler = Bereitschaft: Zielpfeil scharf schalten.
            // Mit Spieler = direkt einsperren.
            if (sel == null) armGun() else submit(sel)
        }
    }

    /** Scharf schalten: Grund und Dauer an den Server, danach schließt der Screen. */
    private fun armGun() {
        // Resolves the reason as the catalog label, or as the trimmed free text, and then sends an
        // arm request without any player UUID. It clears the inputs and closes the screen. A
        // catalog key that is no longer in the catalog yields a blank reason, and nothing is sent.
        val key = offenseKey ?: return
        val reason = if (key != "custom")
            AdminJailData.catalog.firstOrNull { it.key == key }?.label ?: ""
        else customReason.toString().trim()
        if (reason.isBlank()) return
        PhoneNet.send(JsonObject().apply {
            addProperty("t", "ajail"); addProperty("a", "arm"); addProperty("key", key)
            addProperty("reason", reason); addProperty("ms", durationMs)
        }.toString())
        offenseKey = null; customReason.setLength(0); typing = 0
        method_25419()
    }

    /**
     * Same reason lookup as armGun, but it sends a jail request for the given UUID together with
     * the query and stays open with the player still selected.
     */
    private fun submit(sel: AdminJailData.Candidate) {
        val key = offenseKey ?: return
        val reason = if (key != "custom")
            AdminJailData.catalog.firstOrNull { it.key == key }?.label ?: ""
        else customReason.toString().trim()
        if (reason.isBlank()) return
        PhoneNet.send(JsonObject().apply {
            addProperty("t", "ajail"); addProperty("a", "jail"); addProperty("uuid", sel.uuid); addProperty("key", key)
            addProperty("reason", reason); addProperty("ms", durationMs); addProperty("q", query.toString())
        }.toString())
        offenseKey = null; customReason.setLength(0); typing = 0   // Auswahl behalten
    }

    // ====================== Eingabe ======================

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, action: () -> Unit) { clicks.add(intArrayOf(x0, y0, x1, y1) to action) }

    /**
     * Handles only the primary button. Registered targets are checked from the last registered
     * backwards; a click on empty space inside the card ends text editing, and a click outside the
     * card closes the screen.
     */
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            for (i in clicks.indices.reversed()) { val (r, act) = clicks[i]; if (mx in r[0]..r[2] && my in r[1]..r[3]) { act(); return true } }
            if (mx in bx..(bx + bw) && my in by..(by + bh)) { typing = 0; return true }
            method_25419(); return true
        }
        return super.method_25402(event, doubleClick)
    }

    /** Scrollt die Box unter dem Mauszeiger. Später registrierte Boxen liegen
     *  über früheren — die oberste unter dem Cursor gewinnt. */
    override fun method_25401(mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        // Ignores boxes with no overflow. Among the matches, the last registered one wins.
        val hit = scrollBoxes.lastOrNull { it.max > 0 && mouseX >= it.x0 && mouseX < it.x1 && mouseY >= it.y0 && mouseY < it.y1 }
        if (hit != null) {
            // A positive wheel value scrolls up by one step; the result is clamped to 0..max. For
            // example, an offset of 45 with a step of 30 and a wheel value of −1 gives 75, unless
            // max is smaller.
            var v = hit.get() - (vertical * hit.step).toInt()
            if (v < 0) v = 0
            if (v > hit.max) v = hit.max
            hit.set(v)
            return true
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical)
    }
    /**
     * While a field is being edited, every key is consumed, so ESC ends editing instead of closing
     * the screen. Backspace removes only the last character because there is no caret position.
     */
    override fun method_25404(event: class_11908): Boolean {
        val k = event.comp_4795()
        if (typing != 0) {
            val buf = if (typing == 1) query else customReason
            when (k) {
                256 -> { typing = 0; return true }                                   // ESC
                257, 335 -> {                                                        // ENTER
                    // Enter in the search field sends the search at once and resets the timer, so
                    // the automatic refresh does not repeat it right away.
                    if (typing == 1) { lastRefresh = System.currentTimeMillis(); request("search", query.toString()) }
                    typing = 0; return true
                }
                259 -> { if (buf.isNotEmpty()) buf.deleteCharAt(buf.length - 1); return true } // BACKSPACE
                else -> return true                                                  // typing swallows keys
            }
        }
        // ESC outside editing closes the screen.
        if (k == 256) { method_25419(); return true }
        return super.method_25404(event)
    }
    /**
     * Appends typed characters to the field being edited, up to 32 characters for search and 90
     * for the reason; extra characters are silently dropped.
     */
    override fun method_25400(event: class_11905): Boolean {
        if (typing == 0) return super.method_25400(event)
        val buf = if (typing == 1) query else customReason
        val max = if (typing == 1) 32 else 90
        if (event.method_74227() && buf.length < max) buf.append(event.method_74226())
        return true
    }
    /**
     * Resetting loaded makes a later open show "Verbinde…" until fresh data arrives.
     */
    override fun method_25419() { AdminJailData.loaded = false; super.method_25419() }

    // ====================== Scrollbare Bereiche ======================

    /** Klemmt den Scroll-Wert auf den Inhalt, merkt sich die Box für das Mausrad
     *  und zeichnet bei Bedarf den Balken. Liefert den für diesen Frame geltenden Versatz. */
    private fun scrollArea(
        g: class_332,
        y0: Int, y1: Int, totalH: Int,
        x0: Int, x1: Int, step: Int,
        get: () -> Int, set: (Int) -> Unit
    ): Int {
        val viewH = (y1 - y0).coerceAtLeast(1)
        val max = (totalH - viewH).coerceAtLeast(0)
        // Writes the clamped value back, so a list that shrank after a refresh cannot leave the
        // offset past its end.
        val off = get().coerceIn(0, max)
        set(off)
        // The step is clamped to 8..60 pixels per wheel notch.
        scrollBoxes.add(ScrollBox(get, set, x0, y0, x1, y1, max, step.coerceIn(8, 60)))
        if (max > 0) {
            val th = (viewH * viewH / totalH).coerceIn(12, viewH)
            val ty = y0 + (viewH - th) * off / max
            roundRect(g, x1 - 3, ty, x1 - 1, ty + th, 0x55FFFFFF, 1)
        }
        return off
    }

    /** Eine vertikal scrollbare Liste mit konstanter Zeilenhöhe. */
    private fun scrollList(
        g: class_332,
        x0: Int, x1: Int, y0: Int, y1: Int,
        rowH: Int, count: Int,
        get: () -> Int, set: (Int) -> Unit,
        draw: (i: Int, rowY: Int) -> Unit
    ) {
        val total = count * rowH
        val off = scrollArea(g, y0, y1, total, x0, x1, rowH, get, set)
        g.method_44379(x0, y0, x1, y1)
        for (i in 0 until count) {
            val ry = y0 - off + i * rowH
            if (ry + rowH <= y0 || ry >= y1) continue
            draw(i, ry)
        }
        g.method_44380()
    }

    /**
     * Carries getter and setter lambdas, so the wheel handler can write back to listScroll or
     * offenseScroll without knowing which list it scrolls.
     */
    private class ScrollBox(
        val get: () -> Int, val set: (Int) -> Unit,
        val x0: Int, val y0: Int, val x1: Int, val y1: Int, val max: Int, val step: Int
    )

    // ====================== Zeichenhelfer ======================

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, color); g.method_25294(x0, y0 + r, x0 + r, y1 - r, color); g.method_25294(x1 - r, y0 + r, x1, y1 - r, color)
        val r2 = r / 2
        g.method_25294(x0 + r2, y0 + r2, x0 + r, y0 + r, color); g.method_25294(x1 - r, y0 + r2, x1 - r2, y0 + r, color)
        g.method_25294(x0 + r2, y1 - r, x0 + r, y1 - r2, color); g.method_25294(x1 - r, y1 - r, x1 - r2, y1 - r2, color)
    }
    /**
     * Scales the red, green and blue channels by f, clamps each to 0..255, and keeps alpha; 0x80 ×
     * 1.15 gives 147.
     */
    private fun shade(argb: Int, f: Float): Int {
        val a = (argb ushr 24) and 0xFF; val r = (((argb ushr 16) and 0xFF) * f).toInt().coerceIn(0, 255)
        val gg = (((argb ushr 8) and 0xFF) * f).toInt().coerceIn(0, 255); val b = ((argb and 0xFF) * f).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (gg shl 8) or b
    }
    /**
     * Removes characters from the end until the scaled width fits maxW, then draws under a scaled
     * matrix, which is why the coordinates are divided by s. Align 1 centres on x, align 2 ends at
     * x, and any other value starts at x.
     */
    private fun scaledText(g: class_332, x: Int, y: Int, text: String, color: Int, s: Float, align: Int, maxW: Int) {
        var t = text
        while (t.isNotEmpty() && field_22793.method_1727(t) * s > maxW) t = t.dropLast(1)
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), color, false)
        g.method_51448().popMatrix()
    }
    /**
     * Formats as h:mm:ss from one hour up, otherwise as m:ss; 3,725,000 ms gives "1:02:05" and
     * 125,000 ms gives "2:05". Negative input shows as 0:00.
     */
    private fun clock(ms: Long): String {
        val sec = (ms / 1000).coerceAtLeast(0)
        return if (sec >= 3600) String.format("%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60)
        else String.format("%d:%02d", sec / 60, sec % 60)
    }
    /**
     * Works in whole minutes. 90 min gives "1h 30m" and 60 min gives "1h"; from 1440 min on only
     * whole days are shown, so 1500 min gives "1d". Below one minute the result is "0m".
     */
    private fun shortDur(ms: Long): String {
        val m = ms / 60000
        return when {
            m >= 1440 -> "${m / 1440}d"
            m >= 60 && m % 60 == 0L -> "${m / 60}h"
            m >= 60 -> "${m / 60}h ${m % 60}m"
            else -> "${m}m"
        }
    }

    // ---- kleine Piktogramme aus Rechtecken ----
    private fun glyphSearch(g: class_332, x: Int, y: Int, c: Int) {
        g.method_25294(x, y - 3, x + 6, y - 2, c); g.method_25294(x, y + 2, x + 6, y + 3, c)
        g.method_25294(x - 1, y - 2, x, y + 2, c); g.method_25294(x + 6, y - 2, x + 7, y + 2, c)
        g.method_25294(x + 6, y + 3, x + 9, y + 5, c)
    }
    /**
     * Draws bars every 3 pixels between a top and a bottom rail, shown next to jail times.
     */
    private fun glyphBars(g: class_332, x: Int, y: Int, c: Int, s: Int = 10) {
        g.method_25294(x, y, x + s, y + 1, c); g.method_25294(x, y + s - 1, x + s, y + s, c)
        var i = 0; while (i <= s - 2) { g.method_25294(x + i, y, x + i + 1, y + s, c); i += 3 }
    }
    /**
     * Clips the icon to a 13×13 cell; finally releases the clip even if drawing throws.
     */
    private fun offenseGlyph(g: class_332, icon: String, x: Int, y: Int, c: Int) {
        val s = 12
        g.method_44379(x, y, x + s + 1, y + s + 1)
        try { drawOffenseGlyph(g, icon, x, y, c, s) } finally { g.method_44380() }
    }
    /**
     * Maps the catalog icon names to rectangle drawings; any unknown name falls back to a triangle
     * with two panel-coloured marks.
     */
    private fun drawOffenseGlyph(g: class_332, icon: String, x: Int, y: Int, c: Int, s: Int) {
        when (icon) {
            "gun" -> { g.method_25294(x, y + 4, x + s - 2, y + 7, c); g.method_25294(x + 1, y + 7, x + 4, y + s, c); g.method_25294(x + s - 4, y + 2, x + s - 2, y + 4, c) }
            "shield" -> { g.method_25294(x + 1, y + 1, x + s - 1, y + 7, c); var i = 0; while (i < 5) { val w = 5 - i; g.method_25294(x + s / 2 - w, y + 7 + i, x + s / 2 + w, y + 8 + i, c); i++ } }
            "id" -> { g.method_25294(x, y + 2, x + s, y + s - 2, c); g.method_25294(x + 2, y + 4, x + 5, y + 7, CPANEL); g.method_25294(x + 6, y + 5, x + s - 2, y + 6, CPANEL); g.method_25294(x + 6, y + 7, x + s - 3, y + 8, CPANEL) }
            "bag" -> { roundRect(g, x, y + 4, x + s, y + s, c, 2); g.method_25294(x + 3, y + 1, x + s - 3, y + 3, c); g.method_25294(x + 4, y + 3, x + s - 4, y + 4, c) }
            "hammer" -> { g.method_25294(x, y + 1, x + 7, y + 4, c); g.method_25294(x + 4, y + 4, x + 6, y + s, c) }
            "pen" -> { var i = 0; while (i < 9) { g.method_25294(x + s - 4 - i, y + 1 + i, x + s - 1 - i, y + 4 + i, c); i++ }; g.method_25294(x + 1, y + s - 3, x + 4, y + s, c) }
            "chat" -> { roundRect(g, x, y + 1, x + s, y + s - 3, c, 3); g.method_25294(x + 2, y + s - 3, x + 6, y + s, c) }
            "coin" -> { roundRect(g, x, y + 1, x + s - 1, y + s, c, 5); g.method_25294(x + 5, y + 3, x + 7, y + s - 2, CPANEL) }
            "flag" -> { g.method_25294(x + 1, y, x + 3, y + s, c); var i = 0; while (i < 6) { val hh = 6 - i; g.method_25294(x + 3 + i, y + 1, x + 4 + i, y + 1 + hh, c); i++ } }
            "mask" -> { roundRect(g, x, y + 2, x + s, y + s - 2, c, 3); g.method_25294(x + 2, y + 5, x + 4, y + 7, CPANEL); g.method_25294(x + s - 4, y + 5, x + s - 2, y + 7, CPANEL) }
            "plug" -> { g.method_25294(x + 2, y + 1, x + 4, y + 5, c); g.method_25294(x + s - 4, y + 1, x + s - 2, y + 5, c); roundRect(g, x + 1, y + 5, x + s - 1, y + 9, c, 2); g.method_25294(x + 5, y + 9, x + 7, y + s, c) }
            "clown" -> { roundRect(g, x + 1, y + 3, x + s - 1, y + s - 1, c, 4); g.method_25294(x + 3, y + 6, x + 5, y + 8, CPANEL); g.method_25294(x + s - 5, y + 6, x + s - 3, y + 8, CPANEL); triUp(g, x + s / 2, y, 4, 4, c) }
            "megaphone" -> { g.method_25294(x, y + 5, x + 3, y + 8, c); var i = 0; while (i < 5) { val hh = 2 + i; g.method_25294(x + 3 + i, y + 6 - hh / 2, x + 4 + i, y + 7 + hh / 2, c); i++ }; g.method_25294(x + s - 2, y + 4, x + s - 1, y + 9, c) }
            else -> { triUp(g, x + s / 2, y + 1, s / 2, s - 3, c); g.method_25294(x + s / 2 - 1, y + 5, x + s / 2 + 1, y + 9, CPANEL); g.method_25294(x + s / 2 - 1, y + 10, x + s / 2 + 1, y + s - 1, CPANEL) }
        }
    }
    /**
     * Each row's half-width shrinks linearly from halfW at the top towards zero.
     */
    private fun triDown(g: class_332, cx: Int, top: Int, halfW: Int, h: Int, c: Int) {
        for (i in 0 until h) { val w = halfW * (h - i) / h; g.method_25294(cx - w, top + i, cx + w, top + i + 1, c) }
    }
    /**
     * Each row's half-width grows linearly from zero at the top to just under halfW.
     */
    private fun triUp(g: class_332, cx: Int, top: Int, halfW: Int, h: Int, c: Int) {
        for (i in 0 until h) { val w = halfW * i / h; g.method_25294(cx - w, top + i, cx + w, top + i + 1, c) }
    }

    /**
     * ARGB palette shared by all drawing; the inline colours elsewhere, such as the 0x..FFFFFF
     * overlays, are translucent white at different alphas.
     */
    companion object {
        private const val CINK = 0xFFFFFFFF.toInt()
        private const val CMUTED = 0xFFB9C0CC.toInt()
        private const val CDIM = 0xFF6C7686.toInt()
        private const val CSCREEN = 0xFF0C1017.toInt()
        private const val CPANEL = 0xFF161B24.toInt()
        private const val CPANEL2 = 0xFF1D2430.toInt()
        private const val CBEZEL = 0xFF05070B.toInt()
        private const val CACCENT = 0xFF7FD3FF.toInt()
        private const val CDANGER = 0xFFE0555F.toInt()
        private const val CGOOD = 0xFF74D69A.toInt()
        private const val CGOLD = 0xFFE7B93A.toInt()
    }
}
