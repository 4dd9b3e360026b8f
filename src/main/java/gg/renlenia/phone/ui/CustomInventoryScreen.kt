package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11719
import net.minecraft.class_11909
import net.minecraft.class_1661
import net.minecraft.class_1723
import net.minecraft.class_1735
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_465
import net.minecraft.class_490
import net.minecraft.class_9334
import org.slf4j.LoggerFactory
import kotlin.math.roundToInt

/**
 * Eigenes Inventar auf Basis des Vanilla-Inventarmenüs: eigenes Slot-Gitter mit Kacheln,
 * Spielfigur-Box, Statusleisten (Leben/Hunger/Durst/Rucksack) und kg-Angaben je Slot.
 * Die Slots bleiben die des Menüs und werden nur verschoben; bei einem Render-Fehler
 * werden die Positionen zurückgesetzt und das Vanilla-Inventar geöffnet.
 */
class CustomInventoryScreen(
    menu: class_1723,
    inv: class_1661,
) : class_465<class_1723>(menu, inv, class_2561.method_43470("Inventar")) {

    // ---- eigener Stil ----

    private val cInk = 0xFFF2F5FA.toInt()
    private val cMuted = 0xFF97A3B6.toInt()
    private val cBlue = 0xFF066FFE.toInt()
    private val cSky = 0xFF4D94FF.toInt()
    private val cSun = 0xFFECFE06.toInt()
    private val cTileBorder = 0x40C2D0E4
    private val cTileFill = 0xC20C1320.toInt()

    /** Bestätigungsmodus für den Erweitern-Button (zweistufiger Klick). */
    private var plusArmed = false
    /** Erweitern-Button-Rechteck (minX,minY,maxX,maxY), gesetzt beim Rendern, für Klick-Hit. */
    private var plusBtn: IntArray? = null

    // ---- Slot-Geometrie (in [method_25426] bei jeder (Re)Init gesetzt) ----

    /** Zellgröße (Pixel) des eigenen Gitters. */
    private var cell = 45
    /** Rendergröße des Items (cell - 11, mindestens 16). */
    private var itemSize = 35
    /** Item-Skalierung (itemSize / 16). */
    private var itemScale = itemSize / 16f
    /** Überstand der vergrößerten Hover-Fläche gegenüber dem 16px-Slot: (itemSize-16)/2. */
    private var hoverPad = (itemSize - 16) / 2
    /** Rand der Kachel um das Item. */
    private val tilePad = 3
    /** Abstand zwischen Gitter und Figur-Box (für die Zellberechnung). */
    private val slotGap = 8
    /** Breite der Figur-Box (für die Zellberechnung). */
    private var charBoxW = 0
    /** Ursprüngliche Slot-Position (`x/y`) je Slot-Index, für die Wiederherstellung. */
    private val origPos = HashMap<Int, IntArray>()
    /** Grenzen der Figur-Box für [class_490.method_2486]. */
    private var chL = 0; private var chT = 0; private var chR = 0; private var chB = 0
    /** x der Rüstungsspalte (Kopf-Slot). */
    private var armorColX = 0

    // ---- Größen → eigenes Gitter + Figur-Box ----

    override fun method_25426() {
        // Fenstergröße relativ zum Bildschirm, mit Unter- und Obergrenzen.
        field_2792 = (field_22789 * 0.84f).toInt().coerceIn(520, 940)
        field_2779 = (field_22790 * 0.74f).toInt().coerceIn(320, 560)
        // Zelle so wählen, dass das Gitter neben der Figur-Box Platz hat.
        charBoxW = (field_2792 * 0.19f).toInt().coerceIn(96, 205)
        val innerW = field_2792 - 52
        // Ten cells across: nine grid columns plus the head column. Example: width 700 gives
        // charBoxW 133, innerW 648, cell (648-133-16)/10 = 49, so itemSize 38, itemScale 2.375 and
        // hoverPad 11.
        cell = ((innerW - charBoxW - 2 * slotGap) / 10).coerceIn(34, 70)
        itemSize = (cell - 11).coerceAtLeast(16)
        itemScale = itemSize / 16f
        hoverPad = (itemSize - 16) / 2
        // The super call must come before layoutSlots, because the layout reads the window origin
        // that it sets.
        super.method_25426()   // setzt u. a. leftPos/topPos
        layoutSlots()
    }

    /** Verschiebt die Menü-Slots in das eigene Gitter. */
    private fun layoutSlots() {
        // Ursprüngliche Positionen einmal merken, für [restorePositions].
        if (origPos.isEmpty()) {
            // Runs only on the first layout; later re-inits after a resize must not overwrite the
            // vanilla positions with already moved ones, or restorePositions could no longer undo
            // the move.
            for (s in field_2797.field_7761) origPos[s.field_7874] = intArrayOf(s.field_7873, s.field_7872)
        }
        val innerL = field_2776 + 26
        val innerR = field_2776 + field_2792 - 26

        val gap = slotGap
        val halfTile = itemSize / 2 + tilePad
        // Gitter rechtsbündig im Innenbereich.
        val gridL = innerR - 8 * cell - 8 - halfTile

        val headX = gridL - cell    // x der Kopf-Zelle links neben dem Gitter

        armorColX = headX

        // Slot auf absolute Bildschirmposition setzen (Slot-Koordinaten sind relativ zu leftPos/topPos).
        fun put(index: Int, ax: Int, ay: Int) {
            field_2797.field_7761.getOrNull(index)?.let {
                // Slot coordinates are stored relative to field_2776/field_2800, so the absolute
                // target is converted back; a missing index is skipped silently.
                it.field_7873 = ax - field_2776
                it.field_7872 = ay - field_2800
            }
        }

        // Hauptinventar (3 Zeilen) vertikal zentriert zwischen Kopfbereich und Hotbar.
        val hbY = field_2800 + field_2779 - 40   // Hotbar-Zeile am unteren Rand
        val gridYTop = field_2800 + 64
        val availBot = hbY - cell           // unterste Inventarzeile direkt über der Hotbar
        // Centres the three inventory rows between the header and the hotbar; the lower bound
        // keeps the rows below the header on a short window.
        val gy = (gridYTop + ((availBot - gridYTop) - 3 * cell) / 2).coerceAtLeast(gridYTop)
        for (i in 0 until 27) {
            val c = i % 9
            val r = i / 9
            put(9 + i, gridL + c * cell, gy + r * cell)
        }
        for (i in 0 until 9) put(36 + i, gridL + i * cell, hbY)

        // Crafting, Brust/Beine/Füße und Offhand aus dem sichtbaren Bereich parken.
        for (idx in intArrayOf(0, 1, 2, 3, 4, 6, 7, 8, 45)) put(idx, field_2776 - 9999, field_2800 - 9999)

        // Figur-Box links vom Kopf-Slot, auf Höhe der ersten drei Gitterzeilen.
        chT = gy + 8 - halfTile - 6
        chB = gy + 2 * cell + 8 + halfTile + 6
        chL = innerL; chR = headX - halfTile - 6

        // The slot origin is its top-left corner, so -8 places the 16px slot centre on the box's
        // vertical middle.
        put(5, headX, (chT + chB) / 2 - 8)   // Kopf-Slot vertikal mittig neben der Figur
    }

    // ---- Rendern ----

    override fun method_25420(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Flache Abdunklung mit Verläufen oben und unten statt des Vanilla-Hintergrunds.
        g.method_25294(0, 0, field_22789, field_22790, 0x66000000)
        val vh = field_22790 / 5
        g.method_25296(0, 0, field_22789, vh, 0x33000000, 0)
        g.method_25296(0, field_22790 - vh, field_22789, field_22790, 0, 0x40000000)
        method_2389(g, partialTick, mouseX, mouseY)
    }

    override fun method_2389(g: class_332, partialTick: Float, mouseX: Int, mouseY: Int) {
        val x0 = field_2776; val y0 = field_2800; val w = field_2792
        val innerL = x0 + 26; val innerR = x0 + w - 26

        val title = "server.example"
        text(g, innerL, y0 + 14, title, cInk, 2f, 0)
        // dekorativer Unterstrich unter dem Titel
        val titleComp = class_2561.method_43470(title)
            .method_27696(class_2583.field_24360.method_27704(class_11719.class_11721(UI_FONT)))
        val tw = (field_22793.method_27525(titleComp) * 2f).toInt()
        g.method_25294(innerL, y0 + 38, innerL + tw, y0 + 40, cSun)

        // ---- Stat-Block: Leben/Hunger/Durst (+Rucksack) rechts oben ----
        val p = class_310.method_1551().field_1724
        if (p != null) {
            // The max health is held at 1 or more so a zero value cannot cause a division by zero.
            val hp = (p.method_6032() / p.method_6063().coerceAtLeast(1f)).coerceIn(0f, 1f)
            // Server-provided hunger takes priority over the client food level. Both use the 0..20
            // scale.
            val hu = ((PhoneData.hunger ?: p.method_7344().method_7586()).coerceIn(0, 20)) / 20f
            // An unknown thirst value is shown as full.
            val th = ((PhoneData.thirst ?: 20).coerceIn(0, 20)) / 20f
            val barW = (w * 0.15f).toInt().coerceIn(78, 150)
            val barR = innerR - 40
            val barL = barR - barW
            val rows = listOf(Triple("LEBEN", hp, cBlue), Triple("HUNGER", hu, cSun), Triple("DURST", th, cSky))
            rows.forEachIndexed { i, (lab, frac, col) ->
                val ry = y0 + 16 + i * 13
                text(g, barL - 8, ry - 1, lab, cMuted, scale = 0.8f, align = 2)
                statBar(g, barL, ry, barR, ry + 7, frac, col)
                text(g, innerR, ry - 1, "${(frac * 100f).roundToInt()}%", cInk, scale = 0.9f, align = 2)
            }
            // --- Rucksack-Reihe (nur wenn Kapazität und Gewicht bekannt) ---
            val cap = PhoneData.carryCap
            val kg = PhoneData.carryKg
            // A null or non-positive capacity hides the whole row and the upgrade button, and
            // clearing plusBtn also switches off the click hit.
            if (cap != null && cap > 0.0 && kg != null) {
                val ry = y0 + 16 + rows.size * 13
                // The bar fill is capped at full; being over capacity is shown only by the red
                // colour.
                val frac = (kg / cap).coerceIn(0.0, 1.0).toFloat()
                val over = kg > cap
                val col = if (over) 0xFFFF5A5A.toInt() else if (frac >= 0.75f) cSun else 0xFF5AD17A.toInt()
                text(g, barL - 8, ry - 1, "RUCKSACK", cMuted, scale = 0.8f, align = 2)
                statBar(g, barL, ry, barR, ry + 7, frac, col)
                text(g, innerR, ry - 1, "${kg.roundToInt()}/${cap.roundToInt()} kg", if (over) 0xFFFF5A5A.toInt() else cInk, scale = 0.9f, align = 2)
                // Erweitern-Button: erster Klick schärft, zweiter sendet carry.upgrade.
                val bx0 = barL; val bx1 = innerR
                val by0 = ry + 10; val by1 = by0 + 9
                val hot = mouseX in bx0..bx1 && mouseY in by0..by1
                val bg = if (plusArmed) cSun else if (hot) cBlue else 0x66066FFE
                roundRect(g, bx0, by0, bx1, by1, bg, radius = 5)
                text(g, (bx0 + bx1) / 2, by0 + 1,
                    if (plusArmed) "BESTÄTIGEN: +5 kg" else "＋ ERWEITERN",
                    if (plusArmed) 0xFF10131A.toInt() else cInk, scale = 0.8f, align = 1)
                // The rectangle is stored during rendering so the click handler can test against
                // the same bounds it drew.
                plusBtn = intArrayOf(bx0, by0, bx1, by1)
            } else plusBtn = null
        }

        // ---- Charakter-Box mit Spielfigur ----
        if (p != null) {
            roundRect(g, chL - 8, chT - 8, chR + 8, chB + 8, cTileBorder, radius = 9)
            roundRect(g, chL - 7, chT - 7, chR + 7, chB + 7, 0x3E0C1220, radius = 8)
            g.method_25296(chL - 6, chT - 6, chR + 6, chT + 18, 0x14FFFFFF, 0)   // feiner Glanzverlauf oben
            // Spielfigur, Größe an die Box angepasst (16..260); Fehler beim Zeichnen werden ignoriert.
            runCatching {
                // The figure size is capped both by height and by width, so it fits inside the
                // box.
                val fitScale = minOf((chB - chT) * 0.42f, (chR - chL) * 0.90f).toInt().coerceIn(16, 260)
                class_490.method_2486(
                    g, chL, chT, chR, chB, fitScale, 0.06f, mouseX.toFloat(), mouseY.toFloat(), p
                )
            }
        }

        // Kachel hinter jedem sichtbaren Slot.
        val half = itemSize / 2 + tilePad          // halbe Kachelweite um die Slot-Mitte (cx, cy)
        for (s in field_2797.field_7761) {
            // Skips the slots parked by layoutSlots, which sit near -9999 relative to the window
            // origin.
            if (s.field_7873 < -1000) continue     // weggeparkte Slots nicht zeigen
            // The +8 turns the slot's top-left corner into its centre; tiles, labels and the
            // enlarged hit area are all laid out around this centre.
            val cx = field_2776 + s.field_7873 + 8
            val cy = field_2800 + s.field_7872 + 8
            val hot = mouseX in (cx - half)..(cx + half) && mouseY in (cy - half)..(cy + half)
            slotTile(g, cx - half, cy - half, cx + half, cy + half, hovered = hot)
            if (!s.method_7681()) armorHint(g, s.field_7874, cx, cy)   // leerer Rüstungs-Slot → Form-Hinweis
        }

        // Trennlinie zwischen Gitter und Hotbar
        val s0 = field_2797.field_7761.getOrNull(9)    // inv-index 9 (oben links)
        val hb0 = field_2797.field_7761.getOrNull(36)
        if (s0 != null && hb0 != null) {
            // The bottom edge of the third row is two cells below row one's centre, plus the half
            // tile.
            val gridBottom = field_2800 + s0.field_7872 + 8 + 2 * cell + half   // Unterkante der dritten Gitterzeile
            val hotTop = field_2800 + hb0.field_7872 + 8 - half                  // obere Kante der Hotbar
            val dY = (gridBottom + hotTop) / 2
            val xL = field_2776 + hb0.field_7873 + 8 - half                      // links bündig mit der Hotbar
            val xR = field_2776 + (field_2797.field_7761.getOrNull(44)?.field_7873 ?: hb0.field_7873) + 8 + half
            g.method_25294(xL, dY, xR, dY + 1, 0x88ECFE06.toInt())
            // Tastennummern 1-9 auf der Hotbar, mit dem Item skaliert
            for (i in 0 until 9) {
                val s = field_2797.field_7761.getOrNull(36 + i) ?: continue
                val sx = field_2776 + s.field_7873 + 8
                val sy = field_2800 + s.field_7872 + 8
                text(g, sx - half + 3, sy - half + 2, "${i + 1}", cSun, scale = (itemScale * 0.55f).coerceIn(0.8f, 1.3f), align = 0)
            }
        }
    }

    override fun method_2385(g: class_332, slot: class_1735) {
        // Item um die Slot-Mitte auf itemSize skalieren.
        // Kacheln und Rüstungshinweise zeichnet method_2389 (hinter den Items).
        val cx = slot.field_7873 + 8f
        val cy = slot.field_7872 + 8f
        g.method_51448().pushMatrix()
        // Scales about the slot centre by translate, scale, translate back, so the enlarged item
        // stays centred on its tile rather than growing from the corner.
        g.method_51448().translate(cx, cy)
        g.method_51448().scale(itemScale, itemScale)
        g.method_51448().translate(-cx, -cy)
        super.method_2385(g, slot)
        g.method_51448().popMatrix()
    }

    /**
     * Hover-/Klickfläche an die vergrößerte Item-Kachel anpassen statt an die 16px des Vanilla-Slots.
     */
    override fun method_2378(px: Int, py: Int, w: Int, h: Int, mouseX: Double, mouseY: Double): Boolean {
        // Standard-Slots (w=h=16): itemSize-große Fläche um dieselbe Slot-Mitte.
        if (w == 16 && h == 16) return super.method_2378(px - hoverPad, py - hoverPad, itemSize, itemSize, mouseX, mouseY)
        // andere Flächen unverändert
        return super.method_2378(px, py, w, h, mouseX, mouseY)
    }

    override fun method_2388(g: class_332, mouseX: Int, mouseY: Int) {
        // Keine Vanilla-Labels.
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Any render failure drops back to the vanilla screen instead of leaving a broken
        // inventory open; the positions are restored first so the vanilla layout finds its slots
        // where it expects them.
        try {
            super.method_25394(g, mouseX, mouseY, partialTick)
            drawSlotWeights(g)
            field_2787?.let {
                // The carried stack is drawn again after the weight labels so the labels never
                // cover it.
                if (it.method_7681()) method_2380(g, mouseX, mouseY)
            }
        } catch (e: Throwable) {
            // Bei Fehler Positionen zurücksetzen und auf das Vanilla-Inventar zurückfallen.
            LOG.error("Eigenes Inventar-UI fehlgeschlagen — Fallback auf Vanilla-Inventar", e)
            fallbackToVanilla = true
            restorePositions()
            val p = class_310.method_1551().field_1724
            // With no player, null closes the screen.
            class_310.method_1551().method_1507(if (p != null) class_490(p) else null)
        }
    }

    private fun stackWeight(stack: class_1799): Double? {
        if (stack.method_7960()) return null
        val cd = stack.method_58694(class_9334.field_49628) ?: return null
        val each = runCatching {
            cd.method_57461().method_68568("PublicBukkitValues")
                .method_68563("mrp:carry_weight_kg", 0.0)
        }.getOrDefault(0.0)
        // Returns the weight of the whole stack: per-item weight times the count. Zero or negative
        // per-item weights give no label.
        return if (each <= 0.0) null else each * stack.method_7947()
    }

    private fun kgLabel(kg: Double): String {
        // Rounds to one decimal place and drops the ".0" from whole values. Example: 2.96 becomes
        // "3", 2.04 becomes "2".
        val r = Math.round(kg * 10.0) / 10.0
        return if (r == Math.floor(r)) "${r.toLong()}" else "$r"
    }

    /** Kleines kg-Schild oben links auf jeder Kachel, deren Stack ein Gewicht hat. */
    private fun drawSlotWeights(g: class_332) {
        val half = itemSize / 2 + tilePad
        for (s in field_2797.field_7761) {
            if (s.field_7873 < -1000 || !s.method_7681()) continue
            val kg = stackWeight(s.method_7677()) ?: continue
            val sx = field_2776 + s.field_7873 + 8
            val sy = field_2800 + s.field_7872 + 8
            text(g, sx - half + 2, sy - half + 1, "${kgLabel(kg)} kg", 0xFFD7E1F0.toInt(), scale = 0.62f, align = 0)
        }
    }

    /** Umriss-Hinweis für leere Rüstungs-Slots (5 Kopf, 6 Brust, 7 Beine, 8 Füße). */
    private fun armorHint(g: class_332, idx: Int, cx: Int, cy: Int) {
        if (idx !in 5 until 9) return
        val col = 0x66C6D2E4
        // The outline's half-size grows with the item, but it is never smaller than 4px.
        val q = (itemSize * 0.3f).toInt().coerceAtLeast(4)
        fun edge(a: Int, b: Int, c: Int, d: Int) {
            g.method_25294(a, b, c, b + 1, col); g.method_25294(a, d - 1, c, d, col)
            g.method_25294(a, b, a + 1, d, col); g.method_25294(c - 1, b, c, d, col)
        }
        when (idx) {
            5 -> {
                edge(cx - q, cy - q, cx + q, cy + q)
                g.method_25294(cx - q + 2, cy + 1, cx + q - 2, cy + 3, col)
            }
            6 -> {
                edge(cx - q, cy - q + 2, cx + q, cy + q)
                g.method_25294(cx - q - 2, cy - q + 2, cx - q, cy - q + 7, col)
                g.method_25294(cx + q, cy - q + 2, cx + q + 2, cy - q + 7, col)
            }
            7 -> {
                edge(cx - q, cy - q, cx - 1, cy + q)
                edge(cx + 1, cy - q, cx + q, cy + q)
            }
            8 -> {
                edge(cx - q, cy - q, cx - 1, cy + q)
                g.method_25294(cx - q, cy + q - 3, cx + 2, cy + q, col)
                edge(cx + 1, cy - q, cx + q, cy + q)
                g.method_25294(cx + 1, cy + q - 3, cx + q + 2, cy + q, col)
            }
        }
    }

    /** Gefülltes Rechteck mit abgerundeten Ecken, zeilenweise gezeichnet. */
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, radius: Int) {
        // The radius is limited to half the smaller side, so the rounded corners can never
        // overlap.
        val r = radius.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        if (r <= 0) {
            g.method_25294(x0, y0, x1, y1, color)
            return
        }
        g.method_25294(x0, y0 + r, x1, y1 - r, color)
        for (i in 0 until r) {
            // The inset of each corner row is taken from the circle at the row's vertical centre
            // (i + 0.5); clamping to 0 guards against a negative root.
            val dx = Math.round(r - Math.sqrt((r.toDouble() * r - (r - i - 0.5) * (r - i - 0.5)).coerceAtLeast(0.0))).toInt()
            g.method_25294(x0 + dx, y0 + i, x1 - dx, y0 + i + 1, color)
            g.method_25294(x0 + dx, y1 - i - 1, x1 - dx, y1 - i, color)
        }
    }

    private fun slotTile(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, hovered: Boolean) {
        val r = 5
        roundRect(g, x0 + 1, y0 + 2, x1 + 1, y1 + 2, 0x30000000, radius = r)   // Schatten
        roundRect(g, x0, y0, x1, y1, if (hovered) cBlue else cTileBorder, radius = r)
        roundRect(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, if (hovered) 0xC2123152.toInt() else cTileFill, radius = r - 1)
        g.method_25296(x0 + 3, y0 + 2, x1 - 3, y0 + (y1 - y0) / 3, 0x14FFFFFF, 0)
        if (hovered) {
            roundRect(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0x26066FFE, radius = r - 2)
        }
    }

    private fun statBar(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, frac: Float, color: Int) {
        // A 7px bar gives a radius of 3.
        val r = ((y1 - y0) / 2).coerceAtLeast(1)
        roundRect(g, x0, y0, x1, y1, 0x22FFFFFF, radius = r)
        // Nothing is drawn when the fill is zero; this avoids a zero-width rounded rect.
        val w = ((x1 - x0) * frac.coerceIn(0f, 1f)).toInt()
        if (w > 0) {
            roundRect(g, x0, y0, x0 + w, y1, color, radius = r)
        }
    }

    /** Text in der UI-Schrift, skaliert; align 0 = links, 1 = zentriert, 2 = rechts. */
    private fun text(g: class_332, x: Int, y: Int, t: String, color: Int, scale: Float, align: Int) {
        val c = class_2561.method_43470(t)
            .method_27696(class_2583.field_24360.method_27704(class_11719.class_11721(UI_FONT)))
        g.method_51448().pushMatrix()
        g.method_51448().scale(scale, scale)
        val w = field_22793.method_27525(c)
        // Positions are divided by the scale because the text is drawn inside a scaled matrix.
        val dx = when (align) {
            1 -> x / scale - w / 2f
            2 -> x / scale - w
            else -> x / scale
        }
        g.method_51439(field_22793, c, dx.toInt(), (y / scale).toInt(), color, true)
        g.method_51448().popMatrix()
    }

    // ---- Klick-Interaktion ----

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == 0) {
            val b = plusBtn
            if (b != null) {
                val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
                if (mx in b[0]..b[2] && my in b[1]..b[3]) {
                    // Two steps: the first click only arms the button, and the upgrade is sent
                    // only by a second click while it is armed.
                    if (plusArmed) { plusArmed = false; PhoneNet.send("""{"t":"carry.upgrade"}"""); Sfx.tap() }
                    else { plusArmed = true; Sfx.tap() }
                    return true
                }
            }
            // Any other left click disarms, so an armed state cannot linger until a later stray
            // click.
            if (plusArmed) plusArmed = false   // Klick außerhalb entschärft die Bestätigung
        }
        return super.method_25402(event, doubleClick)
    }

    // ---- Wiederherstellung ----

    /** Ursprüngliche Slot-Positionen wiederherstellen. */
    private fun restorePositions() {
        for (s in field_2797.field_7761) origPos[s.field_7874]?.let { s.field_7873 = it[0]; s.field_7872 = it[1] }
    }

    /**
     * Restoring on close leaves the shared menu slots at their vanilla positions for any other
     * screen that shows them.
     */
    override fun method_25432() {
        plusArmed = false
        restorePositions()
        super.method_25432()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger("mrp_phone_inv")
        /**
         * The flag is volatile, so it can be read from outside the render thread.
         */
        @Volatile var fallbackToVanilla = false
        // Schrift für alle UI-Texte
        private val UI_FONT = class_2960.method_60655("mrp_phone", "ui")
    }
}
