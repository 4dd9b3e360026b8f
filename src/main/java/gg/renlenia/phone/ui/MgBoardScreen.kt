/*
 * Draws a two-phase minigame screen from the shared PhoneData state and sends every player action
 * to the server as an `mg.click` JSON message through PhoneNet. While `mgLobby` is set, the screen
 * shows seated heads, bot controls, start, leave and stake buttons; otherwise it shows the board,
 * the match and stake buttons, Memory score panels and a game-over banner. The layout is never
 * stored: geom(), buttons() and lobbyButtons() are recomputed from the screen size and PhoneData
 * on every frame and every click, so the drawn buttons and the click hit-tests always use the same
 * rectangles. The screen holds only two caches: player heads already requested, and item stacks
 * built per block path.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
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
 * Minigame board (Tic-Tac-Toe / Memory / 4 Gewinnt) with its pre-match lobby, drawn from
 * PhoneData. Tapping a legal cell sends `mg.click` with the cell index.
 */
class MgBoardScreen : class_437(class_2561.method_43470("Minispiel")) {

    /** Fallback colours for Memory cards that have no block texture. */
    private val MOTIF = intArrayOf(
        0xFFD64040.toInt(), 0xFF409E5C.toInt(), 0xFF4678E0.toInt(), 0xFFE8C43E.toInt(),
        0xFFB05CD0.toInt(), 0xFFE88436.toInt(), 0xFF46C4CA.toInt(), 0xFFE86CA0.toInt(),
        0xFF8C6C46.toInt(), 0xFF78C846.toInt(), 0xFF606ED2.toInt(), 0xFFC84878.toInt(),
    )

    private val GREEN = 0xFF34C759.toInt()   // legal move highlight
    private val GOLD = 0xFFF5C518.toInt()    // turn / win highlight

    /**
     * Board layout: cell edge length in pixels, top-left origin (ox, oy), and the grid size taken
     * from PhoneData.
     */
    private data class Geom(val cell: Int, val ox: Int, val oy: Int, val cols: Int, val rows: Int)

    /**
     * Fits the grid into 72% of the screen width and 62% of its height, then clamps the cell to
     * 20..110 px. Example: on a 400×300 screen with a 3×3 grid, areaW=288 and areaH=186, so
     * cell=min(96,62)=62, the board is 186 px wide, ox=107 and oy=(300-186)/2-18=39.
     */
    private fun geom(): Geom {
        // Column and row counts below 1 are raised to 1, so the divisions below never divide by
        // zero.
        val cols = PhoneData.mgCols.coerceAtLeast(1)
        val rows = PhoneData.mgRows.coerceAtLeast(1)
        val areaW = (field_22789 * 0.72).toInt()
        val areaH = (field_22790 * 0.62).toInt()
        val cell = minOf(areaW / cols, areaH / rows).coerceIn(20, 110)
        val boardW = cols * cell
        val boardH = rows * cell
        val ox = (field_22789 - boardW) / 2
        // leave a little room above for the headline strip
        val oy = (field_22790 - boardH) / 2 - 18
        return Geom(cell, ox, oy, cols, rows)
    }

    /**
     * A clickable rectangle: `action` is the value sent in `mg.click`, `base` is the fill colour
     * and `hi` the hover colour.
     */
    private data class Btn(
        val action: String, val x: Int, val y: Int, val w: Int, val h: Int,
        val label: String, val base: Int, val hi: Int,
    )

