/*
 * Reduces a list of world points of interest to the ones worth showing on the minimap, sorts each
 * into a marker kind by keyword, and draws it as a coloured disc with a small white pictogram. It
 * also draws the player's heading arrow. drawMarker feeds the kind from resolveKind into both
 * color and drawCatIcon, so those two lookup tables must share key spellings. Every shape is built
 * from disc, fillRect, star, paw or fillTri, and each ends in method_25294 calls on integer pixel
 * coordinates. The only shared state is the constant NEAREST_ONLY set.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.minecraft.class_332
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** Maps POI categories to a colour + a tiny glyph drawn on the minimap. */
object MapMarkers {
	// Kategorien, von denen auf der Minimap nur die jeweils nächste Instanz erscheint.
	// Alles andere erscheint an jedem Standort.
	private val NEAREST_ONLY = setOf("garage", "atm", "geldautomat", "supermarkt")

	/**
	 * Filtert die weltweite Marker-Liste für die Minimap.
	 *  - Garage/Geldautomat/Supermarkt: nur die NÄCHSTE Instanz anzeigen (nicht alle der Welt).
	 *  - Gleicher Name an fast gleicher Position → nur EINMAL zeichnen.
	 */
	fun nearestFiltered(
		markers: List<PhoneData.WorldMarker>, px: Double, pz: Double,
	): List<PhoneData.WorldMarker> {
		// An empty input is returned as the same list instance, not a copy.
		if (markers.isEmpty()) return markers
		// Doppelte (Name + fast gleiche Position) weg.
		val seenPos = HashSet<String>()
		// Markers collapse when their trimmed, lowercased names match and their x and z round to
		// the same 16-block cell. For example, "Bank" at x=100 and " bank" at x=103 both give 6
		// and share a key. The first marker in input order is the one kept.
		val deduped = ArrayList<PhoneData.WorldMarker>(markers.size)
		for (m in markers) {
			val key = m.name.trim().lowercase() + "@" + Math.round(m.x / 16.0) + "," + Math.round(m.z / 16.0)
			if (seenPos.add(key)) deduped.add(m)
		}
		// Squared distance is enough here because it is only compared, never shown.
		fun distSq(m: PhoneData.WorldMarker) = (m.x - px).let { it * it } + (m.z - pz).let { it * it }
		val nearest = HashMap<String, PhoneData.WorldMarker>()
		val rest = ArrayList<PhoneData.WorldMarker>(deduped.size)
		for (m in deduped) {
			// "atm" and "geldautomat" are separate keys, so one of each can survive.
			val c = m.cat.lowercase()
			if (c in NEAREST_ONLY) {
				val cur = nearest[c]
				// Only a strictly closer marker replaces the current one, so on a tie the earlier
				// marker stays.
				if (cur == null || distSq(m) < distSq(cur)) nearest[c] = m
			} else rest.add(m)
		}
		// The result lists the other markers in input order, followed by the nearest marker per
		// category in HashMap iteration order.
		rest.addAll(nearest.values)
		return rest
	}

