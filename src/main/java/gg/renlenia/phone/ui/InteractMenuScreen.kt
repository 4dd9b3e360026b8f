/*
 * Draws a full-screen radial menu whose ring is split into equal wedges, one for each action of
 * the selected tab in PhoneData.ixTabs, and runs the chosen action. Render, click and key handlers
 * all go through segments(), which re-reads the tab list and wraps curTab on every call, so the
 * list may change between frames. Render, mouse moves and clicks store the cursor in mx/my.
 * hoverIndex() maps that position to a wedge, using the same top-origin, clockwise angles that
 * render uses to place the wedges. perform() either passes a payment to PhoneScreen or shows a
 * message, sends an interact.do JSON message through PhoneNet and closes the screen.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet

import java.util.UUID

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437

import org.lwjgl.glfw.GLFW

/**
 * Radiales Interaktionsmenü: die Aktionen des aktiven Tabs liegen als
 * Ringsegmente um den Zielkopf. Tabs und Aktionen kommen aus PhoneData.ixTabs.
 * Klick bzw. 1–9 führt aus, Q/E wechselt den Tab, Esc/G schließt.
 */
class InteractMenuScreen : class_437(class_2561.method_43470("Interaktion")) {

    /**
     * Only the id and label of an action are kept: the id picks the icon and the feedback text,
     * and the label is drawn.
     */
    private data class Seg(val id: String, val label: String)

    /**
     * Last known cursor position in screen pixels, -1 until render, a mouse move or a click sets
     * it; hoverIndex() reads these fields instead of taking coordinates.
     */
    private var mx = -1
    private var my = -1
    /**
     * Index of the active tab. It can leave the valid range when Q/E step past the ends or the tab
     * list shrinks, and clampTab() wraps it back before any use.
     */
    private var curTab = 0

    /**
     * Colours are packed ARGB ints; toInt() turns literals above Int.MAX_VALUE into their signed
     * bit pattern, so 0xDD1C86E0 keeps alpha 0xDD.
     */
    private val ACCENT_DIM = 0xDD1C86E0.toInt()
    private val INK = 0xFFFFFFFF.toInt()
    private val MUTED = 0xFFAAB4C2.toInt()
    private val RING = 0xFF14203A.toInt()
    private val RING_EDGE = 0xFF5CC8FF.toInt()
    private val SEG_BG = 0xE60A1322.toInt()
    private val SEG_LINE = 0x2BFFFFFF.toInt()
    private val SCRIM = 0xC8050912.toInt()
    private val GOLD = 0xFFFFD36B.toInt()

    private fun tabs() = PhoneData.ixTabs
    private fun clampTab() {
        val n = tabs().size
        // Wraps instead of clamping, also for negatives: with 3 tabs, curTab -1 becomes ((-1 % 3)
        // + 3) % 3 = 2 and curTab 3 becomes 0; with no tabs it is reset to 0.
        curTab = if (n > 0) ((curTab % n) + n) % n else 0
    }

    /**
     * An empty result means no tabs yet, which render shows as loading; clampTab() runs first so
     * ts[curTab] is in range.
     */
    private fun segments(): List<Seg> {
        val ts = tabs()
        if (ts.isEmpty()) return emptyList()
        clampTab()
        return ts[curTab].actions.map { Seg(it.id, it.label) }
    }

    override fun method_25393() {
        // Schließen, sobald die Interaktion nicht mehr offen ist und über 800 ms vergangen sind.
        if (!PhoneData.ixOpen && System.currentTimeMillis() - PhoneData.ixAt > 800) {
            method_25419()
        }
    }

    override fun method_25421() = false

    /** Außenradius: 30 % der kleineren Bildschirmkante, begrenzt auf 90–180 px. */
    private fun radiusOuter(): Double {
        // A 1920x1080 screen gives 324, capped to 180, while 480x270 gives 81, raised to 90.
        return (min(field_22789, field_22790) * 0.3).coerceIn(90.0, 180.0)
    }

