/*
 * Draws a vehicle production screen from PhoneData each frame: a rotating preview of the selected
 * vehicle, a panel with its materials, fee and build button, and a strip of tiles for the offered
 * vehicles. Each render rebuilds the clickable areas (tiles and buildRect), and the click handler
 * tests only against those, so clicks act on what was last drawn. A tile click changes sel. A
 * click on the build button sends a "vehprod.build" message through PhoneNet. ESC closes the
 * screen.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import gg.renlenia.phone.render.ObjMesh
import gg.renlenia.phone.render.VehiclePipState

import java.util.Locale

import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_8030

import org.lwjgl.glfw.GLFW

// Vehicle production screen: a rotating 3D preview of the selected vehicle, its
// materials and fee, and BAUEN. Below: the offered vehicles as selectable tiles.
class VehProdScreen : class_437(class_2561.method_43470("Fahrzeugproduktion")) {
    /**
     * Index into PhoneData.vpVehicles. The render resets it to 0 when the list no longer has that
     * index, and the click handler reads it with getOrNull.
     */
    private var sel = 0
    private var lastAt = 0L
    private val tiles = mutableListOf<IntArray>() // x,y,w,h,index
    /**
     * Set only while the selected vehicle is affordable, so a click on the disabled button finds
     * null and falls through.
     */
    private var buildRect: IntArray? = null

    private fun font(): class_327 = class_310.method_1551().field_1772

    override fun method_25394(g: class_332, mx: Int, my: Int, pt: Float) {
        if (PhoneData.vpAt != lastAt) {
            lastAt = PhoneData.vpAt
        }
        val list = PhoneData.vpVehicles
        if (sel !in list.indices) sel = 0
        val f = font()
        g.method_25296(0, 0, field_22789, field_22790, -15458772, -16249838)
        g.method_25296(0, 0, field_22789, 80, 0x33066FFE, 0x00000000)
        g.method_25296(0, field_22790 - 90, field_22789, field_22790, 0x00000000, 0x66000000)

        g.method_51433(f, "§lFAHRZEUGPRODUKTION", 40, 26, C_INK, true)
        g.method_25294(40, 44, 40 + f.method_1727("§lFAHRZEUGPRODUKTION"), 46, C_SUN)
        val cash = "Guthaben:  ${fmt(PhoneData.vpCash)} $"
        g.method_51433(f, cash, field_22789 - 40 - f.method_1727(cash), 30, C_SUN, true)

        // Cleared before the empty-list return too, so an empty list leaves no old hit areas
        // behind.
        tiles.clear()
        buildRect = null
        if (list.isEmpty()) {
            centered(g, f, "§7Aktuell keine Fahrzeuge im Angebot.", field_22789 / 2, field_22790 / 2, C_MUTED)
            localHint(g, f)
            super.method_25394(g, mx, my, pt)
            return
        }
        val v = list[sel]

        // ── stage (3D preview) ──
        val sx = 36
        val sy = 66
        val stripH = 74
        val bottom = field_22790 - stripH - 18
        // The stage takes 60% of the width and the dossier starts 18 px after it; with width 1000,
        // sr is 600 and dx is 618.
        val sr = (field_22789 * 0.60f).toInt()
        glassPanel(g, sx, sy, sr, bottom)
        val sc = (sx + sr) / 2
        val rigY = sy + 8
        val rigB = bottom - 54
        // One full turn every 7000 ms; 3500 ms into the cycle gives 180°.
        val angle = (System.currentTimeMillis() % 7000L) / 7000.0f * 360f
        // With no mesh for the model, the vehicle name is drawn dimmed in the middle of the stage
        // instead.
        if (!submitVehicle(g, sx + 12, rigY, sr - 12, rigB, v.model, angle, 12f)) centered(
            g,
            f,
            "§8${v.name}",
            sc,
            (rigY + rigB) / 2,
            C_MUTED,
        )
        centered(g, f, "§l${v.name.uppercase(Locale.GERMANY)}", sc, bottom - 44, C_INK, 1.6f)
        centered(g, f, "§7≈ ${hours(v.hours)} Arbeit", sc, bottom - 22, C_MUTED)

        // ── dossier ──
        val dx = sr + 18
        val dr = field_22789 - 36
        glassPanel(g, dx, sy, dr, bottom)
        var y = sy + 16
        g.method_51433(f, "§lROHSTOFFE  §7(im Safe)", dx + 16, y, C_INK, true)
        y += 20
        for (m in v.materials) {
            val ok = m.have >= m.need
            g.method_51433(f, m.label, dx + 16, y, if (ok) C_INK else C_RED, true)
            val t = "${m.have}/${m.need}"
            g.method_51433(f, t, dr - 16 - f.method_1727(t), y, if (ok) C_GREEN else C_RED, true)
            y += 12
            // A need of 0 or less shows a full bar. A ratio above 1 (have 5, need 2 gives 2.5) is
            // clamped to full by statBar.
            statBar(g, dx + 16, y, dr - 16, y + 7, if (m.need <= 0) 1f else m.have.toFloat() / m.need, if (ok) C_GREEN else C_BLUE)
            y += 16
        }
        y += 6
        // Only colours the fee text. Whether the button is enabled comes from v.affordable, not
        // from this check.
        val feeOk = PhoneData.vpCash >= v.fee
        g.method_51433(f, "Gebühr", dx + 16, y, C_MUTED, true)
        val fee = "${fmt(v.fee)} $"
        g.method_51433(f, fee, dr - 16 - f.method_1727(fee), y, if (feeOk) C_GREEN else C_RED, true)
        y += 22
        // build button
        val bx = dx + 16
        val bw = dr - 16 - bx
        val by = bottom - 38
        val bh = 30
        val hover = mx in bx..(bx + bw) && my in by..(by + bh)
        // buildRect is assigned only in this branch, so the button is clickable only when
        // affordable is true.
        if (v.affordable) {
            roundRect(g, bx, by, bx + bw, by + bh, if (hover) C_GOLD_HI else C_GOLD, 8)
            centered(g, f, "§lBAUEN", bx + bw / 2, by + bh / 2 - 4, 0xFF1A1206.toInt())
            buildRect = intArrayOf(bx, by, bw, bh)
        } else {
            roundRect(g, bx, by, bx + bw, by + bh, 0xFF2A3342.toInt(), 8)
            centered(g, f, "§7Du hast noch nicht genug", bx + bw / 2, by + bh / 2 - 4, C_MUTED)
        }

        // ── the lot ──
        val ty = field_22790 - stripH - 6
        val th = stripH - 12
        val tw = 128
        val gap = 10
        var tx = 36
        for ((i, it) in list.withIndex()) {
            // Tiles stop at the right margin, and vehicles past it get no tile and cannot be
            // picked. With width 900, tiles start at 36, 174, …, 726, and the seventh (864 + 128 >
            // 864) breaks the loop, leaving six.
            if (tx + tw > field_22789 - 36) break
            val on = i == sel
            val th2 = mx in tx..(tx + tw) && my in ty..(ty + th)
            roundRect(g, tx, ty, tx + tw, ty + th, if (on) 0xFF12233A.toInt() else 0xFF0E1622.toInt(), 8)
            when {
                on -> g.method_25294(tx, ty, tx + tw, ty + 2, C_BLUE)
                th2 -> g.method_25294(tx, ty, tx + tw, ty + 2, C_SKY)
            }
            // Tiles use a fixed 215° angle. The result is ignored, so a tile without a mesh shows
            // only its caption.
            submitVehicle(g, tx + 6, ty + 4, tx + tw - 6, ty + th - 16, it.model, 215f, 10f)
            centered(g, f, "§7${it.name}", tx + tw / 2, ty + th - 12, if (on) C_INK else C_MUTED)
            tiles.add(intArrayOf(tx, ty, tw, th, i))
            tx += tw + gap
        }
        localHint(g, f)
        super.method_25394(g, mx, my, pt)
    }

    private fun localHint(
        g: class_332,
        f: class_327,
    ) {
        val h = "§8ESC schließen"
        g.method_51433(f, h, field_22789 - 40 - f.method_1727(h), field_22790 - 16, C_MUTED, false)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled here. Other buttons and misses go to the superclass.
        if (event.method_74245() == 0) {
            val mx = event.comp_4798().toInt()
            val my = event.comp_4799().toInt()
            buildRect?.let { r ->
                if (mx in r[0]..(r[0] + r[2]) && my in r[1]..(r[1] + r[3])) {
                    PhoneData.vpVehicles.getOrNull(sel)?.let { v ->
                        build(v.model.ifEmpty { v.name })
                    }
                    Sfx.tap()
                    return true
                }
            }
            // Tiles are checked in list order and the first hit wins.
            for (t in tiles) if (mx in t[0]..(t[0] + t[2]) && my in t[1]..(t[1] + t[3])) {
                sel = t[4]
                Sfx.tap()
                return true
            }
        }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25404(event: class_11908): Boolean {
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419()
            return true
        }
        return super.method_25404(event)
    }

    /**
     * Sends {"t":"vehprod.build","id":id} as a JSON string.
     */
    private fun build(id: String) {
        PhoneNet.send(JsonObject().apply {
            addProperty("t", "vehprod.build")
            addProperty("id", id)
        }.toString())
    }

    override fun method_25419() {
        class_310.method_1551().method_1507(null)
    }

    override fun method_25421(): Boolean = false

    private fun glassPanel(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int) {
        // Draws a 2 px dark rim, a translucent body, a fading highlight over the top third and a 1
        // px light line along the top edge.
        roundRect(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xFF0A121E.toInt(), 12)
        roundRect(g, x0, y0, x1, y1, 0xC2101826.toInt(), 12)
        g.method_25296(x0, y0, x1, y0 + (y1 - y0) / 3, 0x14FFFFFF, 0x00000000)
        g.method_25294(x0, y0, x1, y0 + 1, 0x30FFFFFF)
    }

    private fun statBar(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, frac: Float, color: Int) {
        roundRect(g, x0, y0, x1, y1, 0xFF0C141E.toInt(), 3)
        // Fills a share of the inner width (width minus 2) given by the clamped fraction; width
        // 102 at 0.5 gives 50 px. Nothing is drawn at zero.
        val w = ((x1 - x0 - 2) * frac.coerceIn(0f, 1f)).toInt()
        if (w > 0) roundRect(g, x0 + 1, y0 + 1, x0 + 1 + w, y1 - 1, color, 3)
    }

    private fun submitVehicle(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, key: String, degrees: Float, tiltDegrees: Float): Boolean {
        // Returns false for an empty key or a key with no ObjMesh entry, letting callers draw a
        // fallback.
        if (key.isEmpty() || ObjMesh.get(key) == null) return false
        // Width and height are floored at 1 so an inverted or empty box still yields a positive
        // clip area.
        val scissor = class_8030(x0, y0, (x1 - x0).coerceAtLeast(1), (y1 - y0).coerceAtLeast(1))
        g.field_59826.method_70922(VehiclePipState(x0, y0, x1, y1, key, degrees, tiltDegrees, scissor))
        return true
    }

    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // The radius is clamped to half the smaller side. A centre column spans the full height,
        // and two side strips are shortened by r, leaving the square corners unfilled.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, c)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    private fun centered(g: class_332, f: class_327, t: String, cx: Int, y: Int, c: Int) {
        g.method_51433(f, t, cx - f.method_1727(t) / 2, y, c, true)
    }

    private fun centered(g: class_332, f: class_327, t: String, cx: Int, y: Int, c: Int, scale: Float) {
        g.method_51448().pushMatrix()
        g.method_51448().scale(scale, scale)
        val w = f.method_1727(t)
        // Coordinates are divided by the scale because drawing happens inside the scaled matrix.
        // With cx 300 and scale 1.6, the text starts at 187.5 minus half its width.
        g.method_51433(f, t, (cx / scale - w / 2f).toInt(), (y / scale).toInt(), c, true)
        g.method_51448().popMatrix()
    }

    /**
     * One hour or more rounds to whole hours (2.4 gives "2 h"). Less than an hour is shown as
     * truncated minutes (0.75 gives "45 min").
     */
    private fun hours(h: Double): String = if (h >= 1.0) String.format(Locale.GERMANY, "%.0f h", h) else "${(h * 60).toInt()} min"

    /**
     * Uses German grouping, so 1234567 becomes "1.234.567".
     */
    private fun fmt(v: Long): String = String.format(Locale.GERMANY, "%,d", v)

    private companion object {
        const val C_INK = 0xFFF2F5FA.toInt()
        const val C_MUTED = 0xFF97A3B6.toInt()
        const val C_BLUE = 0xFF066FFE.toInt()
        const val C_SKY = 0xFF4D94FF.toInt()
        const val C_SUN = 0xFFECFE06.toInt()
        const val C_GREEN = 0xFF34C759.toInt()
        const val C_RED = 0xFFFF5A5A.toInt()
        const val C_GOLD = 0xFFF5B942.toInt()
        const val C_GOLD_HI = 0xFFFFD36B.toInt()
    }
}