    /**
     * Match buttons sit 16 px under the board in the order bot, revanche, leave, and each appears
     * only when its PhoneData flag is set. Leave is always present, so defs is never empty and
     * totalW never goes negative. With all three buttons, totalW = 3*168 + 2*12 = 528 px, centred
     * on the screen.
     */
    private fun buttons(): List<Btn> {
        val g = geom()
        val by = g.oy + g.rows * g.cell + 16
        val list = ArrayList<Btn>()
        val defs = ArrayList<Triple<String, String, Int>>()
        if (PhoneData.mgShowBot) defs.add(Triple("bot", "🤖 Gegen Computer", 0xFF2C6FB0.toInt()))
        if (PhoneData.mgShowRevanche) defs.add(Triple("revanche", "↻ Revanche", 0xFF248A3D.toInt()))
        defs.add(Triple("leave", "✕ Verlassen", 0xFFB3261E.toInt()))
        val bw = 168; val bh = 28; val gap = 12
        val totalW = defs.size * bw + (defs.size - 1) * gap
        var bx = (field_22789 - totalW) / 2
        for ((action, label, col) in defs) {
            list.add(Btn(action, bx, by, bw, bh, label, col, brighten(col)))
            bx += bw + gap
        }
        // Stake row below the match buttons.
        list.addAll(stakeButtons(by + bh + 10))
        return list
    }

    /** The stake controls. Empty while the stake is live or being booked, or when there is nothing to show. */
    private fun stakeButtons(y: Int): List<Btn> {
        // Stake controls are hidden while the stake is live or being booked, and also when there
        // is no stake and it cannot be edited.
        if (!PhoneData.mgStakeLive && !PhoneData.mgStakeBooking) {
            if (PhoneData.mgStake <= 0L && !PhoneData.mgStakeEditable) return emptyList()
        } else return emptyList()
        val list = ArrayList<Btn>()
        val bw = 168; val bh = 24; val gap = 12
        // Example: with a stake the row holds two 168 px buttons and a 12 px gap (348 px); without
        // a stake it holds only the label button (168 px).
        val totalW = if (PhoneData.mgStake > 0L) bw * 2 + gap else bw
        var bx = (field_22789 - totalW) / 2
        val stakeLabel = if (PhoneData.mgStake > 0L) "💰 Einsatz: ${PhoneData.mgStake} $" else "💰 Kein Einsatz"
        if (PhoneData.mgStakeEditable) {
            list.add(Btn("stake", bx, y, bw, bh, stakeLabel, 0xFF8A6A16.toInt(), brighten(0xFF8A6A16.toInt())))
        } else {
            // Action "none" gives an inert label. Its hover colour matches its base colour, and
            // the click handler consumes the click without sending anything.
            list.add(Btn("none", bx, y, bw, bh, stakeLabel, 0xFF3A4656.toInt(), 0xFF3A4656.toInt()))
        }
        bx += bw + gap
        // The confirm button shows the confirmed and total counts from PhoneData; its colour turns
        // green once this client's own confirmation is recorded.
        if (PhoneData.mgStake > 0L) {
            val ok = PhoneData.mgStakeMine
            val label = (if (ok) "✔ Bestätigt" else "Einsatz bestätigen") +
                " (${PhoneData.mgStakeConfirmed}/${PhoneData.mgStakeTotal})"
            val col = if (ok) 0xFF248A3D.toInt() else 0xFF2C6FB0.toInt()
            list.add(Btn("stakeok", bx, y, bw, bh, label, col, brighten(col)))
        }
        return list
    }