    /** Segment unter dem Cursor (Index im Uhrzeigersinn ab oben; Mittelscheibe
     *  bzw. weit außerhalb des Rings → -1). */
    private fun hoverIndex(): Int {
        val segs = segments()
        if (segs.isEmpty()) return -1
        val cx = field_22789 / 2.0
        val cy = field_22790 / 2.0
        val rr = hypot(mx - cx, my - cy)
        val outer = radiusOuter()
        // The hit band spans 0.34 to 1.15 of the outer radius and is wider than the drawn ring
        // (0.42 to 1.0), so points just inside the centre disc or just past the rim still select a
        // wedge.
        if (rr < outer * 0.34 || rr > outer * 1.15) return -1
        // atan2 grows clockwise on screen because y points down; adding PI/2 moves zero to
        // straight up, matching the -PI/2 start angle in render. With 4 wedges, a cursor right of
        // centre gives PI/2 (index 1) and one left of centre gives 3PI/2 (index 3).
        var ang = atan2(my - cy, mx - cx) + PI / 2.0
        if (ang < 0) ang += 2 * PI
        // After the shift, ang lies in [0, 2PI), so the quotient gives 0..size-1; the modulo
        // guards rounding at the upper end.
        return ((ang / (2 * PI / segs.size)).toInt()) % segs.size
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, a: Float) {
        // Caches the cursor each frame so hoverIndex() below and later clicks work with current
        // coordinates.
        mx = mouseX; my = mouseY
        g.method_25294(0, 0, field_22789, field_22790, SCRIM)
        val cx = field_22789 / 2
        val cy = field_22790 / 2
        val segs = segments()
        val outer = radiusOuter()
        // 0.42 of the outer radius is the hole of the ring and also sets the label track and the
        // size of the centre disc.
        val inner = outer * 0.42
        if (segs.isEmpty()) {
            // Noch keine Aktionen geladen - Platzhalterscheibe.
            drawDisc(g, cx, cy, inner, 0xE60A1424.toInt())
            centeredText(g, "Lade\u2026", cx, cy - 2, MUTED, 0.9f)
            super.method_25394(g, mouseX, mouseY, a)
            return
        }
        val hover = hoverIndex()
        // Angular width of one wedge in radians, e.g. PI/2 for four actions.
        val seg = 2 * PI / segs.size

        // Ring = Kreisfläche + Hover-Keil (vor den Linien).
        drawDisc(g, cx, cy, outer, SEG_BG)
        for (i in segs.indices) {
            if (i == hover) {
                val a0 = -PI / 2 + i * seg
                // Wedge i starts at -PI/2 + i*seg and runs clockwise, so index 0 begins at the top
                // as in hoverIndex(); 0.995 keeps the fill just inside the outer outline.
                drawRingSector(g, cx, cy, inner, outer * 0.995, a0, a0 + seg, ACCENT_DIM)
            }
        }
        drawArcOutline(g, cx, cy, outer, RING_EDGE)
        drawArcOutline(g, cx, cy, inner, RING_EDGE)
        for (i in segs.indices) drawSpoke(g, cx, cy, inner, outer, -PI / 2 + i * seg, SEG_LINE)

        // Segmente: Icon + Beschriftung auf der Mittelbahn.
        val labelR = (inner + outer) / 2.0
        for (i in segs.indices) {
            // Icon and label sit at the wedge's angular centre (i + 0.5) on the mid radius, with
            // the icon 7 px above that point and the label 7 px below it.
            val ang = -PI / 2 + (i + 0.5) * seg
            val ix = (cx + cos(ang) * labelR).toInt()
            val iy = (cy + sin(ang) * labelR).toInt()
            val active = i == hover
            drawIcon(g, segs[i].id, ix, iy - 7, if (active) GOLD else MUTED)
            centeredText(g, segs[i].label, ix, iy + 7, if (active) GOLD else MUTED, 0.66f)
        }

        // Mittelscheibe: Zielkopf + Name + Hover-Beschriftung.
        drawDisc(g, cx, cy, inner * 0.98, 0xE60A1424.toInt())
        drawTargetHead(g, cx, cy - 16)
        centeredText(g, PhoneData.ixTargetName.ifEmpty { "…" }, cx, cy + 5, INK, 0.9f)
        // Shows the hovered action's label in gold, or the neutral title when hover is -1.
        centeredText(
            g,
            if (hover in segs.indices) segs[hover].label else "Interaktion",
            cx, cy + 16, if (hover in segs.indices) GOLD else MUTED, 0.66f,
        )

        drawTabBar(g)

        super.method_25394(g, mouseX, mouseY, a)
    }