	/** Leitet die Marker-Art aus Name und Kategorie ab; ohne Treffer bleibt die Kategorie. */
	fun resolveKind(name: String, cat: String): String {
		// Name and category are searched together, and the first matching branch wins, so branch
		// order decides overlaps. For example, "Autowerkstatt" matches "werkstatt" and becomes
		// mechanic before the garage branch's "auto" is tested. "geldautomat" becomes atm before
		// that test as well.
		val n = "$name $cat".lowercase()
		return when {
			n.contains("tierarzt") || n.contains("tierklinik") || n.contains("vet") || n.contains("tier") -> "vet"
			n.contains("krankenhaus") || n.contains("klinik") || n.contains("hospital")
					|| n.contains("notaufnahme") || n.contains("rettung") || n.contains("sanität")
					|| n.contains("medic") -> "hospital"
			n.contains("feuerwehr") || n.contains("fire") || n.contains("feuer") -> "fire"
			n.contains("polizei") || n.contains("police") || n.contains("revier")
					|| n.contains("wache") || n.contains("cop") -> "police"
			n.contains("werkstatt") || n.contains("mechaniker") || n.contains("mechanic")
					|| n.contains("tuning") || n.contains("tuner") || n.contains("kfz")
					|| n.contains("reifen") -> "mechanic"
			n.contains("tankstelle") || n.contains("tanken") || n.contains("benzin") || n.contains("sprit")
					|| n.contains("aral") || n.contains("shell") || n.contains("fuel") -> "fuel"
			n.contains("geldautomat") || n.contains("atm") -> "atm"
			n.contains("bank") || n.contains("sparkasse") -> "bank"
			n.contains("café") || n.contains("cafe") || n.contains("restaurant") || n.contains("imbiss")
					|| n.contains("burger") || n.contains("pizza") || n.contains("bar") || n.contains("kneipe")
					|| n.contains("gastro") || n.contains("küche") -> "food"
			n.contains("bahnhof") || n.contains("bus") || n.contains("haltestelle") || n.contains("s-bahn")
					|| n.contains("sbahn") || n.contains("u-bahn") || n.contains("zug")
					|| n.contains("gleis") -> "transit"
			n.contains("garage") || n.contains("auto") || n.contains("fahrzeug") || n.contains("parkhaus") -> "garage"
			// Tested before the shop branch because "supermarkt" also contains "markt".
			n.contains("supermarkt") -> "supermarkt"
			n.contains("shop") || n.contains("laden") || n.contains("kiosk") || n.contains("markt")
					|| n.contains("boutique") || n.contains("kleider") || n.contains("mode")
					|| n.contains("späti") || n.contains("store") -> "shop"
			n.contains("job") || n.contains("arbeit") || n.contains("jobcenter") || n.contains("amt") -> "job"
			else -> cat.lowercase()
		}
	}

	/** Farbpalette für die POI-Plättchen. */
	fun color(cat: String): Int = when (cat.lowercase()) {
		"bank", "sparkasse" -> 0xFF30D158.toInt()
		"atm", "geldautomat" -> 0xFF12B981.toInt()
		"supermarkt" -> 0xFFFF7A3C.toInt()
		"shop", "kiosk", "laden", "kleiderladen", "boutique" -> 0xFFFF3B6B.toInt()
		"bahn", "transit", "bus" -> 0xFF19C2E6.toInt()
		"garage" -> 0xFF5B7CFF.toInt()
		"tanken", "tankstelle", "fuel" -> 0xFF9B7BFF.toInt()
		"rettungsdienst", "krankenhaus", "hospital", "medic", "rettung" -> 0xFFFF4D4D.toInt()
		"police", "polizei" -> 0xFF2E86FF.toInt()
		"feuerwehr", "fire" -> 0xFFFF7A18.toInt()
		"mechaniker", "mechanic", "werkstatt", "tuning", "tuner" -> 0xFFB0B6C0.toInt()
		"tierarzt", "veterinär", "vet" -> 0xFF32C58A.toInt()
		"gastro", "restaurant", "food" -> 0xFFFF8A3C.toInt()
		"job", "jobcenter", "arbeit" -> 0xFFFFB300.toInt()
		else -> 0xFFFFD166.toInt()
	}

	/** Farbiges Plättchen mit weißem Rand und kleinem hellen Piktogramm in der Mitte. */
	fun drawMarker(g: class_332, cx: Int, cy: Int, name: String, cat: String, r: Int) {
		// The same kind picks both the fill colour and the pictogram.
		val kind = resolveKind(name, cat)
		val w = 0xFFFFFFFF.toInt()
		// Draw order matters: a translucent black shadow one pixel lower, then a white disc one
		// pixel larger, then the coloured disc. This leaves a one-pixel white ring with the shadow
		// showing only along the bottom edge.
		disc(g, cx, cy + 1, r + 1, 0x66000000)
		disc(g, cx, cy, r + 1, w)
		disc(g, cx, cy, r, color(kind))
		drawCatIcon(g, cx, cy, kind, w, r)
	}

