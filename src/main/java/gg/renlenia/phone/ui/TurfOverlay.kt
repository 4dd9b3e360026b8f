/*
 * Draws turf zones from PhoneData onto a map through a caller-supplied Projection, along with a
 * hover tooltip and the marker for the active capture flag. request sends a "gw.zones" message
 * through PhoneNet at most once per REFRESH_MS, tracked in PhoneData.turfAskedAt. draw,
 * drawTooltip, zoneAtWorld and drawFlagMarker only read PhoneData, so they show whatever data is
 * currently stored there. Polygons get an even-odd scanline fill and a 2 px Bresenham outline, and
 * both are built from method_25294 rectangle fills. Pulse effects are computed from the current
 * time on every call, so they only animate if drawing is repeated each frame.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_327
import net.minecraft.class_332
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Turf-Zonen als Polygone über der Karte in der Besitzerfarbe, Zonenmitte =
 * Fähnchen, darunter **wem sie gehört** (bzw. „herrenlos"), umkämpfte Zonen
 * rot pulsierend. Dazu der Zonen-Tooltip (Besitzer, seit wann, verteidigt,
 * X$/Tag Einnahme) und der Marker der aktiven Kaper-Flagge.
 */
object TurfOverlay {

    /**
     * Callers read index 0 of the returned array as screen x and index 1 as screen y.
     */
    fun interface Projection { fun project(worldX: Double, worldZ: Double): DoubleArray }

    private const val REFRESH_MS = 15_000L
    /**
     * Vertices or centers up to this many pixels outside the screen still count as visible, so
     * zones just past an edge are drawn.
     */
    private const val MARGIN = 64
    /**
     * Caps the steps of a single line call, so a segment with huge projected coordinates is cut
     * short instead of looping for a long time.
     */
    private const val MAX_LINE_PIXELS = 4000

    fun request() {
        val now = System.currentTimeMillis()
        // The timestamp is set before any reply arrives, so a lost reply is only retried after the
        // full interval: a request sent at 10000 ms blocks further calls until 25000 ms.
        if (now - PhoneData.turfAskedAt < REFRESH_MS) return
        PhoneData.turfAskedAt = now
        PhoneNet.send("""{"t":"gw.zones"}""")
    }

    fun draw(g: class_332, font: class_327, proj: Projection, labels: Boolean, screenW: Int, screenH: Int) {
        val zones = PhoneData.turfZones
        if (zones.isEmpty()) return
        for (z in zones) {
            // pts is a flat x,z sequence, and integer division drops a trailing odd value; zones
            // with fewer than three vertices are skipped.
            val n = z.pts.size / 2
            if (n < 3) continue
            val xs = DoubleArray(n); val ys = DoubleArray(n)
            var visible = false
            for (i in 0 until n) {
                val p = proj.project(z.pts[i * 2], z.pts[i * 2 + 1])
                xs[i] = p[0]; ys[i] = p[1]
                // One vertex inside the margin box is enough to draw the zone.
                if (p[0] > -MARGIN && p[0] < screenW + MARGIN && p[1] > -MARGIN && p[1] < screenH + MARGIN) visible = true
            }
            if (!visible) continue

            val base = z.color
            // im Kampf: rot pulsieren
            val pulse = if (z.contested) ((sin(System.currentTimeMillis() / 200.0) + 1.0) / 2.0 * 70).toInt() else 0
            // Unowned zones start at alpha 40 and owned ones at 70, so a contested owned zone
            // peaks at 140, below the 200 cap.
            val fillA = (if (z.owner.isBlank()) 40 else 70) + pulse
            // Contested zones swap to red 0xFF3B30, and only the low 24 bits are kept, so any
            // alpha in z.color is replaced.
            val fill = (fillA.coerceAtMost(200) shl 24) or ((if (z.contested) 0xFF3B30 else base) and 0xFFFFFF)
            val edge = (0xFF shl 24) or ((if (z.contested) 0xFF3B30 else base) and 0xFFFFFF)
            fillPolygon(g, xs, ys, fill, screenW, screenH)
            // The outline is drawn after the fill so the edge stays on top of it.
            outline(g, xs, ys, edge)

            // Zonenmitte = Fähnchen
            val c = proj.project(z.cx, z.cz)
            val cx = c[0].toInt(); val cy = c[1].toInt()
            // The center is checked on its own, so a visible polygon whose center lies outside the
            // margin box is filled but gets no flag or label.
            if (cx < -MARGIN || cx > screenW + MARGIN || cy < -MARGIN || cy > screenH + MARGIN) continue
            flag(g, cx, cy, edge)
            if (labels) {
                val title = z.name
                val sub = if (z.owner.isBlank()) "herrenlos" else z.owner
                // The box is as wide as the wider text plus 8 px, centered on the flag; it spans
                // cy+8 to cy+30 and holds rows at cy+10 and cy+20, with the owner drawn in the
                // edge color.
                val w = maxOf(font.method_1727(title), font.method_1727(sub)) + 8
                g.method_25294(cx - w / 2, cy + 8, cx + w / 2, cy + 30, 0xCC0A1626.toInt())
                g.method_51433(font, title, cx - font.method_1727(title) / 2, cy + 10, 0xFFE6ECF5.toInt(), false)
                g.method_51433(font, sub, cx - font.method_1727(sub) / 2, cy + 20, edge, false)
            }
        }
    }

