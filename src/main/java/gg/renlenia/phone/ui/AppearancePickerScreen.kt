/*
 * Screen for choosing a hair or face option: setup requests the option list for its kind through
 * PhoneNet, and each draw pass reads PhoneData.appearanceList, showing "Lädt…" until a list tagged
 * with the same kind is there. Every draw pass clears and rebuilds a list of clickable rectangles
 * with callbacks, and mouse clicks are matched against that list, so hit areas always follow what
 * was drawn last. Options are grouped by one part of their id and shown as filter chips; the
 * chosen group's rows scroll below a fixed "none" row. Picking a row sets
 * PhoneData.appearanceCurrent locally and sends the matching set message.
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
 * Friseur-/Gesichts-Liste als GUI-Screen: Vorschau der Figur links, Liste rechts
 * (nach Gruppe gefiltert), Klick = übernehmen; eigene Zeile zum Ablegen (Glatze/Standard).
 */
class AppearancePickerScreen(private val kind: String) :     // "hair" | "face"
    class_437(class_2561.method_43470(if (kind == "hair") "Friseur" else "Chirurg")) {

    /**
     * Hit areas as x0, y0, x1, y1 with inclusive bounds; entries added later are treated as lying
     * on top, which is why clicks scan from the end.
     */
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    private val cInk = 0xFFFFFFFF.toInt()
    private val cMut = 0xFFB9C0CC.toInt()

    /**
     * Index of the first visible row in the filtered list; the mouse wheel may push it out of
     * range, and it is only clamped on the next draw.
     */
    private var scroll = 0
    /**
     * Empty means no group chosen yet, and drawing then picks one.
     */
    private var filterGroup = ""

    private var bx = 0; private var by = 0; private var bw = 0; private var bh = 0

    override fun method_25426() {
        // The panel is the screen minus a 30-pixel margin on each side, capped at 560 by 360 and
        // centered; for example, width 800 gives bw = 560 and bx = 120.
        bw = (field_22789 - 60).coerceAtMost(560); bh = (field_22790 - 60).coerceAtMost(360)
        bx = (field_22789 - bw) / 2; by = (field_22790 - bh) / 2
        val req = JsonObject().apply {
            addProperty("t", if (kind == "hair") "appearance.hair" else "appearance.face")
        }
        PhoneNet.send(req.toString())
    }

    override fun method_25421() = false

    /**
     * Returns the cached list only when its tag equals this screen's kind, so a list left over
     * from the other kind counts as empty and keeps the loading text.
     */
    private fun options(): List<PhoneData.AppearanceOption> {
        val l = PhoneData.appearanceList
        @Suppress("UNCHECKED_CAST")
        return if (l != null && l.first == kind) l.second as List<PhoneData.AppearanceOption> else emptyList()
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        clicks.clear()
        g.method_25294(0, 0, field_22789, field_22790, 0xC8000000.toInt())
        roundRect(g, bx - 4, by - 4, bx + bw + 4, by + bh + 4, 0xFF0B0F16.toInt(), 12)
        roundRect(g, bx, by, bx + bw, by + bh, 0xFF14171C.toInt(), 9)
        text(g, bx + 14, by + 10, if (kind == "hair") "Friseur — Frisuren" else "Chirurg — Gesicht", 0xFF7FD3FF.toInt(), 1.1f, 0)
        run {
            val cx = bx + bw - 22
            roundRect(g, cx, by + 6, cx + 16, by + 22, 0xFF2A2A33.toInt(), 4)
            text(g, cx + 8, by + 10, "X", cInk, 0.85f, 1)
            click(cx, by + 6, cx + 16, by + 22) { method_25419() }
        }

        // The preview takes 32% of the panel width and the list fills the rest.
        val pvW = (bw * 0.32f).toInt()
        drawPreview(g, bx + 6, by + 30, bx + 6 + pvW, by + bh - 10)

        val lx0 = bx + 12 + pvW; val lx1 = bx + bw - 12
        val ly0 = by + 30; val ly1 = by + bh - 10
        val opts = options()
        if (opts.isEmpty()) {
            text(g, (lx0 + lx1) / 2, ly0 + 30, "Lädt…", cMut, 0.9f, 1)
            super.method_25394(g, mouseX, mouseY, partialTick); return
        }
        val rowH = 16
        val cur = PhoneData.appearanceCurrent
        // Filtergruppe wählen (Chips): Frisur = Stil; Gesicht = Stellung.
        val groups = opts.map { groupOf(it.id) }.distinct()
        // Keeps the current filter while it still exists, otherwise prefers the group of the worn
        // id and then the first group; for hair worn as "long_brown", "long" is chosen.
        if (filterGroup.isEmpty() || filterGroup !in groups)
            filterGroup = groups.firstOrNull { it == groupOf(cur) } ?: groups.first()
        run {
            var chx = lx0; var chy = ly0
            for (grp in groups) {
                val label = groupLabel(grp)
                val gw = (field_22793.method_1727(label) * 0.72f).toInt() + 10
                if (chx + gw > lx1) { chx = lx0; chy += 15 }
                val on = grp == filterGroup
                roundRect(g, chx, chy, chx + gw, chy + 13, if (on) 0xFF0A84FF.toInt() else 0x22FFFFFF, 4)
                text(g, chx + gw / 2, chy + 3, label, if (on) cInk else cMut, 0.72f, 1)
                // Changing the group resets scroll, because the old offset belongs to a different
                // list.
                click(chx, chy, chx + gw, chy + 13) { filterGroup = grp; scroll = 0 }
                chx += gw + 4
            }
            chy += 17
            val yStart = chy
            // Row 1: "keine" (Glatze / Standardgesicht) — immer sichtbar.
            var y = yStart
            var hov = mouseX in lx0..lx1 && mouseY in y..y + rowH - 1
            if (hov) g.method_25294(lx0, y, lx1, y + rowH - 1, 0x22FF6961)
            text(g, lx0 + 6, y + 4, if (kind == "hair") "— Glatze (keine Frisur) —" else "— Standard-Gesicht —", 0xFFFF9F9F.toInt(), 0.76f, 0)
            click(lx0, y, lx1, y + rowH - 1) { apply("none") }
            y += rowH

            // Nur die gewählte Gruppe scrollbar darstellen.
            val filtered = opts.filter { groupOf(it.id) == filterGroup }
            val listTop = y
            // At least one row per page; for example, 200 pixels of space gives 12 rows, so 30
            // filtered options give maxScroll = 18.
            val perPage = ((ly1 - listTop) / rowH).coerceAtLeast(1)
            val maxScroll = (filtered.size - perPage).coerceAtLeast(0)
            scroll = scroll.coerceIn(0, maxScroll)
            for (i in scroll until minOf(filtered.size, scroll + perPage)) {
                val o = filtered[i]; val sel = o.id == cur
                hov = mouseX in lx0..lx1 && mouseY in y..y + rowH - 1
                // The selected tint takes precedence over the hover tint.
                if (sel) g.method_25294(lx0, y, lx1, y + rowH - 1, 0x3334C759)
                else if (hov) g.method_25294(lx0, y, lx1, y + rowH - 1, 0x22FFFFFF)
                if (sel) g.method_25294(lx0, y + 2, lx0 + 3, y + rowH - 3, 0xFF34C759.toInt())
                text(g, lx0 + 8, y + 4, colorLabel(o.id), if (sel) 0xFF9FE8B0.toInt() else cInk, 0.78f, 0)
                if (sel) text(g, lx1 - 4, y + 4, "✓", 0xFF34C759.toInt(), 0.8f, 2)
                click(lx0, y, lx1, y + rowH - 1) { apply(o.id) }
                y += rowH
            }
            if (maxScroll > 0) {
                val trackH = ly1 - listTop
                // The knob height follows the visible share with a minimum of 10; with trackH 200,
                // perPage 12 and 30 options it is 80, and at scroll 9 of 18 it sits 60 pixels
                // below listTop.
                val knob = (trackH * perPage / filtered.size).coerceAtLeast(10)
                val ky = listTop + (trackH - knob) * scroll / maxScroll
                g.method_25294(lx1 + 1, listTop, lx1 + 3, ly1, 0x33FFFFFF)
                g.method_25294(lx1 + 1, ky, lx1 + 3, ky + knob, 0xFF7FD3FF.toInt())
            }
        }
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    /**
     * Examples: hair "long_brown" gives "long"; face "blue_tief" gives "tief"; a face id without
     * "_" gives "normal".
     */
    private fun groupOf(id: String): String =
        // Frisur: <stil>_<farbe> → Gruppe = Stil · Gesicht: <farbe>_<stellung> → Gruppe = Stellung
        if (id.isEmpty()) "" else if (kind == "hair") id.substringBefore("_") else id.substringAfter("_", "").ifEmpty { "normal" }

    /**
     * Face groups not in the map are shown as raw text.
     */
    private fun groupLabel(g: String): String = if (kind == "hair") g.replaceFirstChar { it.uppercase() } else
        mapOf("normal" to "Normal", "hoch" to "Hoch", "tief" to "Tief", "tiefer" to "Tiefer", "tiefst" to "Am tiefsten")[g] ?: g

    private fun colorLabel(id: String): String {
        // Frisur: <stil>_<farbe> → Farbe; Gesicht: <farbe>_<stellung> → Farbe
        val c = if (kind == "hair") id.substringAfter("_") else id.substringBefore("_")
        return c.replaceFirstChar { it.uppercase() }
    }

    private fun apply(id: String) {
        Sfx.confirm()
        // Set locally so the check mark moves at once; "none" is sent as it is but stored as an
        // empty string, which matches no row.
        PhoneData.appearanceCurrent = if (id == "none") "" else id
        val msg = JsonObject().apply {
            addProperty("t", if (kind == "hair") "appearance.sethair" else "appearance.setface")
            addProperty("id", id)
        }
        PhoneNet.send(msg.toString())
    }

    private fun drawPreview(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int) {
        roundRect(g, x0, y0, x1, y1, 0xFF0B1220.toInt(), 6)
        // Without a player only the background box is drawn; runCatching swallows failures from
        // drawing the entity, so the rest of the screen still renders.
        val entity = class_310.method_1551().field_1724 ?: return
        runCatching {
            // The figure size is 62% of the box height, and the figure is turned half a turn about
            // the Z axis.
            val size = (y1 - y0) * 0.62f
            class_490.method_48472(
                g, x0, y0, x1, y1, size,
                Vector3f(0f, entity.method_17682() * 1.35f, 0f),
                Quaternionf().rotateZ(Math.PI.toFloat()),
                Quaternionf(), entity,
            )
        }
    }

    override fun method_25401(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // A positive scrollY moves three rows toward the top, and any other value moves three rows
        // down; no clamping happens here.
        scroll -= if (scrollY > 0) 3 else -3; return true
    }

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, a: () -> Unit) { clicks.add(intArrayOf(x0, y0, x1, y1) to a) }
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled here; the reverse scan means the topmost area wins, and the
        // first hit consumes the click.
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
            for (i in clicks.indices.reversed()) {
                val (r, a) = clicks[i]
                if (mx in r[0]..r[2] && my in r[1]..r[3]) { a(); return true }
            }
        }
        return super.method_25402(event, doubleClick)
    }
    override fun method_25404(event: class_11908): Boolean {
        if (event.comp_4795() == 256) { method_25419(); return true }
        return super.method_25404(event)
    }

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // The radius is clamped to half the smaller side; the three rectangles form a cross that
        // leaves r by r corners empty, which approximates the rounding.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c); g.method_25294(x0, y0 + r, x0 + r, y1 - r, c); g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }
    private fun text(g: class_332, x: Int, y: Int, t: String, c: Int, s: Float, align: Int) {
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        // Coordinates are divided by s because the matrix is scaled; align 1 centers and 2
        // right-aligns, so x = 100, s = 0.5 and width 40 centered give dx = 180, which is 90 on
        // screen.
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), c, false); g.method_51448().popMatrix()
    }
}