	/** Spieler-Pfeil in Blickrichtung (Minecraft-yaw), aus echten Polygon-Dreiecken. */
	fun drawSelfArrow(g: class_332, cx: Int, cy: Int, yawDeg: Double, size: Int) {
		val yaw = Math.toRadians(yawDeg)
		// Yaw 0 gives forward (0, 1), so the arrow points down the screen toward +z. Right is (-1,
		// 0).
		val fx = -sin(yaw); val fz = cos(yaw) // Vorwärts (Minecraft: -sin/+cos)
		val rx = -fz; val rz = fx // rechts = senkrecht dazu
		val s = size.toDouble()
		// With size 6, yaw 0 and the centre at (0, 0), the tip is at (0, 6) and the wings are at
		// (-4.5, -4.2) and (4.5, -4.2). The notch is at (0, -1.5), so two triangles on each side
		// form a chevron.
		val tipx = cx + fx * s; val tipy = cy + fz * s
		val lx = cx - fx * s * 0.7 + rx * s * 0.75; val ly = cy - fz * s * 0.7 + rz * s * 0.75
		val rxp = cx - fx * s * 0.7 - rx * s * 0.75; val ryp = cy - fz * s * 0.7 - rz * s * 0.75
		val bx = cx - fx * s * 0.25; val by = cy - fz * s * 0.25
		val white = 0xFFFFFFFF.toInt(); val line = 0xFF2E86FF.toInt()
		// The white pair is drawn first with the tip pushed 1.2 pixels further forward. The blue
		// pair on top then leaves a white fringe along the front edges.
		val ox = fx * 1.2; val oy = fz * 1.2
		fillTri(g, tipx + ox, tipy + oy, lx, ly, bx, by, white); fillTri(g, tipx + ox, tipy + oy, rxp, ryp, bx, by, white)
		fillTri(g, tipx, tipy, lx, ly, bx, by, line); fillTri(g, tipx, tipy, rxp, ryp, bx, by, line)
	}