    /** Kategorie-Leiste oben mittig; Q/E wechseln bei mehreren Tabs. */
    private fun drawTabBar(g: class_332) {
        val ts = tabs()
        if (ts.size < 1) return
        clampTab()
        val cx = field_22789 / 2
        val ty = (field_22790 * 0.12).toInt()
        // A tab with id civil is always shown as Zivilist, whatever its label says.
        val labels = ts.map { if (it.id == "civil") "Zivilist" else it.label }
        val scale = 0.9f
        val gap = 18
        val widths = labels.map { (field_22793.method_1727(it) * scale).toInt() }
        // Widths are scaled by 0.9 to match the drawn text. For labels 40 and 60 px wide, total is
        // 40 + 60 + 18 = 118, and the first label starts at cx - 59.
        val total = widths.sum() + gap * (labels.size - 1)
        var x = cx - total / 2
        // The backdrop extends 24 px beyond the labels on each side, which leaves room for the
        // [Q]/[E] hints drawn 15 px out.
        g.method_25294(cx - total / 2 - 24, ty - 5, cx + total / 2 + 24, ty + 13, 0xC00A1424.toInt())
        for (i in labels.indices) {
            val active = i == curTab
            if (active) g.method_25294(x - 6, ty - 4, x + widths[i] + 6, ty + 12, ACCENT_DIM)
            // centeredText takes a centre point, so each label is placed at x plus half its width.
            centeredText(g, labels[i], x + widths[i] / 2, ty, if (active) INK else MUTED, scale)
            x += widths[i] + gap
        }
        // The hints appear under the same condition the key handler uses to allow switching.
        if (ts.size > 1) {
            centeredText(g, "[Q]", cx - total / 2 - 15, ty, RING_EDGE, 0.7f)
            centeredText(g, "[E]", cx + total / 2 + 15, ty, RING_EDGE, 0.7f)
        }
    }

    // ---- Ausführen / Maus --------------------------------------------------