    /** Pot banner, shown while the stake is live and the pot is non-empty. */
    private fun drawStakeBanner(g: class_332, font: class_327, y: Int) {
        // The `else -> return` branch exits the whole function, so nothing is drawn unless the
        // stake is live and the pot is positive.
        val text: String = when {
            PhoneData.mgStakeLive && PhoneData.mgPot > 0L ->
                "Topf: ${PhoneData.mgPot} $  ·  Einsatz ${PhoneData.mgStake} $  ·  Sieger bekommt alles"
            else -> return
        }
        // The banner is 24 px wider than the text, giving 12 px padding on each side, and it is
        // centred on the screen.
        val w = font.method_1727(text) + 24
        val x0 = (field_22789 - w) / 2
        roundRect(g, x0, y, x0 + w, y + 18, 0xCC3A2C08.toInt(), 8)
        drawCentered(g, font, text, field_22789 / 2, y + 5, GOLD)
    }

    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTicks: Float) {
        // Dims the whole screen before anything else is drawn.
        graphics.method_25294(0, 0, field_22789, field_22790, 0xCC0A0E16.toInt())

        val font = class_310.method_1551().field_1772
        // In lobby mode the board is never drawn; super is still called before returning so the
        // base screen can render its own widgets.
        if (PhoneData.mgLobby) { renderLobby(graphics, font, mouseX, mouseY); super.method_25394(graphics, mouseX, mouseY, partialTicks); return }

        val g = geom()

        // Headline strip
        val headColor = when (PhoneData.mgStatus) {
            // Status 1 and 2 both use gold for the headline; any other status uses white.
            1 -> GOLD; 2 -> GOLD; else -> 0xFFFFFFFF.toInt()
        }
        drawCentered(graphics, font, "§l${PhoneData.mgHeadline}", field_22789 / 2, g.oy - 26, headColor)
        // Stake banner, just above the board.
        drawStakeBanner(graphics, font, g.oy - 48)

        // Board backing panel.
        val pad = 8
        roundRect(graphics, g.ox - pad, g.oy - pad, g.ox + g.cols * g.cell + pad,
            g.oy + g.rows * g.cell + pad, 0xFF10202C.toInt(), 10)

        // Cells.
        val n = g.cols * g.rows
        // Stops at mgKind's length, so a board with fewer kinds than cols*rows leaves its trailing
        // cells undrawn. drawCell also reads mgOwner and mgToken at the same index with no size
        // check, so those lists must be at least as long as mgKind.
        for (i in 0 until n) {
            if (i >= PhoneData.mgKind.size) break
            val cx = g.ox + (i % g.cols) * g.cell
            val cy = g.oy + (i / g.cols) * g.cell
            drawCell(graphics, i, cx, cy, g.cell)
        }

        // Buttons.
        for (b in buttons()) {
            // Uses the same inclusive-range test as the click handler, so the button that lights
            // up on hover is the one a click hits.
            val hov = mouseX in b.x..(b.x + b.w) && mouseY in b.y..(b.y + b.h)
            roundRect(graphics, b.x, b.y, b.x + b.w, b.y + b.h, if (hov) b.hi else b.base, 8)
            drawCentered(graphics, font, b.label, b.x + b.w / 2, b.y + b.h / 2 - 4, 0xFFFFFFFF.toInt())
        }

        // Memory: player score panels on the board's flanks.
        if (PhoneData.mgGame == "memory") drawScorePanels(graphics, font)

        // Game over → winner banner over the board.
        if (PhoneData.mgStatus != 0) drawWinBanner(graphics, font)

        super.method_25394(graphics, mouseX, mouseY, partialTicks)
    }

    /** A board cell. Game-aware: a revealed Memory card shows a Minecraft block (item model), or a
     *  colour dot if it has none; Connect Four draws discs, Tic-Tac-Toe a cross or ring.
     *  Legal cells get a green border, highlighted cells a gold one. */
    private fun drawCell(g: class_332, i: Int, x: Int, y: Int, cell: Int) {
        // Each tile is inset 6% of the cell (at least 1 px) on every side; for a 62 px cell the
        // inset is 3, so the tile runs from x+3 to x+59.
        val inset = (cell * 0.06).toInt().coerceAtLeast(1)
        val x0 = x + inset; val y0 = y + inset
        val x1 = x + cell - inset; val y1 = y + cell - inset
        val kind = PhoneData.mgKind[i]; val owner = PhoneData.mgOwner[i]; val token = PhoneData.mgToken[i]
        val legal = i < PhoneData.mgLegal.size && PhoneData.mgLegal[i]
        val highlight = i < PhoneData.mgHighlight.size && PhoneData.mgHighlight[i]
        val game = PhoneData.mgGame
        val boardBg = when (game) { "connectfour" -> 0xFF2E60C4.toInt(); "memory" -> 0xFF2E7A4A.toInt(); else -> 0xFFC49E68.toInt() }
        val cx = (x0 + x1) / 2; val cy = (y0 + y1) / 2; val r = (x1 - x0) / 2

        // Kind 0 is empty, 1 is occupied or revealed, and 2 is covered. Any other value draws no
        // tile, but the legal and highlight borders are still applied.
        when (kind) {
            0 -> if (game == "connectfour") {            // empty slot
                roundRect(g, x0, y0, x1, y1, boardBg, 6)
                fillCircle(g, cx, cy, (r * 0.72).toInt(), 0xFF14202C.toInt())
            } else roundRect(g, x0, y0, x1, y1, boardBg, 6)

            1 -> when {
                // A revealed Memory card needs token >= 0. Without a block path it falls back to a
                // motif colour chosen by token modulo 12; for example, token 13 uses MOTIF[1].
                game == "memory" && token >= 0 -> {      // revealed card: a Minecraft block
                    roundRect(g, x0, y0, x1, y1, 0xFFE8E2CD.toInt(), 6)
                    val path = if (i < PhoneData.mgBlk.size) PhoneData.mgBlk[i] else ""
                    if (path.isNotEmpty()) drawBlock(g, path, cx, cy, cell)
                    else fillCircle(g, cx, cy, (r * 0.6).toInt(), MOTIF[token % MOTIF.size])
                }
                game == "connectfour" -> {               // a disc
                    roundRect(g, x0, y0, x1, y1, boardBg, 6)
                    // Owner 0 gets a red disc; any other owner value gets a yellow one.
                    fillCircle(g, cx, cy, (r * 0.72).toInt(), if (owner == 0) 0xFFD03A3A.toInt() else 0xFFE8C842.toInt())
                }
                else -> {                                // cross / ring on a tile
                    roundRect(g, x0, y0, x1, y1, boardBg, 6)
                    // The ring's hollow is painted in boardBg, so it has to match the tile colour
                    // drawn just above it.
                    if (owner == 0) drawCross(g, cx, cy, (r * 0.6).toInt(), (cell * 0.14).toInt().coerceAtLeast(2), 0xFFD03A3A.toInt())
                    else drawRing(g, cx, cy, (r * 0.62).toInt(), (cell * 0.12).toInt().coerceAtLeast(2), 0xFF4678E0.toInt(), boardBg)
                }
            }

            2 -> {                                       // covered tile: a diamond
                roundRect(g, x0, y0, x1, y1, 0xFF3A56B0.toInt(), 6)
                drawDiamond(g, cx, cy, (r * 0.55).toInt(), 0xFFCDDAFF.toInt())
            }
        }

        if (legal) border(g, x0, y0, x1, y1, 2, GREEN)
        // The gold border is drawn after the green one and with the same thickness, so a
        // highlighted legal cell shows only gold.
        if (highlight) border(g, x0, y0, x1, y1, 2, GOLD)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled here; any other button goes to the default handler.
        if (event.method_74245() != 0) return super.method_25402(event, doubleClick)
        val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()

        if (PhoneData.mgLobby) {
            // The forEach lambda is inline, so `return true` leaves method_25402 itself. In lobby
            // mode every primary click is consumed, even one that hits no button.
            lobbyButtons().forEach { b ->
                if (mx in b.x..(b.x + b.w) && my in b.y..(b.y + b.h)) {
                    if (b.action == "none") return true
                    PhoneNet.send("""{"t":"mg.click","action":"${b.action}"}""")
                    Sfx.tap(); return true
                }
            }
            return true
        }

        // The match and stake buttons are tested before the board, so a button that overlaps the
        // board area takes the click.
        buttons().forEach { b ->
            if (mx in b.x..(b.x + b.w) && my in b.y..(b.y + b.h)) {
                if (b.action == "none") return true
                PhoneNet.send("""{"t":"mg.click","action":"${b.action}"}""")
                Sfx.tap(); return true
            }
        }

        val g = geom()
        // Any click inside the board's bounds is consumed, even when it lands on dead space or on
        // an illegal cell.
        if (mx >= g.ox && my >= g.oy && mx < g.ox + g.cols * g.cell && my < g.oy + g.rows * g.cell) {
            val col = (mx - g.ox) / g.cell
            val row = (my - g.oy) / g.cell
            val cx0 = g.ox + col * g.cell
            val cy0 = g.oy + row * g.cell
            // Only a tap INSIDE the cell's inset tile counts — the margin
            // between cells is dead space, so a stray tap there never lands on the
            // neighbour.
            val inset = (g.cell * 0.06f).toInt().coerceAtLeast(2)
            val onTile = mx >= cx0 + inset && mx < cx0 + g.cell - inset &&
                         my >= cy0 + inset && my < cy0 + g.cell - inset
            if (onTile) {
                // Cells are numbered row-major, the same order render uses, so in a 3-column grid
                // row 1, column 2 is cell 5.
                val i = row * g.cols + col
                // Only cells marked legal send a click; an index outside mgLegal is treated as
                // illegal.
                if (i in PhoneData.mgLegal.indices && PhoneData.mgLegal[i]) {
                    PhoneNet.send("""{"t":"mg.click","action":"cell","cell":$i}""")
                    Sfx.tap()
                }
            }
            return true
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25404(input: class_11908): Boolean {
        // Key code 256 is GLFW's Escape. The leave message is sent only from this key path;
        // method_25419 by itself closes the screen without notifying the server.
        if (input.comp_4795() == 256) {  // Escape leaves the game and closes the screen
            PhoneNet.send("""{"t":"mg.click","action":"leave"}""")
            method_25419(); return true
        }
        return super.method_25404(input)
    }

    override fun method_25419() {
        // Closing sets the current screen to null instead of returning to a parent screen.
        class_310.method_1551().method_1507(null)
    }

    override fun method_25421(): Boolean = false

    /** Lighten a color a bit for hover. */
    private fun brighten(c: Int): Int {
        val a = (c ushr 24) and 0xFF
        val r = (c ushr 16) and 0xFF
        val gc = (c ushr 8) and 0xFF
        val b = c and 0xFF
        fun bright(v: Int) = minOf(v + 40, 255)
        return (a shl 24) or (bright(r) shl 16) or (bright(gc) shl 8) or bright(b)
    }

    private fun drawCentered(g: class_332, font: class_327, t: String, cx: Int, y: Int, c: Int) {
        // Centres the text by subtracting half its pixel width, using integer division, from cx.
        g.method_51433(font, t, cx - font.method_1727(t) / 2, y, c, true)
    }

    /** Rect with cut corners: a centre column plus the left and right side strips. */
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // r is clamped to half the smaller side so the side strips never invert. Example: a 20×10
        // rect with rr=8 gets r=5.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        // The centre column spans the full height, while the two side strips are shortened by r at
        // the top and bottom, leaving r×r corner notches.
        g.method_25294(x0 + r, y0, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, c)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    /**
     * Draws four strips of thickness t inside the rectangle's edges; they overlap at the corners.
     */
    private fun border(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, t: Int, c: Int) {
        g.method_25294(x0, y0, x1, y0 + t, c)
        g.method_25294(x0, y1 - t, x1, y1, c)
        g.method_25294(x0, y0, x0 + t, y1, c)
        g.method_25294(x1 - t, y0, x1, y1, c)
    }

    private fun fillCircle(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        for (dy in -r..r) {
            // Each scanline's half-width is sqrt(r² − dy²), truncated. Example: with r=10 and dy=6
            // the half-width is 8, so the row spans 16 px.
            val w = Math.sqrt((r * r - dy * dy).toDouble()).toInt()
            g.method_25294(cx - w, cy + dy, cx + w, cy + dy + 1, c)
        }
    }

    private fun drawRing(g: class_332, cx: Int, cy: Int, r: Int, thick: Int, c: Int, inner: Int) {
        // A ring is a filled disc with a smaller disc in the background colour painted over it,
        // not a true outline.
        fillCircle(g, cx, cy, r, c)
        fillCircle(g, cx, cy, r - thick, inner)
    }

    private fun drawDiamond(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        for (dy in -r..r) {
            // The row half-width shrinks by one pixel per row from the centre, reaching zero at
            // the top and bottom points.
            val w = r - Math.abs(dy)
            g.method_25294(cx - w, cy + dy, cx + w, cy + dy + 1, c)
        }
    }

    /** Player score panels (face avatar + name + score) on the board's flanks. */
    private fun drawScorePanels(g: class_332, font: class_327) {
        val geo = geom()
        val players = PhoneData.mgPlayers
        // Players skipped below still take up their slot, so panel positions follow list order,
        // not the count of visible players.
        if (players.isEmpty()) return
        val panelW = 104
        val leftX = geo.ox - panelW - 14
        val rightX = geo.ox + geo.cols * geo.cell + 14
        for (idx in players.indices) {
            val p = players[idx]
            if (!p.bot && p.name.isEmpty()) continue
            // Players 0 and 1 go on the left flank and the rest on the right. Even indices sit
            // level with the board top and odd ones 54 px lower, so index 2 sits across from index
            // 0.
            val x = if (idx < 2) leftX else rightX
            val y = geo.oy + (idx % 2) * 54
            drawPlayerPanel(g, font, p, x, y, panelW)
        }
    }

    private fun drawPlayerPanel(g: class_332, font: class_327, p: PhoneData.MgPlayer, x: Int, y: Int, w: Int) {
        val h = 44
        roundRect(g, x, y, x + w, y + h, 0xFF12202E.toInt(), 6)
        // border turns gold on the player's turn
        border(g, x, y, x + w, y + h, if (p.turn) 2 else 1, if (p.turn) GOLD else 0xFF2A3646.toInt())

        val hx = x + 6; val hy = y + 6; val hs = 32
        if (p.bot) {
            roundRect(g, hx, hy, hx + hs, hy + hs, 0xFF3A4656.toInt(), 4)
            drawCentered(g, font, "CPU", hx + hs / 2, hy + hs / 2 - 4, 0xFFCFE0F0.toInt())
        } else if (p.uuid.isNotEmpty()) {
            // If the head texture is not cached yet, a fetch is requested once per uuid and a grey
            // placeholder square is drawn until it arrives.
            HeadCache.locFor(p.uuid)?.let { HeadCache.drawHead(g, it, hx, hy, hs) } ?: run {
                if (requestedHeads.add(p.uuid)) HeadCache.request(p.uuid)
                roundRect(g, hx, hy, hx + hs, hy + hs, 0xFF223040.toInt(), 4)
            }
        }
        // Names longer than 11 characters are cut to 10 and end with an ellipsis.
        val nm = if (p.name.length > 11) p.name.take(10) + "…" else p.name
        g.method_51433(font, nm, x + 42, y + 9, 0xFFFFFFFF.toInt(), true)
        // A negative score hides the score line.
        if (p.score >= 0) g.method_51433(font, "${p.score} Paare", x + 42, y + 23, 0xFFB6C6D6.toInt(), true)
    }

    /**
     * Shared by the score panels and the lobby face row; it is never cleared, so each uuid is
     * requested at most once while this screen exists.
     */
    private val requestedHeads = HashSet<String>()

    /** Winner banner across the middle of the screen once the game is over. */
    private fun drawWinBanner(g: class_332, font: class_327) {
        // An empty headline falls back to "Unentschieden" for status 2 and "Spiel vorbei" for any
        // other status.
        val text = PhoneData.mgHeadline.ifEmpty {
            when (PhoneData.mgStatus) { 2 -> "Unentschieden"; else -> "Spiel vorbei" }
        }
        val by = field_22790 / 2 - 28
        g.method_25294(0, by - 10, field_22789, by + 58, 0xE00A1420.toInt())
        // Draws two 2 px gold rules on the top and bottom edges of the dark band.
        g.method_25294(0, by - 10, field_22789, by - 8, GOLD); g.method_25294(0, by + 56, field_22789, by + 58, GOLD)
        val color = if (PhoneData.mgStatus == 2) 0xFFFFFFFF.toInt() else GOLD
        val scale = 3.2f
        g.method_51448().pushMatrix()
        // Text is drawn in scaled space around a translated origin, so the x offset of minus half
        // the unscaled width centres it at any scale.
        g.method_51448().translate(field_22789 / 2f, by + 6f); g.method_51448().scale(scale, scale)
        g.method_51433(font, text, -font.method_1727(text) / 2, 0, color, true)
        g.method_51448().popMatrix()
        drawCentered(g, font, "Revanche für neue Runde", field_22789 / 2, by + 44, 0xFFB6C6D6.toInt())
    }

    // --- pre-match lobby ----------------------------------------------------

    private fun gameTitle(): String = when (PhoneData.mgGame) {
        "memory" -> "Memory"; "tictactoe" -> "Tic-Tac-Toe"; "connectfour" -> "4 Gewinnt"
        else -> "Minispiel"
    }

    /**
     * Seated humans are non-bot players with a name; the score panels use the same test to skip
     * players.
     */
    private fun humansSeated(): List<PhoneData.MgPlayer> = PhoneData.mgPlayers.filter { !it.bot && it.name.isNotEmpty() }

    private fun lobbyButtons(): List<Btn> {
        val cx = field_22789 / 2
        val by = field_22790 / 2 - 6    // the avatar row sits above this band
        // The start label compares seated humans plus bots against mgMinPlayers. The start button
        // is added either way and sends "start" when clicked; only its label and base colour
        // change.
        val total = humansSeated().size + PhoneData.mgBotCount
        val canStart = total >= PhoneData.mgMinPlayers
        val list = ArrayList<Btn>()
        // − / + for bot slots
        list.add(Btn("botminus", cx - 110, by, 34, 26, "−", 0xFFB3261E.toInt(), brighten(0xFFB3261E.toInt())))
        list.add(Btn("botplus", cx + 76, by, 34, 26, "+", 0xFF248A3D.toInt(), brighten(0xFF248A3D.toInt())))
        // start
        list.add(Btn("start", cx - 100, by + 40, 200, 30,
            if (canStart) "▶ Starten (${total} Spieler)" else "Mind. ${PhoneData.mgMinPlayers} Spieler nötig",
            if (canStart) 0xFF248A3D.toInt() else 0xFF3A4656.toInt(), brighten(0xFF248A3D.toInt())))
        // leave
        list.add(Btn("leave", cx - 100, by + 78, 200, 24, "✕ Verlassen", 0xFFB3261E.toInt(), brighten(0xFFB3261E.toInt())))
        // Stake row under the buttons.
        list.addAll(stakeButtons(by + 110))
        return list
    }

    /**
     * Positions are measured from the vertical centre: stake banner at −112, title at −92, heads
     * at −64, bot count at +1 and buttons from −6 down.
     */
    private fun renderLobby(g: class_332, font: class_327, mouseX: Int, mouseY: Int) {
        val cx = field_22789 / 2
        // Title
        drawCentered(g, font, "§l${gameTitle()} — Lobby", cx, field_22790 / 2 - 92, 0xFFFFFFFF.toInt())
        drawStakeBanner(g, font, field_22790 / 2 - 112)
        // Face row (player heads).
        val humans = humansSeated()
        val hs = 34; val gap = 14
        // coerceAtLeast keeps the gap count at zero when no humans are seated, so the row width
        // cannot go negative.
        val rowW = humans.size * hs + (humans.size - 1).coerceAtLeast(0) * gap
        var hx = cx - rowW / 2
        val hy = field_22790 / 2 - 64
        for (p in humans) {
            HeadCache.locFor(p.uuid)?.let { HeadCache.drawHead(g, it, hx, hy, hs) } ?: run {
                if (requestedHeads.add(p.uuid)) HeadCache.request(p.uuid)
                roundRect(g, hx, hy, hx + hs, hy + hs, 0xFF223040.toInt(), 4)
            }
            // Lobby names are cut harder than panel names: anything longer than 8 characters shows
            // 7 plus an ellipsis.
            val nm = if (p.name.length > 8) p.name.take(7) + "…" else p.name
            drawCentered(g, font, nm, hx + hs / 2, hy + hs + 2, 0xFFCFE0F0.toInt())
            hx += hs + gap
        }
        // The bot maximum shown is mgMaxSeats minus the seated humans, never below zero.
        drawCentered(g, font, "Bots: ${PhoneData.mgBotCount}   (max ${(PhoneData.mgMaxSeats - humans.size).coerceAtLeast(0)})", cx, field_22790 / 2 + 1, 0xFFB6C6D6.toInt())
        // Buttons
        for (b in lobbyButtons()) {
            val hov = mouseX in b.x..(b.x + b.w) && mouseY in b.y..(b.y + b.h)
            roundRect(g, b.x, b.y, b.x + b.w, b.y + b.h, if (hov) b.hi else b.base, 8)
            drawCentered(g, font, b.label, b.x + b.w / 2, b.y + b.h / 2 - 4, 0xFFFFFFFF.toInt())
        }
    }

    // --- Minecraft block textures (Memory card faces) -----------------------

    /** A cached item stack whose item model is the block at `minecraft:<path>`. */
    private fun blockStack(path: String): class_1799 =
        blockCache.getOrPut(path) {
            // Builds one stack per distinct path and keeps it in blockCache. Its
            // class_9334.field_54199 component is set to the id minecraft:<path>, which the
            // existing comment describes as overriding the item model.
            class_1799(class_1802.field_8407).also {   // host item, model overridden below
                it.method_57379(class_9334.field_54199, class_2960.method_60655("minecraft", path))
            }
        }

    /** Renders a Minecraft block's item model centred on (cx, cy). */
    private fun drawBlock(g: class_332, path: String, cx: Int, cy: Int, cell: Int) {
        // Items draw as 16 units, so this scale makes the block about 80% of the cell. Example: a
        // 62 px cell gives scale 3.1, or roughly 50 px.
        val scale = (cell * 0.8f) / 16f              // ~80% of the cell
        g.method_51448().pushMatrix()
        g.method_51448().translate(cx.toFloat(), cy.toFloat())
        g.method_51448().scale(scale, scale)
        // The stack is drawn at (−8, −8) so its 16-unit square is centred on the translated
        // origin. A render failure is swallowed, and popMatrix stays outside runCatching so the
        // push and pop remain balanced.
        runCatching { g.method_51427(blockStack(path), -8, -8) }
        g.method_51448().popMatrix()
    }
    private val blockCache = HashMap<String, class_1799>()

    /** A chunky ✕ for the Tic-Tac-Toe board, from two diagonal strokes so it's crisp at any cell size. */
    private fun drawCross(g: class_332, cx: Int, cy: Int, r: Int, thick: Int, c: Int) {
        // Stroke = a square brush stamped along each diagonal.
        for (i in 0..(r * 2)) {
            // t runs from 0 to 1 over 2r+1 steps. x1 and y1 move together from top-left to
            // bottom-right, while y2 moves from bottom to top, giving the two diagonals.
            val t = i.toDouble() / (r * 2)
            val x1 = (cx - r + 2 * r * t).toInt(); val y1 = (cy - r + 2 * r * t).toInt()
            val y2 = (cy + r - 2 * r * t).toInt()
            // The brush spans thick/2 on each side with integer division, so an odd thickness
            // loses one pixel.
            g.method_25294(x1 - thick / 2, y1 - thick / 2, x1 + thick / 2, y1 + thick / 2, c)  // "\"
            g.method_25294(x1 - thick / 2, y2 - thick / 2, x1 + thick / 2, y2 + thick / 2, c)  // "/"
        }
    }
}