	/** Kleine Hell-Glyphen (jedes Piktogramm ist ein Mix aus einfachen Rechtecken + Disks). */
	private fun drawCatIcon(g: class_332, cx: Int, cy: Int, cat: String, w: Int, r: Int) {
		// All pictogram offsets are relative to the radius, so the glyphs scale with the marker.
		val u = r
		when (cat.lowercase()) {
			"bank", "sparkasse" -> {
				fillRect(g, cx, cy, w, -u + 1, -u + 2, u - 1, -u + 3); fillRect(g, cx, cy, w, -u + 2, u - 3, u - 2, u - 2)
				// Pillars sit every three pixels. With u=5, kx takes -3 and 0, giving two pillars.
				var kx = -u + 2; while (kx < u - 2) { g.method_25294(cx + kx, cy - u + 3, cx + kx + 1, cy + u - 3, w); kx += 3 }
			}
			"atm", "geldautomat" -> { fillRect(g, cx, cy, w, -u + 1, -u + 3, u - 1, -u + 4); fillRect(g, cx, cy, w, -u + 1, u - 4, u - 1, u - 3); fillRect(g, cx, cy, w, -u + 1, -u + 3, -u + 2, u - 3); fillRect(g, cx, cy, w, u - 2, -u + 3, u - 1, u - 3); disc(g, cx, cy, maxOf(1, r / 3), w) }
			"supermarkt" -> { fillRect(g, cx, cy, w, -u + 2, -u + 2, u - 2, -u + 3); fillRect(g, cx, cy, w, -u + 2, -u + 2, -u + 3, u - 3); fillRect(g, cx, cy, w, u - 3, -u + 3, u - 2, u - 3); fillRect(g, cx, cy, w, -u + 2, u - 4, u - 3, u - 3); disc(g, cx - u + 4, cy + u - 3, 1, w); disc(g, cx + u - 4, cy + u - 3, 1, w) }
			"laden", "kiosk", "shop", "kleiderladen", "boutique" -> { fillRect(g, cx, cy, w, -u + 2, -1, u - 2, u - 1); fillRect(g, cx, cy, w, -u + 3, -u + 2, u - 3, -u + 3); fillRect(g, cx, cy, w, -2, -u + 1, -1, -1); fillRect(g, cx, cy, w, 1, -u + 1, 2, -1) }
			"garage" -> { fillRect(g, cx, cy, w, -u + 1, -1, u - 1, 2); fillRect(g, cx, cy, w, -u + 3, -u + 2, u - 3, -1); disc(g, cx - u + 4, cy + 2, 1, w); disc(g, cx + u - 4, cy + 2, 1, w) }
			"tanken", "tankstelle", "fuel" -> { fillRect(g, cx, cy, w, -u + 2, -u + 1, 1, u - 1); fillRect(g, cx, cy, w, 1, -1, u - 1, 1) }
			"feuerwehr", "fire" -> { fillRect(g, cx, cy, w, -1, -u + 1, 1, u - 1); fillRect(g, cx, cy, w, -3, -1, 4, u - 1); fillRect(g, cx, cy, w, -2, u - 3, 3, u - 1) }
			"rettungsdienst", "krankenhaus", "hospital", "medic", "rettung" -> { fillRect(g, cx, cy, w, -1, -u + 1, 2, u - 1); fillRect(g, cx, cy, w, -u + 1, -1, u - 1, 2) }
			"police", "polizei" -> star(g, cx, cy, u, w)
			"mechaniker", "tuning", "mechanic", "tuner", "werkstatt" -> { var d = -u + 1; while (d < u - 1) { g.method_25294(cx + d, cy + d, cx + d + 2, cy + d + 2, w); d += 1 }; fillRect(g, cx, cy, w, -u + 1, -u + 1, -u + 4, -u + 4); fillRect(g, cx, cy, w, u - 4, u - 4, u - 1, u - 1) }
			"tierarzt", "veterinär", "vet" -> paw(g, cx, cy, w)
			"gastro", "restaurant", "food" -> { fillRect(g, cx, cy, w, -u + 2, -u + 1, -u + 3, u - 1); fillRect(g, cx, cy, w, u - 3, -u + 1, u - 2, u - 1); fillRect(g, cx, cy, w, -1, -u + 1, 1, 1) }
			"job", "jobcenter", "arbeit" -> { fillRect(g, cx, cy, w, -u + 2, -1, u - 2, u - 1); fillRect(g, cx, cy, w, -2, -u + 2, 3, -1) }
			"bus", "transit", "bahn" -> { fillRect(g, cx, cy, w, -u + 2, -u + 2, u - 2, 2); fillRect(g, cx, cy, w, -u + 2, -u + 2, -u + 3, u - 2); fillRect(g, cx, cy, w, u - 3, -u + 2, u - 2, u - 2); disc(g, cx - u + 3, cy + u - 3, 1, w); disc(g, cx + u - 3, cy + u - 3, 1, w) }
			else -> disc(g, cx, cy, maxOf(1, r / 2), w)
		}
	}

	/**
	 * Here w is the colour, and all four corner values are offsets from cx and cy.
	 */
	private fun fillRect(g: class_332, cx: Int, cy: Int, w: Int, dx: Int, dy: Int, x1: Int, y1: Int) =
		g.method_25294(cx + dx, cy + dy, cx + x1, cy + y1, w)

