/*
 * Draws a full-screen pause menu with a player stats card, a menu list and a pannable map preview.
 * When the constructor gets a section, it instead hands the whole screen to an AppearancePanel,
 * and under createLock it can first show a character-name form. Each draw call clears the click
 * list and then re-registers hit rectangles as it draws. The mouse handler walks that list
 * newest-first, so overlays drawn last take clicks before the menu beneath them. camX, camZ and
 * scale are shared by the preview, the full map, favorite and marker hit tests, and the drag and
 * scroll handlers. Values shown come from PhoneData, and requests go out through PhoneNet.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet

import java.util.Locale

import kotlin.math.abs
import kotlin.math.sqrt

import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import net.minecraft.class_442
import net.minecraft.class_490

import org.lwjgl.glfw.GLFW

/**
 * A non-null openSection puts the screen in appearance mode for its whole lifetime, because panel
 * is only created from it. createLock additionally makes that mode impossible to dismiss with ESC
 * or a close button; it closes itself once PhoneData.charCreateActive turns false.
 */
class EscapeScreen(
    private val openSection: String? = null,
    private val createLock: Boolean = false,
) : class_437(class_2561.method_43470("Pause")) {

    /**
     * Stays null in menu mode, and every draw, scroll and key branch checks it first to choose
     * between the two modes.
     */
    private var panel: AppearancePanel? = null
    /**
     * Guards ensureNameBoxes so the three text boxes are created and registered only once, even
     * though the name step is drawn on every call.
     */
    private var nameBoxesReady = false
    /**
     * True from a valid submit until the server reports an error, the 6000 ms timeout passes, or
     * the name step is left; while set, the boxes are locked and the button registers no click.
     */
    private var nameSubmitting = false
    private var nameSubmitAtMs = 0L
    /**
     * Error text shown under the fields; it is filled either by local validation or by taking over
     * PhoneData.charCreateError.
     */
    private var localNameError = ""
    /**
     * These stay null until ensureNameBoxes runs, which is why every use goes through ?. or ?.let.
     */
    private var ebFirst: class_342? = null
    private var ebLast: class_342? = null
    private var ebBirth: class_342? = null

    /**
     * id selects the branch in activate; red forces the label and glyph colour to red whether or
     * not the row is selected or hovered.
     */
    private data class Item(val id: String, val label: String, val glyph: String, val red: Boolean = false)

    /**
     * The Gang War entry is only present if PhoneData.gwActive is true when the list is built, and
     * the list is rebuilt in method_25426. With gwActive set there are 6 entries, otherwise 5, so
     * indices shift by one after "resume".
     */
    private fun buildMenu(): List<Item> = buildList {
        add(Item("resume", "Weiterspielen", "▶"))
        if (PhoneData.gwActive) add(Item("gwleave", "Gang War verlassen", "⚔", red = true))
        add(Item("map", "Karte ansehen", "◈"))
        add(Item("settings", "Einstellungen", "⚙"))
        add(Item("lobby", "Zurück zur Lobby", "⌂"))
        add(Item("quit", "Server verlassen", "⏻", red = true))
    }

    private var items: List<Item> = buildMenu()

    /**
     * Index into items for keyboard navigation and the highlighted row; it is clamped on every
     * rebuild because the list length can change.
     */
    private var sel = 0
    /**
     * Scroll zoom and drag panning only act while this is "map".
     */
    private var center = "map"   // map | konto | char
    private var mapFull = false
    private var confirmQuit = false
    /**
     * Each entry pairs a rectangle {x0, y0, x1, y1}, inclusive on all sides, with its action; the
     * list is cleared at the start of every draw call and rebuilt while drawing.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    /**
     * camX/camZ are the world coordinates shown at the map centre, and scale is screen pixels per
     * block. With scale 0.9, a point 100 blocks east of camX is drawn 90 px right of centre.
     */
    private var camX = 0.0; private var camZ = 0.0; private var scale = 0.9
    /**
     * Once a drag sets this, nothing here clears it, so the camera stops following the player for
     * the rest of this screen instance.
     */
    private var userPanned = false

    /**
     * State of the small context menu on the full map: its click position, the world point it acts
     * on, the favorite under the click (if any) and its heading. A drag while mMenuArmed is set
     * closes the menu, and that drag then clears mMenuArmed.
     */
    private var mMenuOpen = false
    private var mMenuX = 0; private var mMenuY = 0
    private var mMenuWx = 0.0; private var mMenuWz = 0.0
    private var mMenuFav: MapFavorites.Fav? = null
    private var mMenuName = "Wegpunkt"
    private var mMenuArmed = false

    /**
     * Returns {x, z, yaw}, read from field_1724 when it is present and from the PhoneData world
     * fields otherwise, so the map still has a position to show without it.
     */
    private fun selfPos(): DoubleArray {
        val p = class_310.method_1551().field_1724
        return if (p != null) doubleArrayOf(p.method_23317(), p.method_23321(), p.method_36454().toDouble())
        else doubleArrayOf(PhoneData.worldX, PhoneData.worldZ, PhoneData.worldYaw.toDouble())
    }

    /**
     * Rebuilds the menu and clamps sel; the list always holds at least 5 entries, so the clamp
     * range is never empty. In appearance mode, it re-adds any name boxes that already exist and
     * returns before the map and bank/jobs requests. Otherwise it re-centres the camera on the
     * player.
     */
    override fun method_25426() {
        items = buildMenu()
        sel = sel.coerceIn(0, items.lastIndex)
        if (openSection != null) {
            panel = AppearancePanel(createLock, openSection)
            center = "char"
            listOf(ebFirst, ebLast, ebBirth).forEach { it?.let { b -> method_37063(b) } }
            return
        }
        PhoneNet.send("""{"t":"map.full"}""")
        PhoneNet.request("bank"); PhoneNet.request("jobs")
        val s = selfPos()
        camX = s[0]; camZ = s[1]
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Cleared first so that no rectangle from an earlier layout or mode can still react to a
        // click.
        clicks.clear()
        panel?.let { p ->
            renderAppearance(g, p, mouseX, mouseY)
            super.method_25394(g, mouseX, mouseY, partialTick)
            return
        }
        // Keeps the camera on the player until the first drag.
        if (!userPanned) { val s = selfPos(); camX = s[0]; camZ = s[1] }

        // ── Background ─────────────────────────────────────────────────
        g.method_25296(0, 0, field_22789, field_22790, 0xB805070B.toInt(), 0x8005070B.toInt())
        // 5% of the width, kept within 24..70; a width of 854 gives 42.
        val pad = (field_22789 * 0.05f).toInt().coerceIn(24, 70)

        // ── Title ──────────────────────────────────────────────────────
        scaledText(g, pad, 40, "PAUSE MENU", cInk, 2.6f, 0, field_22789)

        // ── Self card (top): head, name + ausweis, stats ───────────────
        val py = 84
        // If the head texture is not cached yet, it is requested and a dark square is drawn
        // instead; this repeats on each draw until HeadCache has it.
        class_310.method_1551().field_1724?.let { p ->
            val uid = p.method_5667().toString()
            HeadRing.square(g, pad, py, 26, true)
            val tex = HeadCache.locFor(uid)
            if (tex != null) HeadCache.drawHead(g, tex, pad, py, 26)
            else { HeadCache.request(uid); g.method_25294(pad, py, pad + 26, py + 26, 0x66101418) }
        }
        val nm = PhoneData.selfName(class_310.method_1551().field_1724?.method_5477()?.getString() ?: "Spieler")
        g.method_51433(field_22793, nm, pad + 34, py + 2, cInk, true)
        // A negative ausweis is shown as 0.
        val aw = if (PhoneData.ausweis >= 0L) PhoneData.ausweis else 0L
        g.method_51433(field_22793, "AUSWEIS #$aw", pad + 34, py + 14, cDim, false)
        // Chips start after the name, whose width counts as at least 90. A 60 px name with pad 42
        // puts the first chip at 42+34+90+40 = 206.
        var cx = pad + 34 + field_22793.method_1727(nm).coerceAtLeast(90) + 40
        // Each chip returns the x where the next one should start, so the chips line up left to
        // right.
        cx = chip(g, cx, py + 4, "$", euro(PhoneData.balance ?: 0L), green)
        cx = chip(g, cx, py + 4, "◆", "${PhoneData.coins ?: 0L}", 0xFFF0D38A.toInt())
        cx = chip(g, cx, py + 4, "▮", PhoneData.faction ?: PhoneData.job ?: "Arbeitslos", cInk)
        val sp = selfPos()
        chip(g, cx, py + 4, "⌖", "X ${sp[0].toInt()} · Z ${sp[1].toInt()}", cInk)

        // ── Menu list ──────────────────────────────────────────────────
        val mw = 250
        val mx0 = pad
        val mx1 = mx0 + mw
        // The list starts items.size*20 above 46% of the height, which places its middle near that
        // line. At a height of 480 with 5 items, it starts at 220-100 = 120, and each row then
        // takes 34+3 px.
        var my = (field_22790 * 0.46f).toInt() - (items.size * 20)
        items.forEachIndexed { i, it ->
            val on = i == sel
            val h = 34
            // Both ranges are inclusive, so the 3 px gap between rows is the only place where no
            // row reacts.
            val hov = mouseX in mx0..mx1 && mouseY in my..(my + h)
            if (on || hov) g.method_25294(mx0, my, mx1, my + h, if (on) 0x1AFFFFFF else 0x10FFFFFF)
            if (on) g.method_25294(mx0, my + 8, mx0 + 4, my + h - 8, blue) // accent bar
            val col = if (it.red) red else if (on) cInk else if (hov) cInk else cMut
            scaledText(g, mx0 + 16, my + 10, it.glyph, col, 1.2f, 0, 24)
            g.method_51433(field_22793, it.label, mx0 + 40, my + (h - 8) / 2, col, false)
            // Registered per row with its own index, so a click activates exactly the row under
            // the cursor.
            click(mx0, my, mx1, my + h) { activate(i) }
            my += h + 3
        }

        // (left panel ends at mx1)
        val availX0 = mx1 + 40
        val availX1 = field_22789 - pad

        // ── Map preview card ───────────────────────────────────────────
        if (availX1 - availX0 > 120) {
            val prevW = (availX1 - availX0).coerceAtMost(360)
            // Height is 66% of the width, capped at the screen height minus 220. With prevW 360 it
            // would be 237, but on a 400 px screen it is capped at 180.
            val prevH = (prevW * 0.66f).toInt().coerceAtMost(field_22790 - 220)
            val cardX0 = availX0; val cardX1 = cardX0 + prevW
            val cardY0 = 130; val cardY1 = cardY0 + prevH
            roundRect(g, cardX0, cardY0, cardX1, cardY1, 0x59080E18, 8)
            g.method_25294(cardX0, cardY0, cardX1, cardY0 + 1, 0x33FFFFFF)
            drawMap(g, cardX0 + 6, cardY0 + 6, cardX1 - 6, cardY1 - 6)
            g.method_51433(field_22793, "◈ Klicken für Vollansicht", cardX0 + 8, cardY1 + 6, cMut, false)
            // The whole card is one click target that switches to MapScreen and reports the map
            // use.
            click(cardX0, cardY0, cardX1, cardY1) {
                class_310.method_1551().method_1507(MapScreen())
                PhoneNet.mapUsed()
            }
        }

        // ── Footer hint ────────────────────────────────────────────────
        g.method_51433(field_22793, "LMB  Auswählen        ESC  Zurück ins Spiel", field_22789 - pad - 260, field_22790 - 34, cMut, false)

        // The overlays are drawn after the menu so their rectangles are registered later and win
        // in the reversed lookup in method_25402.
        if (mapFull) drawMapFull(g, mouseX, mouseY)
        if (confirmQuit) drawConfirm(g, mouseX, mouseY)
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    /**
     * method_25402 sends full-map clicks to handleMapFullClick and never reads the rectangles
     * registered here. That handler recomputes the same layout through mapFullRegion and fixed
     * button numbers, so those values must be changed in both places together.
     */
    private fun drawMapFull(g: class_332, mouseX: Int, mouseY: Int) {
        g.method_25294(0, 0, field_22789, field_22790, 0xE8060A12.toInt())
        click(0, 0, field_22789, field_22790) {} // swallow clicks behind the overlay
        // The cap is 80 here, not the 70 used in the menu layout; mapFullRegion uses the same 80.
        val pad = (field_22789 * 0.05f).toInt().coerceIn(24, 80)
        val x0 = pad; val y0 = 70; val x1 = field_22789 - pad; val y1 = field_22790 - 60
        roundRect(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0x33FFFFFF, 10)
        drawMap(g, x0, y0, x1, y1)

        // map center (used for favorite + waypoint pins)
        val cx = (x0 + x1) / 2
        val cy = (y0 + y1) / 2

        for (f in MapFavorites.all()) {
            // Projection used throughout: screen = centre + (world - cam) * scale. With camX 0,
            // scale 0.9 and f.x 100, the pin lands 90 px right of cx.
            val fx = cx + ((f.x - camX) * scale).toInt()
            val fy = cy + ((f.z - camZ) * scale).toInt()
            // Pins within 3 px of the edge are skipped so the 5 px disc does not spill far past
            // the frame.
            if (fx < x0 + 3 || fx > x1 - 3 || fy < y0 + 3 || fy > y1 - 3) continue
            drawFavPin(g, fx, fy)
            // Labels are only drawn above scale 0.4, where pins are far enough apart for text.
            if (scale > 0.4 && f.label.isNotEmpty())
                g.method_51433(field_22793, f.label, fx + 8, fy - 3, 0xFFFFD166.toInt(), false)
        }

        if (PhoneData.navActive) {
            val wx = cx + ((PhoneData.navX - camX) * scale).toInt()
            val wy = cy + ((PhoneData.navZ - camZ) * scale).toInt()
            if (wx in x0..x1 && wy in y0..y1) {
                disc(g, wx, wy, 4, 0xFF39BDF8.toInt())
                disc(g, wx, wy, 2, 0xFFFFFFFF.toInt())
            }
        }

        scaledText(g, x0, 34, "STADTKARTE", cInk, 2.0f, 0, field_22789)
        g.method_51433(field_22793, "Linksklick: Wegpunkt setzen oder als Favorit markieren", x0, 58, cMut, false)
        // close [X]
        val bx1 = x1; val bx0 = x1 - 30; val byT = 30; val byB = 58
        val hov = mouseX in bx0..bx1 && mouseY in byT..byB
        roundRect(g, bx0, byT, bx1, byB, if (hov) red else 0x44FFFFFF, 6)
        scaledText(g, (bx0 + bx1) / 2, byT + 8, "X", cInk, 1.3f, align = 1, maxW = 30)
        click(bx0, byT, bx1, byB) { mapFull = false }
        g.method_51433(field_22793, "Ziehen  Verschieben     Rad  Zoom     ESC  Schließen", x0, y1 + 8, cMut, false)
        // Drawn last so the context menu sits above pins and labels.
        if (mMenuOpen) drawMMenu(g, mouseX, mouseY)
    }

    /**
     * Returns {x0, y0, x1, y1} and must match the map rectangle in drawMapFull, or clicks will map
     * to the wrong world point.
     */
    private fun mapFullRegion(): IntArray {
        val pad = (field_22789 * 0.05f).toInt().coerceIn(24, 80)
        return intArrayOf(pad, 70, field_22789 - pad, field_22790 - 60)
    }

    private fun drawFavPin(g: class_332, cx: Int, cy: Int) {
        disc(g, cx, cy, 5, 0xFF3A2A06.toInt())
        disc(g, cx, cy, 4, 0xFFFFD166.toInt())
        disc(g, cx, cy, 1, 0xFF7A5B10.toInt())
    }

    /**
     * The 150x48 box is clamped to stay on screen; a click 20 px from the right edge moves it to
     * width-154. handleMMenuClick repeats this clamp to find the rows.
     */
    private fun drawMMenu(g: class_332, mx: Int, my: Int) {
        val opt2 = if (mMenuFav != null) "Favorit entfernen" else "Als Favorit markieren"
        val w = 150
        val rowH = 20
        val h = rowH * 2 + 8
        val x0 = mMenuX.coerceIn(4, field_22789 - w - 4)
        val y0 = mMenuY.coerceIn(24, field_22790 - h - 4)
        roundRect(g, x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, 0xFF39BDF8.toInt(), 6)
        roundRect(g, x0, y0, x0 + w, y0 + h, 0xF20B1626.toInt(), 6)
        // Shows coordinates when there is no real name, meaning a blank name or the default
        // "Wegpunkt".
        val head = if (mMenuName.isBlank() || mMenuName == "Wegpunkt") "X ${mMenuWx.toInt()}  Z ${mMenuWz.toInt()}" else mMenuName
        g.method_51433(field_22793, head, x0 + 8, y0 + 4, if (mMenuName == "Wegpunkt") cDim else cInk, false)
        // rows
        val r0 = y0 + 6
        val opt2Col = if (mMenuFav != null) red else 0xFFFFD166.toInt()
        drawMMenuRow(x0, mx, w, my, rowH, g, r0, "Wegpunkt setzen", 0xFF7FD3FF.toInt())
        drawMMenuRow(x0, mx, w, my, rowH, g, r0 + rowH, opt2, opt2Col)
    }

    private fun drawMMenuRow(x0: Int, mx: Int, w: Int, my: Int, rowH: Int, g: class_332, y: Int, label: String, c: Int) {
        // Hover only, with inclusive bounds; the click itself is handled in handleMMenuClick.
        if (mx in x0..(x0 + w) && my in y..(y + rowH))
            g.method_25294(x0 + 2, y, x0 + w - 2, y + rowH, 0x22FFFFFF)
        g.method_51433(field_22793, label, x0 + 12, y + 6, c, false)
    }

    /**
     * Creates the boxes with their length limits, registers them through method_37063 and focuses
     * the first one; after the first call it does nothing.
     */
    private fun ensureNameBoxes() {
        if (nameBoxesReady) return
        ebFirst = makeNameBox("Vorname (z. B. Max)", 24)
        ebLast = makeNameBox("Nachname (z. B. Mustermann)", 24)
        ebBirth = makeNameBox("TT.MM.JJJJ", 10)
        listOf(ebFirst, ebLast, ebBirth).forEach { it?.let { b -> method_37063(b) } }
        method_25395(ebFirst)
        nameBoxesReady = true
    }

    /**
     * Sets both flags on every box, which renderNameStep also writes on each draw; it is called on
     * each appearance draw after the name step ends.
     */
    private fun setNameBoxesVisible(v: Boolean) {
        listOf(ebFirst, ebLast, ebBirth).forEach {
            it?.field_22764 = v
            it?.field_22763 = v
        }
    }

    private fun renderNameStep(g: class_332, mx: Int, my: Int) {
        // The server error is copied and cleared at once, so it is taken over only once and also
        // ends the waiting state.
        if (PhoneData.charCreateError.isNotBlank()) {
            localNameError = PhoneData.charCreateError
            PhoneData.charCreateError = ""
            nameSubmitting = false
        }
        // Without a reply within 6000 ms of submitting, the form unlocks and asks the user to try
        // again.
        if (nameSubmitting && System.currentTimeMillis() - nameSubmitAtMs > 6000L) {
            nameSubmitting = false
            localNameError = "Keine Antwort — bitte erneut auf „Weiter“."
        }
        g.method_25296(0, 0, field_22789, field_22790, 0xAA070C16.toInt(), 0xE0020409.toInt())
        val vh = field_22790 / 5
        g.method_25296(0, 0, field_22789, vh, 0x55000000, 0x00000000)
        g.method_25296(0, field_22790 - vh, field_22789, field_22790, 0x00000000, 0x66000000)
        val pad = (field_22789 * 0.05f).toInt().coerceIn(24, 70)
        scaledText(g, pad, 34, "DEIN AUSWEIS", cInk, 2.2f, 0, field_22789)
        g.method_51433(field_22793, "Wie heißt dein Charakter? Danach wählst du dein Aussehen.", pad, 58, cMut, false)
        val fw = 260
        val fx = field_22789 / 2 - fw / 2
        // Fields start at 30% of the height, 44 px apart, and are repositioned on each draw so
        // they follow a resize. At a height of 480 the labels sit at 144, 188 and 232.
        var y = (field_22790 * 0.30f).toInt()
        listOf("Vorname" to ebFirst, "Nachname" to ebLast, "Geburtsdatum (TT.MM.JJJJ)" to ebBirth).forEach { (label, eb) ->
            g.method_51433(field_22793, label, fx, y, cInk, false)
            eb?.let {
                it.method_46421(fx)
                it.method_46419(y + 12)
                it.method_25358(fw)
                it.field_22764 = true
                // Boxes are locked while a submit is pending.
                it.field_22763 = !nameSubmitting
            }
            y += 44
        }
        if (localNameError.isNotBlank()) {
            g.method_51433(field_22793, localNameError, fx, y, red, false)
            y += 14
        }
        val by0 = y + 8
        val by1 = by0 + 22
        // While a submit is pending, no click is registered, so the button cannot send a second
        // request.
        if (nameSubmitting) {
            roundRect(g, fx, by0, fx + fw, by1, 0x2AFFFFFF, 6)
            scaledText(g, field_22789 / 2, by0 + 7, "Prüfe …", cMut, 1.0f, align = 1, maxW = fw)
        } else {
            val hov = mx in fx..(fx + fw) && my in by0..by1
            roundRect(g, fx, by0, fx + fw, by1, if (hov) green else 0x44FFFFFF, 6)
            scaledText(g, field_22789 / 2, by0 + 7, "Weiter  →", cInk, 1.0f, align = 1, maxW = fw)
            click(fx, by0, fx + fw, by1) { confirmNames() }
            g.method_51433(field_22793, "Tab wechselt Feld · Enter = weiter", fx, by1 + 6, cMut, false)
        }
    }

    /**
     * Checks the input, stores the identity on the panel and sends it; the result arrives later
     * through PhoneData and is handled in renderNameStep. Both names must be at least 2 characters
     * after trimming. The date is only checked for the shape dd.dd.dddd, so "31.02.2000" passes.
     */
    private fun confirmNames() {
        if (nameSubmitting) return
        val first = ebFirst?.method_1882()?.trim().orEmpty()
        val last = ebLast?.method_1882()?.trim().orEmpty()
        val birth = ebBirth?.method_1882()?.trim().orEmpty()
        if (first.length < 2 || last.length < 2) {
            localNameError = "Bitte Vor- und Nachname eingeben (mind. 2 Zeichen)."
            Sfx.deny()
            return
        }
        if (!Regex("""\d{2}\.\d{2}\.\d{4}""").matches(birth)) {
            localNameError = "Geburtsdatum im Format TT.MM.JJJJ."
            Sfx.deny()
            return
        }
        // Submit and wait for the server; renderNameStep gives up after 6 s.
        localNameError = ""
        PhoneData.charCreateError = ""
        // Stored on the panel before the server accepts it.
        panel?.identity = Triple(first, last, birth)
        nameSubmitting = true
        nameSubmitAtMs = System.currentTimeMillis()
        Sfx.confirm()
        // Built with JsonObject, so quotes and backslashes in the typed names are escaped in the
        // sent text.
        PhoneNet.send(JsonObject().apply {
            addProperty("t", "char.name")
            addProperty("first", first)
            addProperty("last", last)
            addProperty("birth", birth)
        }.toString())
    }

    /**
     * The order of checks matters. First it closes when the create lock is held but the server no
     * longer reports creation active. Then the name step takes over while a name is still needed.
     * Only after that does the appearance panel draw, and it hides the name boxes and resets the
     * submit state.
     */
    private fun renderAppearance(g: class_332, p: AppearancePanel, mouseX: Int, mouseY: Int) {
        if (createLock && !PhoneData.charCreateActive) {
            method_25419()
            return
        }
        if (createLock && PhoneData.charCreateNeedsName) {
            ensureNameBoxes()
            renderNameStep(g, mouseX, mouseY)
            return
        }
        nameSubmitting = false
        setNameBoxesVisible(false)
        g.method_25296(0, 0, field_22789, field_22790, 0xAA070C16.toInt(), 0xE0020409.toInt())
        val vh = field_22790 / 5
        g.method_25296(0, 0, field_22789, vh, 0x55000000, 0x00000000)
        g.method_25296(0, field_22790 - vh, field_22789, field_22790, 0x00000000, 0x66000000)

        val pad = (field_22789 * 0.05f).toInt().coerceIn(24, 70)
        // Under createLock the title is fixed; otherwise it follows the panel section, with every
        // other section falling to the clothing title.
        val title = when {
            createLock -> "CHARAKTER ERSTELLEN"
            p.section == "hair" -> "FRISEUR"
            p.section == "face" -> "SCHÖNHEITSCHIRURG"
            else -> "KLEIDERLADEN"
        }
        scaledText(g, pad, 34, title, cInk, 2.2f, 0, field_22789)
        if (createLock) {
            g.method_51433(
                field_22793,
                "Wähle Geschlecht, Gesicht und Frisur — dann „Charakter erstellen“.",
                pad,
                58,
                cMut,
                false,
            )
        }
        val x0 = pad
        val y0 = 74
        val x1 = field_22789 - pad
        val y1 = field_22790 - 44
        // Layered beveled frame, outer glow to inner panel.
        val cut = 16
        // Four nested chamfered fills, each larger by 2 or 4 px with the cut grown by the same
        // amount, so the diagonal corners of all layers stay parallel.
        fillChamfer(g, x0 - 8, y0 - 8, x1 + 8, y1 + 8, 0x1633A9FC, cut + 8)
        fillChamfer(g, x0 - 4, y0 - 4, x1 + 4, y1 + 4, 0x2833A9FC, cut + 4)
        fillChamfer(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xCC3DA9FC.toInt(), cut + 2)
        fillChamfer(g, x0, y0, x1, y1, 0xD40A1322.toInt(), cut)
        g.method_25296(x0 + 6, y0 + 6, x1 - 6, (y0 + y1) / 2, 0x12FFFFFF, 0x00000000)
        g.method_25296(x0 + 6, (y0 + y1) / 2, x1 - 6, y1 - 6, 0x00000000, 0x2A03060C)
        // The panel gets a callback into click, so its rectangles land in the same list and follow
        // the same newest-first rule.
        p.render(g, x0 + 14, y0 + 12, x1 - 14, y1 - 12, mouseX, mouseY) { a, b, c, d, act -> click(a, b, c, d, act) }

        // There is no close button under createLock; ESC is ignored there too, so only finishing
        // creation ends the screen.
        if (!createLock) {
            val bx1 = x1; val bx0 = x1 - 30; val byT = 30; val byB = 58
            val hov = mouseX in bx0..bx1 && mouseY in byT..byB
            roundRect(g, bx0, byT, bx1, byB, if (hov) red else 0x44FFFFFF, 6)
            scaledText(g, (bx0 + bx1) / 2, byT + 8, "X", cInk, 1.3f, align = 1, maxW = 30)
            click(bx0, byT, bx1, byB) { method_25419() }
            g.method_51433(field_22793, "ESC  Schließen", x1 - 92, field_22790 - 34, cMut, false)
        } else {
            g.method_51433(field_22793, "Der Ersteller schließt sich, sobald du „Charakter erstellen“ drückst.", pad, field_22790 - 34, cMut, false)
        }
    }

    /**
     * Sets sel first, so a mouse activation also moves the keyboard highlight. Ids without a
     * branch do nothing.
     */
    private fun activate(i: Int) {
        sel = i
        when (items[i].id) {
            "resume" -> method_25419()
            "map" -> {
                class_310.method_1551().method_1507(MapScreen()); PhoneNet.mapUsed()
            }
            "char" -> center = "char"
            "quit" -> confirmQuit = true
            "konto" -> center = "konto"
            "lobby" -> { PhoneNet.send("""{"t":"net.lobby"}"""); method_25419() }
            "gwleave" -> { PhoneNet.send("""{"t":"gw.leave"}"""); method_25419() }
            "settings" -> field_22787?.method_1507(SettingsScreen(this))
        }
    }

    /**
     * Closes this screen first. If PhoneNet.leaveNetwork() reports true, nothing more happens.
     * Otherwise it tries method_18096 with a new class_442, and only if that throws does it try
     * the two fallback calls, each wrapped on its own so one failure does not skip the other.
     */
    private fun leaveNetwork() {
        val mc = field_22787 ?: return
        method_25419()
        if (PhoneNet.leaveNetwork()) return
        runCatching { mc.method_18096(class_442(), false) }.onFailure {
            runCatching { mc.method_73360(class_2561.method_43470("Netzwerk verlassen")) }
            runCatching { mc.method_1507(class_442()) }
        }
    }

    private fun drawConfirm(g: class_332, mouseX: Int, mouseY: Int) {
        g.method_25294(0, 0, field_22789, field_22790, 0xB0000000.toInt())
        // The full-screen empty action is registered before the buttons, so clicks outside the
        // buttons are absorbed while the buttons, registered later, still win.
        click(0, 0, field_22789, field_22790) {}
        val w = 300; val h = 120
        val x = field_22789 / 2 - w / 2; val y = field_22790 / 2 - h / 2
        roundRect(g, x, y, x + w, y + h, 0xF00E1420.toInt(), 8)
        g.method_25294(x, y, x + w, y + 1, red)
        scaledText(g, x + w / 2, y + 22, "SERVER VERLASSEN?", cInk, 1.3f, align = 1, maxW = w)
        scaledText(g, x + w / 2, y + 44, "Willst du den Server wirklich verlassen?", cMut, 0.85f, align = 1, maxW = w - 20)
        // bw = (300-36)/2 = 132, so the margins and buttons add up to 12+132+12+132+12 = 300.
        val by = y + h - 36; val bw = (w - 36) / 2
        // yes
        val ax = x + 12
        val aHov = mouseX in ax..(ax + bw) && mouseY in by..(by + 24)
        roundRect(g, ax, by, ax + bw, by + 24, if (aHov) 0xFFFF6B7A.toInt() else 0xFFB3261E.toInt(), 6)
        scaledText(g, ax + bw / 2, by + 8, "Ja, verlassen", cInk, 0.85f, align = 1, maxW = bw)
        click(ax, by, ax + bw, by + 24) { leaveNetwork() }
        // no
        val dx = ax + bw + 12
        val cHov = mouseX in dx..(dx + bw) && mouseY in by..(by + 24)
        roundRect(g, dx, by, dx + bw, by + 24, if (cHov) 0x33FFFFFF else 0x22FFFFFF, 6)
        scaledText(g, dx + bw / 2, by + 8, "Abbrechen", cInk, 0.85f, align = 1, maxW = bw)
        click(dx, by, dx + bw, by + 24) { confirmQuit = false }
    }

    /**
     * Tries the city image first, then TerrainMap, and draws a plain grid only if neither drew
     * anything. The grid step is 48*scale with a minimum of 22, giving 43 px at scale 0.9. The
     * offsets use % so the lines stay fixed to world coordinates while panning; a negative
     * remainder starts the first line left of x0, and the > x0 check skips it.
     */
    private fun drawMap(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int) {
        scaledText(g, x0 + 4, y0 + 2, "STADTKARTE", 0xFFDFE8F4.toInt(), 0.85f, 0, 200)
        val cx = (x0 + x1) / 2; val cy = (y0 + y1) / 2
        CityMapImage.request()
        val hasCity = CityMapImage.blitWindow(g, x0, y0, x1, y1, camX, camZ, scale)
        val hasRegion = hasCity || TerrainMap.render(g, x0, y0, x1, y1, camX, camZ, scale)
        if (!hasRegion) {
            val step = (48 * scale).toInt().coerceAtLeast(22)
            var gx = x0 + ((cx - camX * scale) % step).toInt()
            while (gx < x1) { if (gx > x0) g.method_25294(gx, y0, gx + 1, y1, 0x14FFFFFF); gx += step }
            var gy = y0 + ((cy - camZ * scale) % step).toInt()
            while (gy < y1) { if (gy > y0) g.method_25294(x0, gy, x1, gy + 1, 0x14FFFFFF); gy += step }
        }
        // nearby markers
        for (m in MapMarkers.nearestFiltered(PhoneData.worldMarkers, PhoneData.worldX, PhoneData.worldZ)) {
            val mx = cx + ((m.x - camX) * scale).toInt()
            val my = cy + ((m.z - camZ) * scale).toInt()
            if (mx < x0 + 3 || mx > x1 - 3 || my < y0 + 3 || my > y1 - 3) continue
            MapMarkers.drawMarker(g, mx, my, m.name, m.cat, 6)
            if (scale > 0.6 && m.name.isNotEmpty()) g.method_51433(field_22793, m.name, mx + 8, my - 3, 0xFFE6ECF5.toInt(), false)
        }
        // self arrow
        val s = selfPos(); val px = cx + ((s[0] - camX) * scale).toInt(); val pyy = cy + ((s[1] - camZ) * scale).toInt()
        MapMarkers.drawSelfArrow(g, px, pyy, s[2], 10)
        g.method_51433(field_22793, "X ${s[0].toInt()} · Z ${s[1].toInt()}", x1 - 120, y0 + 4, cInk, false)
    }

    private fun drawKonto(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int) {
        scaledText(g, x0 + 14, y0 + 12, "MEIN KONTO", cInk, 1.4f, 0, 260)
        val rows = listOf(
            "Bargeld" to euro(PhoneData.balance ?: 0L),
            "Taler" to "◆ ${PhoneData.coins ?: 0L}",
            "Job" to (PhoneData.job ?: "—"),
            "Job-Level" to "${PhoneData.jobLevel}",
            "Fraktion" to (PhoneData.faction ?: "Arbeitslos"),
            "Fahndung" to "${PhoneData.wanted} ★",
            "Telefon" to (PhoneData.myNumber ?: "—"),
        )
        var y = y0 + 40
        rows.forEach { (k, v) ->
            g.method_25294(x0 + 12, y, x1 - 12, y + 1, 0x14FFFFFF)
            g.method_51433(field_22793, k, x0 + 16, y + 6, cDim, false)
            // Values are right-aligned by subtracting their measured width from the right margin.
            g.method_51433(field_22793, v, x1 - 16 - field_22793.method_1727(v), y + 6, cInk, false)
            y += 24
        }
    }

    private fun drawChar(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int) {
        scaledText(g, x0 + 14, y0 + 12, "CHARAKTER", cInk, 1.4f, 0, 260)
        // Drawing the model is wrapped in runCatching, so a failure there leaves the rest of the
        // card intact.
        class_310.method_1551().field_1724?.let { runCatching {
            class_490.method_2486(g, (x0 + x1) / 2 - 40, y0 + 40, (x0 + x1) / 2 + 40, y1 - 60, 60, 0f, 0f, 0f, it)
        } }
        scaledText(g, (x0 + x1) / 2, y1 - 40, "Aussehen ändern: Handy → Aussehen (folgt nativ hier)", cMut, 0.8f, align = 1, maxW = x1 - x0 - 20)
    }

    // ── click registry (rects collected while rendering) ───────────────
    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, a: () -> Unit) { clicks.add(intArrayOf(x0, y0, x1, y1) to a) }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled here. While the full map is up, every left click is consumed by
        // handleMapFullClick. Otherwise the newest matching rectangle runs; with no match, the
        // event goes to super, which is where the name boxes get their clicks.
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            if (mapFull) { handleMapFullClick(mx, my); return true }
            for ((r, a) in clicks.asReversed()) { if (mx in r[0]..r[2] && my in r[1]..r[3]) { a(); return true } }
        }
        return super.method_25402(event, doubleClick)
    }

    /**
     * An open context menu takes the click first. Then comes the close box, and clicks outside the
     * map area are ignored. A favorite within 7 px wins, then a marker within 8 px. The clicked
     * pixel is turned back into world coordinates by inverting the projection: mx-cx = 90 at scale
     * 0.9 gives camX + 100. The menu acts on the favorite or marker position when one was hit.
     */
    private fun handleMapFullClick(mx: Int, my: Int) {
        if (mMenuOpen) { handleMMenuClick(mx, my); return }
        val (rx0, ry0, rx1, ry1) = mapFullRegion()
        // X close button
        if (mx in (rx1 - 30)..rx1 && my in 30..58) { mapFull = false; return }
        if (mx !in rx0..rx1 || my !in ry0..ry1) return
        // favorite hit first
        val cx = (rx0 + rx1) / 2; val cy = (ry0 + ry1) / 2
        val fav = MapFavorites.all().firstOrNull { f ->
            val fx = cx + (f.x - camX) * scale; val fy = cy + (f.z - camZ) * scale
            abs(fx - mx) <= 7 && abs(fy - my) <= 7
        }
        val poi = if (fav == null) MapMarkers.nearestFiltered(PhoneData.worldMarkers, PhoneData.worldX, PhoneData.worldZ).firstOrNull { m ->
            val fx = cx + (m.x - camX) * scale; val fy = cy + (m.z - camZ) * scale
            abs(fx - mx) <= 8 && abs(fy - my) <= 8
        } else null
        // open map menu either way
        val wx = camX + (mx - cx) / scale; val wz = camZ + (my - cy) / scale
        mMenuOpen = true; mMenuArmed = true; mMenuX = mx; mMenuY = my
        mMenuFav = fav
        mMenuWx = fav?.x ?: poi?.x?.toDouble() ?: wx; mMenuWz = fav?.z ?: poi?.z?.toDouble() ?: wz
        mMenuName = fav?.label ?: poi?.name?.takeIf { it.isNotBlank() } ?: "Wegpunkt"
    }

    /**
     * Any click closes the menu, whether or not a row was hit. The two row bands share the pixel
     * row r1, and the first branch wins there. New favorites are always labelled "Favorit".
     */
    private fun handleMMenuClick(mx: Int, my: Int) {
        val fav = mMenuFav
        val w = 150; val rowH = 20; val h = rowH * 2 + 8
        val x0 = mMenuX.coerceIn(4, field_22789 - w - 4)
        val y0 = mMenuY.coerceIn(24, field_22790 - h - 4)
        val r0 = y0 + 6; val r1 = r0 + rowH
        when {
            mx in x0..(x0 + w) && my in r0..(r0 + rowH) -> MapFavorites.setWaypoint(mMenuWx, mMenuWz, mMenuName)
            mx in x0..(x0 + w) && my in r1..(r1 + rowH) -> {
                if (fav != null) MapFavorites.remove(fav) else MapFavorites.add(mMenuWx, mMenuWz, "Favorit")
            }
        }
        mMenuOpen = false; mMenuFav = null
    }

    /**
     * In appearance mode the panel gets a step of +1 or -1. On the map each notch multiplies scale
     * by 1.15 or 0.87 within 0.15..5.0, so 0.9 goes to 1.035.
     */
    override fun method_25401(mx: Double, my: Double, sx: Double, sy: Double): Boolean {
        panel?.let { p -> p.scroll(if (sy > 0) 1 else -1); return true }
        if (center == "map") {
            scale = (scale * if (sy > 0) 1.15 else 0.87).coerceIn(0.15, 5.0)
            return true
        }
        return super.method_25401(mx, my, sx, sy)
    }

    /**
     * Panning divides by scale so the map follows the cursor: a 9 px drag at scale 0.9 moves the
     * camera 10 blocks.
     */
    override fun method_25403(event: class_11909, dx: Double, dy: Double): Boolean =
        if (center == "map") {
            if (mMenuOpen && mMenuArmed) { mMenuOpen = false; mMenuFav = null }
            mMenuArmed = false; userPanned = true
            camX -= dx / scale; camZ -= dy / scale
            true
        } else super.method_25403(event, dx, dy)

    override fun method_25421() = true

    override fun method_25404(event: class_11908): Boolean {
        // During the name step Enter submits and ESC does nothing (the step can't be dismissed);
        // every other key goes to the focused text box.
        if (createLock && PhoneData.charCreateNeedsName) {
            when (event.comp_4795()) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    confirmNames()
                    return true
                }
                GLFW.GLFW_KEY_ESCAPE -> return true
            }
            return super.method_25404(event)
        }
        // ESC closes the innermost layer first: the panel, then the quit confirmation, the context
        // menu and the full map, and only then the screen itself.
        when (event.comp_4795()) {
            GLFW.GLFW_KEY_ESCAPE -> {
                if (createLock) return true
                if (panel != null) method_25419()
                else if (confirmQuit) confirmQuit = false
                else if (mMenuOpen) { mMenuOpen = false; mMenuFav = null }
                else if (mapFull) mapFull = false
                else method_25419()
                return true
            }
            // Up and down wrap: from 0, up goes to items.size-1. In appearance mode they are
            // consumed without effect.
            GLFW.GLFW_KEY_UP -> { if (panel == null) sel = (sel - 1 + items.size) % items.size; return true }
            GLFW.GLFW_KEY_DOWN -> { if (panel == null) sel = (sel + 1) % items.size; return true }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { if (panel == null) activate(sel); return true }
        }
        return super.method_25404(event)
    }

    // ── helpers ────────────────────────────────────────────────────────
    private fun chip(g: class_332, x: Int, y: Int, ic: String, text: String, col: Int): Int {
        g.method_51433(field_22793, ic, x, y, col, false); g.method_51433(field_22793, text, x + field_22793.method_1727(ic) + 6, y, col, false)
        return x + field_22793.method_1727(ic) + 6 + field_22793.method_1727(text) + 24
    }
    /**
     * Locale.ROOT groups with commas, which are then turned into dots: 1234567 becomes "1.234.567
     * €".
     */
    private fun euro(v: Long): String = String.format(Locale.ROOT, "%,d €", v).replace(",", ".")
    private fun poiColor(cat: String): Int = when (cat.lowercase()) {
        "bank" -> 0xFF30D158.toInt(); "shop", "laden" -> 0xFFFF375F.toInt(); "job","arbeit" -> 0xFFFF9F0A.toInt()
        "police","polizei" -> 0xFF0A84FF.toInt(); else -> 0xFFFFD166.toInt()
    }
    private val cInk = 0xFFF6F8FB.toInt(); private val cMut = 0xFFC2CAD6.toInt(); private val cDim = 0xFF8A93A2.toInt()
    private val blue = 0xFF0A7DFF.toInt(); private val green = 0xFF2ECC71.toInt(); private val red = 0xFFFF5468.toInt()

    /**
     * Draws one 1 px row per dy with a half-width of sqrt(r²-dy²); with r 4 and dy 2 the
     * half-width is 3, giving a 7 px row.
     */
    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        for (dy in -r..r) { val dx = sqrt((r * r - dy * dy).toDouble()).toInt(); g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c) }
    }

    /**
     * Fills a full-height centre band and two side strips shortened by r at each end, leaving
     * square notches at the corners. r is clamped to half the width and height so the strips
     * cannot overlap.
     */
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c); g.method_25294(x0, y0 + r, x0 + r, y1 - r, c); g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    /**
     * Fills the middle band, then c rows at the top and at the bottom, each inset by c-i. With c 3
     * the insets are 3, 2 and 1 moving toward the middle, which forms 45° corners.
     */
    private fun fillChamfer(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, c0: Int) {
        val c = c0.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        if (c <= 0) {
            g.method_25294(x0, y0, x1, y1, color)
            return
        }
        g.method_25294(x0, y0 + c, x1, y1 - c, color)
        for (i in 0 until c) {
            val inset = c - i
            g.method_25294(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color)
            g.method_25294(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color)
        }
    }

    /**
     * The matrix is scaled by s, so position and alignment are computed in scaled space by
     * dividing by s. With x 100, s 2, width 40 and align 1, the text starts at 50-20 = 30, which
     * lands at 60 on screen.
     */
    private fun scaledText(g: class_332, x: Int, y: Int, t: String, color: Int, s: Float, align: Int, maxW: Int) {
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), color, false)
        g.method_51448().popMatrix()
    }

    /**
     * The position and 240 width given here are placeholders; renderNameStep moves the box and
     * sets its width to 260 on each draw.
     */
    private fun makeNameBox(hint: String, max: Int): class_342 = class_342(field_22793, 0, 0, 240, 18, class_2561.method_43470(hint)).apply {
        method_1880(max)
        method_47404(class_2561.method_43470(hint))
        method_1858(true)
    }
}
