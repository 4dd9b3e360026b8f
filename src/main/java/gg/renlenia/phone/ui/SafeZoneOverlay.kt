package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import gg.renlenia.phone.render.MapSnapshot

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Sichere Zone, in der Welt: ein grüner Kreis um den Radius —
 * Ringlinie, dezente Füllung, Schild-Symbol im Zentrum.
 */
object SafeZoneOverlay {
    /** Grundfarbe der sicheren Zonen (RGB). */
    const val GREEN = 0x34C759
    private const val SEGMENTS = 44
    private const val MARGIN = 40
    private const val REFRESH_MS = 30_000L
    private const val FILL_ALPHA = 60
    private const val EDGE_ALPHA = 210

    /** Sichere Zonen beim Server anfragen. Drosselt sich selbst auf REFRESH_MS. */
    fun request() {
        val now = System.currentTimeMillis()
        // Throttle: a second call within 30 s of the last request sends nothing.
        if (now - PhoneData.safeAskedAt < REFRESH_MS) return
        // The timestamp is set before sending, so a failed send also waits the full interval.
        PhoneData.safeAskedAt = now
        PhoneNet.send("{\"t\":\"safe.zones\"}")
    }

    /** Projektion Welt → Bildschirm; liefert mindestens x und y. */
    fun interface ZoneProjection {
        fun project(worldX: Double, worldZ: Double, worldY: Double): DoubleArray
    }

    /** [labels] = false zeichnet nur die Fläche, ohne Schild und Beschriftung. */
    fun draw(g: class_332, font: class_327, proj: ZoneProjection, labels: Boolean, screenW: Int, screenH: Int) {
        val zones = PhoneData.safeZones
        if (zones.isEmpty()) return
        for (z in zones) {
            val gh = MapSnapshot.heightAt(z.x.toInt(), z.z.toInt())
            // Int.MIN_VALUE marks unknown terrain height; the ring then sits at world height 0.
            // Otherwise it lies one block above the ground at the centre.
            val wy = if (gh == Int.MIN_VALUE) 0.0 else (gh + 1).toDouble()
            // Kreisring am Rand, auf Geländehöhe des Zentrums
            val xs = DoubleArray(SEGMENTS); val ys = DoubleArray(SEGMENTS)
            var visible = false
            for (i in 0 until SEGMENTS) {
                // 44 evenly spaced angles, about 8.2 degrees apart; the ring stays open-ended and
                // the outline closes it.
                val a = 2.0 * PI * i / SEGMENTS
                val p = proj.project(z.x + cos(a) * z.r, z.z + sin(a) * z.r, wy)
                xs[i] = p[0]; ys[i] = p[1]
                // A zone counts as visible when any ring point lies within 40 px of the screen, so
                // circles that only cross the edge are still drawn.
                if (p[0] > -MARGIN && p[0] < screenW + MARGIN &&
                    p[1] > -MARGIN && p[1] < screenH + MARGIN) visible = true
            }
            if (!visible) continue
            // Alpha goes in the top byte: 60 shl 24 or GREEN gives a faint fill, 210 a nearly
            // opaque edge.
            TurfOverlay.fillPolygon(g, xs, ys, (FILL_ALPHA shl 24) or GREEN, screenW, screenH)
            TurfOverlay.outline(g, xs, ys, (EDGE_ALPHA shl 24) or GREEN)
            if (!labels) continue
            val c = proj.project(z.x, z.z, wy)
            val cx = c[0].toInt(); val cy = c[1].toInt()
            // The centre may be off screen while the ring is visible; then the shield and label
            // are skipped.
            if (cx < -MARGIN || cx > screenW + MARGIN || cy < -MARGIN || cy > screenH + MARGIN) continue
            shield(g, cx, cy, GREEN or (0xFF shl 24))
            val text = "Sichere Zone"
            // Eight pixels of padding, four on each side of the text.
            val tw = font.method_1727(text) + 8
            // Label-Hintergrund unter dem Schild, zentriert
            g.method_25294(cx - tw / 2, cy + 7, cx + tw / 2, cy + 18, 0xCC0A1626.toInt())
            g.method_51433(font, text, cx - font.method_1727(text) / 2, cy + 9, GREEN or (0xFF shl 24), false)
        }
    }

    /**
     * Four stacked rectangles of 8, 6, 4 and 2 px width form the shield outline.
     */
    private fun shield(g: class_332, cx: Int, cy: Int, argb: Int) {
        // winziges Schild-Symbol: breit oben, spitz zulaufend
        g.method_25294(cx - 4, cy - 6, cx + 4, cy - 1, argb)
        g.method_25294(cx - 3, cy - 1, cx + 3, cy + 2, argb)
        g.method_25294(cx - 2, cy + 2, cx + 2, cy + 4, argb)
        g.method_25294(cx - 1, cy + 4, cx + 1, cy + 5, argb)
    }

    /** Sichere Zone, in deren Radius der Weltpunkt liegt (null = keine). */
    fun zoneAtWorld(wx: Double, wz: Double): gg.renlenia.phone.net.PhoneData.SafeZone? =
        gg.renlenia.phone.net.PhoneData.safeZones.firstOrNull { z ->
            val dx = wx - z.x; val dz = wz - z.z
            // Squared distances avoid a square root; points exactly on the radius count as inside.
            // The first matching zone in list order wins where zones overlap.
            dx * dx + dz * dz <= z.r * z.r
        }
}