    private fun perform(actionId: String) {
        // Payment neither sends interact.do nor closes this screen here; it stores the target in
        // PhoneScreen's deep-link fields before building and opening PhoneScreen.
        if (actionId == "pay") {
            Sfx.tap()
            // Zahlungsdialog mit vorbelegtem Empfänger öffnen.
            PhoneScreen.deepLinkPayUuid = PhoneData.ixTarget
            PhoneScreen.deepLinkPayName = PhoneData.ixTargetName
            class_310.method_1551().method_1507(PhoneScreen())
            return
        }
        Sfx.confirm()
        // Sichtbare Rückmeldung in der Aktionsleiste.
        val name = PhoneData.ixTargetName.ifEmpty { "die Person" }
        // The label is looked up in the current tab's segments; an id not found there falls back
        // to Aktion.
        val label = segments().firstOrNull { it.id == actionId }?.label ?: "Aktion"
        val msg = when (actionId) {
            "handshake" -> "Handschlag an $name angeboten …"
            "trade" -> "Handelsanfrage an $name gesendet …"
            "showid" -> "Ausweis $name gezeigt"
            "revive" -> "$label an $name …"
            "search", "cuff", "jail", "policemenu", "ausweis" -> "$label …"
            else -> "$label gesendet"
        }
        // runCatching discards any exception from showing the message, so the network send below
        // still runs; with no player object nothing is shown.
        runCatching {
            class_310.method_1551().field_1724?.method_7353(
                class_2561.method_43470("» $msg").method_27692(class_124.field_1075), true,
            )
        }
        // The message carries type t, the target uuid as the raw string from PhoneData and the
        // action id; the screen closes only after the send.
        val j = JsonObject().apply {
            addProperty("t", "interact.do")
            addProperty("uuid", PhoneData.ixTarget)
            addProperty("action", actionId)
        }
        PhoneNet.send(j.toString())
        method_25419()
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // The event's coordinates refresh mx/my first because hoverIndex() reads the cached
            // fields.
            mx = event.comp_4798().toInt(); my = event.comp_4799().toInt()
            val i = hoverIndex()
            val segs = segments()
            // Clicks outside the hit band or with no actions give -1, fail this check and fall
            // through to the base handler.
            if (i in segs.indices) {
                perform(segs[i].id)
                return true
            }
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_16014(mouseX: Double, mouseY: Double) {
        mx = mouseX.toInt(); my = mouseY.toInt()
        super.method_16014(mouseX, mouseY)
    }

    override fun method_25404(event: class_11908): Boolean {
        return when (event.comp_4795()) {
            // Every handled key returns true, including Q/E with a single tab and number keys that
            // have no matching action.
            GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_G -> { method_25419(); true }
            GLFW.GLFW_KEY_E -> { if (tabs().size > 1) { curTab++; clampTab() }; true }
            GLFW.GLFW_KEY_Q -> { if (tabs().size > 1) { curTab--; clampTab() }; true }
            in GLFW.GLFW_KEY_1..GLFW.GLFW_KEY_9 -> {
                // GLFW codes for keys 1 to 9 are consecutive, so key 1 maps to index 0; getOrNull
                // ignores keys beyond the action count, such as key 7 with five actions.
                segments().getOrNull(event.comp_4795() - GLFW.GLFW_KEY_1)?.let { perform(it.id) }
                true
            }
            else -> super.method_25404(event)
        }
    }

    // ---- Geometrie (gefüllte Kreis-/Ringsegmente) ---------------------------

    private fun drawDisc(g: class_332, cx: Int, cy: Int, r: Double, color: Int) {
        val ri = r.toInt()
        for (dy in -ri..ri) {
            // Each row is one span of half-width sqrt(r² - dy²), truncated; for r = 10 and dy = 6
            // it runs from cx - 8 to cx + 8.
            val dx = kotlin.math.sqrt((r * r - dy * dy).coerceAtLeast(0.0)).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx, cy + dy + 1, color)
        }
    }

    /** Gefüllter Ring-Keil zwischen a0 und a1 (Bogenmaß, 0 = rechts, im Uhrzeigersinn). */
    private fun drawRingSector(
        g: class_332, cx: Int, cy: Int, rIn: Double, rOut: Double,
        a0: Double, a1: Double, color: Int,
    ) {
        val roi = rOut.toInt()
        val ri2 = rIn * rIn; val ro2 = rOut * rOut
        val c0 = cos(a0); val s0 = sin(a0); val c1 = cos(a1); val s1 = sin(a1)
        for (dy in -roi..roi) {
            val y = cy + dy
            val dy2 = dy * dy.toDouble()
            if (dy2 > ro2) continue
            // Per row, the outer chord half-width xo and the hole half-width xi give two spans,
            // left and right of the hole; xi is 0 once the row passes above or below the inner
            // circle, so both spans meet at cx.
            val xo = kotlin.math.sqrt(ro2 - dy2)
            val xi = if (dy2 < ri2) kotlin.math.sqrt(ri2 - dy2) else 0.0
            fillWedgeSpan(g, y, (cx - xo).toInt(), (cx - xi).toInt(), cx, cy, c0, s0, c1, s1, color)
            fillWedgeSpan(g, y, (cx + xi).toInt(), (cx + xo).toInt(), cx, cy, c0, s0, c1, s1, color)
        }
    }