    /** Tooltip nahe der Mausposition: Besitzer, seit wann, Verteidigungen, Einnahme/Tag. */
    fun drawTooltip(g: class_332, font: class_327, mx: Int, my: Int, zone: PhoneData.TurfZone, screenW: Int) {
        // Each entry pairs a text with its ARGB color, in display order.
        val lines = mutableListOf<Pair<String, Int>>()
        lines += "⚑ ${zone.name}" to 0xFFFFFFFF.toInt()
        if (zone.owner.isBlank()) {
            lines += "Herrenlos — noch keine Fraktion" to 0xFF9AA0A6.toInt()
            lines += "Am Fahnenmast einnehmen" to 0xFF74D69A.toInt()
        } else {
            lines += zone.owner to zone.color
            lines += "hält das Revier seit ${ago(zone.since)}" to 0xFFB8C2D6.toInt()
            // The defenses line appears only when the count is positive.
            if (zone.defenses > 0) lines += "${zone.defenses}× erfolgreich verteidigt" to 0xFFF2B01E.toInt()
        }
        lines += "${zone.income} \$ / Tag in die Fraktionskasse" to 0xFF74D69A.toInt()
        if (zone.contested) lines += "⚔ HIER LÄUFT GERADE EIN KAMPF" to 0xFFFF3B30.toInt()
        // The width is the widest line plus 12 px (6 px inset on each side), and the height is 11
        // px per line plus 8.
        val w = lines.maxOf { font.method_1727(it.first) } + 12
        val h = lines.size * 11 + 8
        // The box is placed 12 px right of the cursor but shifted left to stay 4 px inside the
        // right edge, and centered vertically on the cursor but never above y=4.
        val x = (mx + 12).coerceAtMost(screenW - w - 4)
        val y = (my - h / 2).coerceAtLeast(4)
        // The outer fill forms a 1 px border around the background fill that follows.
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF3DA9FC.toInt())
        g.method_25294(x, y, x + w, y + h, 0xF20A1120.toInt())
        var ly = y + 5
        for ((text, col) in lines) { g.method_51433(font, text, x + 6, ly, col, false); ly += 11 }
    }

    /** Welche Zone liegt unter einem Weltpunkt? */
    fun zoneAtWorld(worldX: Double, worldZ: Double): PhoneData.TurfZone? =
        PhoneData.turfZones.firstOrNull { it.contains(worldX, worldZ) }

    fun ago(at: Long): String {
        // Non-positive timestamps read as unknown, and future timestamps clamp to zero ("gerade
        // eben"). Only the largest non-zero unit is shown, truncated: 90 minutes gives "1
        // Stunde(n)" and 36 hours gives "1 Tag(en)".
        if (at <= 0) return "unbekannt"
        val d = (System.currentTimeMillis() - at).coerceAtLeast(0)
        val days = d / 86_400_000
        val hours = d / 3_600_000
        val minutes = d / 60_000
        return when {
            days > 0 -> "$days Tag(en)"
            hours > 0 -> "$hours Stunde(n)"
            minutes > 0 -> "$minutes Minute(n)"
            else -> "gerade eben"
        }
    }

    // ---- Kaper-Fahnen-Marker --------------------------------------------------

    /**
     * Aktive Kaper-Flagge als ⚑-Marker auf der Karte mit pulsierendem Ring in
     * der Seiten-Farbe. Während des Fallfensters zusätzlich die Absturzstelle
     * mit Zielkreuz in der Farbe der eigenen Seite.
     */
    fun drawFlagMarker(g: class_332, project: Projection, screenX0: Int, screenY0: Int, screenX1: Int, screenY1: Int) {
        if (!PhoneData.gwActive || PhoneData.gwFlag.isEmpty()) return
        // Farbe der Seite laut gwFlag, sonst weiß
        val c = when (PhoneData.gwFlag) {
            "attacker" -> PhoneData.gwAColor
            "defender" -> PhoneData.gwDColor
            else -> 0xFFFFFFFF.toInt()
        }
        // The flag and the drop site are each checked against the inclusive screen rectangle, so
        // the drop site can show while the flag is off screen.
        val p = project.project(PhoneData.gwFlagX, PhoneData.gwFlagZ)
        val x = p[0].toInt(); val y = p[1].toInt()
        if (x in screenX0..screenX1 && y in screenY0..screenY1) {
            // pulsierender Ring unter dem Fähnchen
            val r = 5 + ((sin(System.currentTimeMillis() / 180.0) + 1.0) * 2).toInt()
            disc(g, x, y, r, 0x60000000 or (c and 0xFFFFFF))
            flag(g, x, y, c)
        }
        // Fallfenster läuft → Absturzstelle mit Zielkreuz in der Farbe der eigenen Seite
        if (!PhoneData.gwDrop) return
        val dp = project.project(PhoneData.gwDropX, PhoneData.gwDropZ)
        val dx = dp[0].toInt(); val dy = dp[1].toInt()
        if (dx !in screenX0..screenX1 || dy !in screenY0..screenY1) return
        // Any gwSide other than "attacker" takes the defender color.
        val own = if (PhoneData.gwSide == "attacker") PhoneData.gwAColor else PhoneData.gwDColor
        // The radius swings between 6 and 10 px; the cross arms span 2·ring+1 px through the
        // center, with a white dot of radius 2 on top.
        val ring = 6 + ((sin(System.currentTimeMillis() / 260.0) + 1.0) * 2).toInt()
        disc(g, dx, dy, ring, 0x40000000 or (own and 0xFFFFFF))
        g.method_25294(dx - ring, dy, dx + ring + 1, dy + 1, own)
        g.method_25294(dx, dy - ring, dx + 1, dy + ring + 1, own)
        disc(g, dx, dy, 2, 0xFFFFFFFF.toInt())
    }

    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, color: Int) {
        for (dy in -r..r) {
            // Each row's half width is sqrt(r²−dy²); for r=5 and dy=3 this gives 4, so the row
            // covers cx−4..cx+4.
            val dx = sqrt((r.toDouble() * r - dy * dy).coerceAtLeast(0.0)).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color)
        }
    }

    /** Dunkler Mast + kleines gefülltes Fähnchen (wie eine IRL-⚑). */
    private fun flag(g: class_332, cx: Int, cy: Int, color: Int) {
        // Anchored at cx,cy: the mast runs from cy−8 to cy+4, the cloth extends right from cx, and
        // the foot sits at cy+3..cy+5.
        g.method_25294(cx - 1, cy - 8, cx + 1, cy + 4, 0xFF0A1120.toInt())   // Mast
        g.method_25294(cx, cy - 7, cx + 8, cy - 1, color)                    // Tuch
        g.method_25294(cx - 3, cy + 3, cx + 4, cy + 5, 0xFF0A1120.toInt())   // Fuß
    }

    // ---- Rendering-Primitive --------------------------------------------------

    internal fun outline(g: class_332, xs: DoubleArray, ys: DoubleArray, color: Int) {
        for (i in xs.indices) {
            // The modulo links the last vertex back to the first, which closes the polygon.
            val j = (i + 1) % xs.size
            line(g, xs[i], ys[i], xs[j], ys[j], color)
        }
    }

    /** Bresenham, 2 px breit, höchstens MAX_LINE_PIXELS Schritte. */
    private fun line(g: class_332, x0d: Double, y0d: Double, x1d: Double, y1d: Double, color: Int) {
        // Endpoints are truncated to Int; dy is kept negative so that err = dx + dy drives the
        // all-octant stepping.
        var x0 = x0d.toInt(); var y0 = y0d.toInt(); val x1 = x1d.toInt(); val y1 = y1d.toInt()
        val dx = abs(x1 - x0); val dy = -abs(y1 - y0)
        val sx = if (x0 < x1) 1 else -1; val sy = if (y0 < y1) 1 else -1
        var err = dx + dy
        var guard = 0
        while (guard++ < MAX_LINE_PIXELS) {
            // Each step fills a 2×2 block, which gives the line its 2 px width.
            g.method_25294(x0, y0, x0 + 2, y0 + 2, color)
            // The check comes after plotting, so the endpoint is drawn and a zero-length segment
            // still shows one block.
            if (x0 == x1 && y0 == y1) break
            val e2 = 2 * err
            if (e2 >= dy) { err += dy; x0 += sx }
            if (e2 <= dx) { err += dx; y0 += sy }
        }
    }

    /** Polygonfüllung per Even-odd-Scanline. */
    internal fun fillPolygon(g: class_332, xs: DoubleArray, ys: DoubleArray, color: Int, screenW: Int, screenH: Int) {
        // Rows are clipped to 0..screenH, and nothing is drawn if the clipped range is empty.
        val minY = maxOf(0.0, ys.min()).toInt()
        val maxY = minOf(screenH.toDouble(), ys.max()).toInt()
        if (maxY <= minY) return
        // A row crosses each edge at most once, so one slot per vertex is enough.
        val cuts = DoubleArray(xs.size)
        for (y in minY until maxY) {
            var n = 0
            // Sampling at the pixel center with a strict > test counts a vertex lying on the row
            // for only one of its two edges; the condition also guarantees ys[j] differs from
            // ys[i], so the division has a non-zero denominator.
            val py = y + 0.5
            var j = xs.size - 1
            for (i in xs.indices) {
                if ((ys[i] > py) != (ys[j] > py)) {
                    cuts[n++] = (xs[j] - xs[i]) * (py - ys[i]) / (ys[j] - ys[i]) + xs[i]
                }
                j = i
            }
            // Spans füllen (Paare, aufsteigend)
            cuts.sort(0, n)
            var k = 0
            while (k + 1 < n) {
                // Spans are clipped to the screen width: crossings at 10.7 and 40.2 fill x from 10
                // up to 40.
                val a = maxOf(0.0, cuts[k]).toInt()
                val b = minOf(screenW.toDouble(), cuts[k + 1]).toInt()
                if (b > a) g.method_25294(a, y, b, y + 1, color)
                k += 2
            }
        }
    }
}