	/**
	 * Draws one method_25294 call per row. A negative r gives an empty range and draws nothing,
	 * and r=0 draws a single pixel.
	 */
	private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
		for (dy in -r..r) {
			// The half-width comes from the circle equation, truncated. With r=2, rows dy=0, ±1
			// and ±2 get dx 2, 1 and 0, so they span 5, 3 and 1 pixels.
			val dx = Math.sqrt((r.toDouble() * r - dy * dy).coerceAtLeast(0.0)).toInt()
			g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c)
		}
	}

	/** Hellfarbige Pfotenspur: ein Ballen + drei Zehen. */
	private fun paw(g: class_332, cx: Int, cy: Int, c: Int) {
		// The paw uses fixed pixel offsets and does not scale with the marker radius.
		disc(g, cx, cy + 2, 3, c)
		disc(g, cx - 3, cy - 1, 1, c); disc(g, cx, cy - 3, 1, c); disc(g, cx + 3, cy - 1, 1, c)
	}

	/** Fünfzackiger Stern (Polizei) aus 10 Dreiecken vom Mittelpunkt. */
	private fun star(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
		// Inner points sit at 42 percent of the outer radius, which sets how sharp the points
		// look.
		val outer = r.toDouble(); val inner = r * 0.42
		val pts = ArrayList<DoubleArray>()
		for (i in 0 until 10) {
			// Starts straight up (screen y grows downward) and steps 36 degrees. Even indices are
			// tips and odd indices are inner corners.
			val ang = -PI / 2 + i * PI / 5
			val rad = if (i % 2 == 0) outer else inner
			pts.add(doubleArrayOf(cx + cos(ang) * rad, cy + sin(ang) * rad))
		}
		for (i in 0 until 10) {
			// The modulo wraps the last point back to the first to close the outline. Each pair
			// forms a triangle fanned from the centre.
			val p1 = pts[i]; val p2 = pts[(i + 1) % 10]
			fillTri(g, cx.toDouble(), cy.toDouble(), p1[0], p1[1], p2[0], p2[1], c)
		}
	}

	/** Gefülltes Dreieck (Vorzeichentest über Pixel-Mittelpunkte) — liefert Pfeile ohne Bitmap-Dreieck. */
	private fun fillTri(g: class_332, ax: Double, ay: Double, bx: Double, by: Double, cx: Double, cy: Double, c: Int) {
		// The bounding box is widened with floor and ceil so that pixels touched by fractional
		// vertices are tested.
		val minY = floor(minOf(ay, by, cy)).toInt(); val maxY = ceil(maxOf(ay, by, cy)).toInt()
		val minX = floor(minOf(ax, bx, cx)).toInt(); val maxX = ceil(maxOf(ax, bx, cx)).toInt()
		// Returns a cross product whose sign says which side of the edge the point lies on.
		fun side(px: Double, py: Double, x0: Double, y0: Double, x1: Double, y1: Double) = (px - x1) * (y0 - y1) - (x0 - x1) * (py - y1)
		for (py in minY..maxY) {
			var run = Int.MIN_VALUE
			for (px in minX..maxX) {
				val s1 = side(px + 0.5, py + 0.5, ax, ay, bx, by); val s2 = side(px + 0.5, py + 0.5, bx, by, cx, cy)
				val s3 = side(px + 0.5, py + 0.5, cx, cy, ax, ay)
				// A pixel centre is inside unless the signs are mixed. Zero counts as either side,
				// so edge pixels are filled. This also works for both winding orders, which the
				// arrow's mirrored triangles need.
				val inside = !((s1 < 0 || s2 < 0 || s3 < 0) && (s1 > 0 || s2 > 0 || s3 > 0))
				// Consecutive inside pixels are merged into one run per row. The run is flushed at
				// the first outside pixel, which serves as the exclusive end.
				if (inside && run == Int.MIN_VALUE) run = px
				if (!inside && run != Int.MIN_VALUE) { g.method_25294(run, py, px, py + 1, c); run = Int.MIN_VALUE }
			}
			// A run still open at the row's end is flushed up to maxX + 1 so that the last pixel
			// is included.
			if (run != Int.MIN_VALUE) g.method_25294(run, py, maxX + 1, py + 1, c)
		}
	}
}