    private fun fillWedgeSpan(
        g: class_332, y: Int, x0: Int, x1: Int, cx: Int, cy: Int,
        c0: Double, s0: Double, c1: Double, s1: Double, color: Int,
    ) {
        if (x1 <= x0) return
        val dyy = (y - cy).toDouble()
        var sx = -1
        for (x in x0..x1) {
            val dxx = (x - cx).toDouble()
            // The two cross products require (dx, dy) to lie clockwise of the a0 ray and
            // counter-clockwise of the a1 ray, which bounds a wedge of up to half a turn. With a0
            // = -PI/2 and a1 = 0, point (5, -5) gives 5 and 5 and is inside; point (-5, -5) gives
            // -5 on the first test and is outside.
            val inside = (c0 * dyy - s0 * dxx) >= 0 && (dxx * s1 - dyy * c1) >= 0
            if (inside && sx < 0) sx = x
            // sx marks the start of the current inside run; the run is drawn as one span that ends
            // at the first outside pixel, then sx resets.
            if (!inside && sx >= 0) { g.method_25294(sx, y, x, y + 1, color); sx = -1 }
        }
        // A run still open at the end is closed at x1 + 1 so that pixel x1 is included.
        if (sx >= 0) g.method_25294(sx, y, x1 + 1, y + 1, color)
    }

    private fun drawArcOutline(g: class_332, cx: Int, cy: Int, r: Double, color: Int) {
        // Uses at least 40 dots, or one per pixel of radius for larger circles; at r = 150 that is
        // 150 dots about 6.3 px apart, each a 2x2 block.
        val steps = max(40, r.toInt())
        for (s in 0 until steps) {
            val a = 2 * PI * s / steps
            val x = (cx + cos(a) * r).toInt(); val y = (cy + sin(a) * r).toInt()
            g.method_25294(x - 1, y - 1, x + 1, y + 1, color)
        }
    }

    private fun drawSpoke(g: class_332, cx: Int, cy: Int, rIn: Double, rOut: Double, a: Double, color: Int) {
        drawThickLine(g, cx + cos(a) * rIn, cy + sin(a) * rIn, cx + cos(a) * rOut, cy + sin(a) * rOut, color, 1)
    }

    private fun drawThickLine(g: class_332, x0: Double, y0: Double, x1: Double, y1: Double, color: Int, t: Int) {
        val dx = x1 - x0; val dy = y1 - y0
        // A length floor of 1 and at least one step prevent division by zero for zero-length
        // lines; points are sampled about every 2 px.
        val len = hypot(dx, dy).coerceAtLeast(1.0)
        val steps = (len / 2.0).toInt().coerceAtLeast(1)
        val tt = t + 1
        for (i in 0..steps) {
            val x = (x0 + dx * i / steps).toInt(); val y = (y0 + dy * i / steps).toInt()
            // tt = t + 1 is the block size, split so that odd sizes put the extra pixel right and
            // below; t = 1 gives 2x2 blocks from x-1 to x+1.
            g.method_25294(x - tt / 2, y - tt / 2, x + tt - tt / 2, y + tt - tt / 2, color)
        }
    }

    private fun centeredText(g: class_332, s: String, cx: Int, cy: Int, color: Int, scale: Float) {
        g.method_51448().pushMatrix()
        g.method_51448().scale(scale, scale)
        val w = field_22793.method_1727(s)
        // Positions are divided by scale because the matrix is scaled, while w is measured
        // unscaled and so is already in scaled units. With scale 0.66, cx = 300 and w = 40, x is
        // 454.5 - 20 = 434, about 286 on screen.
        g.method_51433(field_22793, s, (cx / scale - w / 2f).toInt(), (cy / scale).toInt(), color, false)
        g.method_51448().popMatrix()
    }

