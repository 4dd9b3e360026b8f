package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.weapon.WeaponClient
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_9334

/**
 * HUD-Render des Crosshairs an Stelle von Vanillas Element (replaceElement).
 * Ist das Crosshair-System (System×Spiel) AUS, rendert Minecraft sein
 * Original-Crosshair. Ist es AN, ersetzt unser Strich-Set den Vanilla-Sprite.
 *
 * Nur in First Person gezeichnet.
 */
object CrosshairHud {
    fun register() {
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR) { vanilla ->
            HudElement { g, delta ->
                if (PhoneData.cinematic) return@HudElement // Cinematic-Modus: kein Crosshair
                // When the system is off the vanilla renderer draws the crosshair, so none of our
                // settings apply.
                if (!systemActive()) {
                    vanilla.render(g, delta) // System AUS → Original
                    return@HudElement
                }
                val mc = class_310.method_1551()
                val cx = mc.method_22683().method_4486() / 2
                val cy = mc.method_22683().method_4502() / 2
                // Hit-Marker wird immer gezeichnet, auch beim Zielen.
                drawHitMarker(g, cx, cy)
                // Beim Zielen (ADS) wird das Fadenkreuz ausgeblendet.
                if (WeaponClient.adsProgress > ADS_HIDE_AT) return@HudElement
                // Hit marker and ADS check come before the first-person test, so the marker also
                // shows in third person.
                if (!firstPerson()) return@HudElement
                if (CrosshairStore.weaponOnly && !holdingWeapon()) return@HudElement
                draw(g, cx, cy, CrosshairStore.active())
            }
        }
    }

    // ─── Treffer-Marker ─────────────────────────────────────────────────────

    private const val ADS_HIDE_AT = 0.55f
    private const val HIT_MS = 320L

    private fun drawHitMarker(g: class_332, cx: Int, cy: Int) {
        val at = WeaponClient.hitAt
        if (at <= 0L) return
        // hitAt is a wall-clock timestamp, and zero or less means no hit yet. Outside the HIT_MS
        // window nothing is drawn.
        val age = System.currentTimeMillis() - at
        if (age > HIT_MS) return
        // Weicher Ausklang statt Blink: öffnet auf und faded in derselben Kurve.
        val t = (age / HIT_MS.toFloat()).coerceIn(0f, 1f) // 0 → 1
        val fade = 1f - t
        val lethal = WeaponClient.hitLethal
        // The four diagonals start further out while fresh and close in as they fade. At age 0 a
        // lethal hit starts 8 px out and a normal one 6 px out; near the end both start 2 px out.
        val open = (2f + fade * if (lethal) 6f else 4f).toInt()
        val len = (3f + fade * 2f).toInt()
        val a = (fade * 255).toInt().coerceIn(0, 255)
        val rgb = if (lethal) 0xFF4038 else 0xFFFFFF
        val col = (a shl 24) or rgb
        // Each sign pair walks one diagonal outward from the centre, giving four short corner
        // strokes.
        for (sx in intArrayOf(-1, 1)) for (sy in intArrayOf(-1, 1)) {
            for (i in 0 until len) {
                val x = cx + sx * (open + i)
                val y = cy + sy * (open + i)
                g.method_25294(x, y, x + 1, y + 1, col)
            }
        }
    }

    /** System-Toggle ∧ Spiel-Toggle. Single Source of Truth für den Render-Pfad. */
    fun systemActive(): Boolean = PhoneData.enabled && CrosshairStore.systemEnabled

    /**
     * If the camera state cannot be read, this falls back to first person, so the crosshair stays
     * visible.
     */
    private fun firstPerson(): Boolean =
        try { class_310.method_1551().field_1690.method_31044().method_31034() } catch (_: Throwable) { true }

    /**
     * "Nur mit Waffe": true, wenn ein Key in den PublicBukkitValues des
     * Haupthand-Items auf "mrp_weapon" endet.
     */
    fun holdingWeapon(): Boolean {
        val p = class_310.method_1551().field_1724 ?: return false
        val stack = p.method_6047()
        if (stack.method_7960()) return false
        val data = stack.method_58694(class_9334.field_49628) ?: return false
        // A missing or unexpected PublicBukkitValues entry counts as no weapon, not as an error.
        return try {
            data.method_57461().method_68568("PublicBukkitValues")
                .method_10541().any { it.endsWith("mrp_weapon") }
        } catch (_: Throwable) { false }
    }

    // ─── Render ─────────────────────────────────────────────────────────────

    fun draw(g: class_332, cx: Int, cy: Int, c: CrosshairConfig) {
        val col = c.argb()
        val out = 0xC0000000.toInt() // 75 % schwarzer Outline
        val thick = c.thickness
        val len = c.length
        val gap = c.gap
        // Ganz-Pixel-Anker: die zentrale Querröhre deckt [left, right), der
        // Punkt sitzt mittig darin.
        val left = cx - thick / 2
        val right = left + thick
        val top = cy - thick / 2
        val bot = top + thick

        when (c.style) {
            0, 3 -> { // Plus oder T (T = Plus ohne oberen Arm)
                // Horizontal-Arme
                hbar(c, g, top, bot, out, col, right + gap, right + gap + len) // rechts
                hbar(c, g, top, bot, out, col, left - gap - len, left - gap) // links
                // Vertikal-Arme
                vbar(c, g, left, right, out, col, bot + gap, bot + gap + len) // unten
                if (c.style == 0) vbar(c, g, left, right, out, col, top - gap - len, top - gap) // oben
            }
            2 -> { // Kreis-Ring
                // In ring style, length is the outer radius. The outline band is one pixel larger
                // and two thicker so it borders both edges of the coloured ring, which is drawn
                // over it.
                if (c.outline) band(g, cx, cy, len + 1, thick + 2, out)
                band(g, cx, cy, len, thick, col)
            }
        }

        if (c.dot > 0) {
            val d = c.dot
            // The dot is centred in the bar square. If d is larger than thick, the offset goes
            // negative and the dot grows outward equally.
            val dx = left + (thick - d) / 2
            val dy = top + (thick - d) / 2
            if (c.outline) g.method_25294(dx - 1, dy - 1, dx + d + 1, dy + d + 1, out)
            g.method_25294(dx, dy, dx + d, dy + d, col)
        }
    }

    /**
     * Ring: alle Pixel mit Abstand² im Band [(outerR - thick)², outerR²].
     */
    private fun band(g: class_332, cx: Int, cy: Int, outerR: Int, thick: Int, color: Int) {
        val o2 = outerR * outerR
        val inner = (outerR - thick).coerceAtLeast(0)
        val i2 = inner * inner
        // The scan area reaches one pixel past outerR on each side, which covers every pixel the
        // band test can accept.
        for (py in -(outerR + 1)..(outerR + 1)) {
            for (px in -(outerR + 1)..(outerR + 1)) {
                val d2 = px * px + py * py
                if (d2 in i2..o2) g.method_25294(cx + px, cy + py, cx + px + 1, cy + py + 1, color)
            }
        }
    }

    private fun vbar(c: CrosshairConfig, g: class_332, left: Int, right: Int, out: Int, col: Int, y0: Int, y1: Int) {
        // The outline is a rectangle one pixel larger on each side, drawn first so the coloured
        // bar covers its middle.
        if (c.outline) g.method_25294(left - 1, y0 - 1, right + 1, y1 + 1, out)
        g.method_25294(left, y0, right, y1, col)
    }

    private fun hbar(c: CrosshairConfig, g: class_332, top: Int, bot: Int, out: Int, col: Int, x0: Int, x1: Int) {
        if (c.outline) g.method_25294(x0 - 1, top - 1, x1 + 1, bot + 1, out)
        g.method_25294(x0, top, x1, bot, col)
    }
}