    /**
     * Zielkopf mit Online-Ring: in der Welt sichtbare Spieler gelten als online,
     * sonst entscheidet HeadCache. Fehlt die Kopftextur, wird sie angefordert
     * und eine Platzhalterkachel gezeichnet.
     */
    private fun drawTargetHead(g: class_332, cx: Int, cy: Int) {
        val uuid = PhoneData.ixTarget
        // A target that is not a valid UUID string draws nothing, not even the ring.
        val idObj = runCatching { UUID.fromString(uuid) }.getOrNull() ?: return
        val mc = class_310.method_1551()
        // Presence in the loaded world's player list counts as online without asking HeadCache.
        val isNear = mc.field_1687?.method_18456()?.any { it.method_5667() == idObj } == true
        val online = if (isNear) true else HeadCache.isOnline(uuid)
        val s = 22
        val x = cx - s / 2
        val y = cy - s / 2
        HeadRing.square(g, x, y, s, online)
        val loc = HeadCache.locFor(uuid)
        // Until HeadCache has a texture, each frame requests it again and draws a translucent
        // placeholder square.
        if (loc != null) HeadCache.drawHead(g, loc, x, y, s)
        else { HeadCache.request(uuid); g.method_25294(x, y, x + s, y + s, 0x66101418) }
    }

    // ---- Pixel-Icons pro Segment-ID -----------------------------------------

    private fun drawIcon(g: class_332, id: String, cx: Int, cy: Int, color: Int) {
        // fillRel offsets are relative to the icon centre with exclusive far edges; frame draws a
        // 1-px border from four fills; ring plots 16 single pixels at 22.5° steps.
        fun fillRel(x0: Int, y0: Int, x1: Int, y1: Int) = g.method_25294(cx + x0, cy + y0, cx + x1, cy + y1, color)
        fun frame(x0: Int, y0: Int, x1: Int, y1: Int) {
            fillRel(x0, y0, x1, y0 + 1); fillRel(x0, y1 - 1, x1, y1)
            fillRel(x0, y0, x0 + 1, y1); fillRel(x1 - 1, y0, x1, y1)
        }
        fun ring(rx: Int, ry: Int, rad: Int) {
            for (a in 0 until 16) {
                val ax = (rx + cos(a * PI / 8) * rad).toInt()
                val ay = (ry + sin(a * PI / 8) * rad).toInt()
                g.method_25294(cx + ax, cy + ay, cx + ax + 1, cy + ay + 1, color)
            }
        }
        // Several ids share one icon, and any id not listed gets a plain 3-px ring.
        when (id) {
            "heal", "revive", "medic" -> { // Kreuz
                fillRel(-1, -6, 2, 6); fillRel(-6, -1, 7, 2)
            }
            "handshake" -> { // Hände
                fillRel(-9, 1, -3, 4); fillRel(3, -3, 9, 0)
                fillRel(-4, -1, 1, 4); fillRel(-1, -3, 4, 2); fillRel(-2, 0, 3, 2)
            }
            "trade" -> { // Pfeile
                fillRel(-7, -4, 5, -2); fillRel(-7, -6, -4, -2)
                fillRel(-5, 2, 7, 4); fillRel(4, 0, 7, 4)
            }
            "search" -> { // Lupe
                ring(-2, -2, 4); fillRel(2, 2, 6, 6)
            }
            "pay" -> { // Banknote (Rand + Kreis + seitliche Striche)
                frame(-8, -5, 8, 5); ring(0, 0, 3)
                fillRel(-6, -3, -4, 3); fillRel(4, -3, 6, 3)
            }
            "cuff" -> { // Handschellen
                ring(-4, 0, 3); ring(4, 0, 3); fillRel(-1, -1, 1, 1)
            }
            "policemenu" -> { // Akte
                fillRel(-7, -4, -1, -2); frame(-7, -3, 7, 6)
                fillRel(-5, 0, 5, 1); fillRel(-5, 2, 5, 3); fillRel(-5, 4, 3, 5)
            }
            "jail" -> { // Zellentür
                frame(-7, -6, 7, 6)
                fillRel(-3, -6, -2, 6); fillRel(1, -6, 2, 6)
            }
            "showid", "ausweis", "id", "license" -> { // Pass
                frame(-8, -6, 8, 6); fillRel(-6, -4, -1, 3)
                fillRel(1, -4, 7, -2); fillRel(1, -1, 7, 1); fillRel(1, 2, 5, 4)
            }
            else -> ring(0, 0, 3)
        }
    }
}
