package gg.renlenia.phone.weapon

import gg.renlenia.phone.net.PhoneData
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_9779
import kotlin.ranges.coerceAtLeast

/**
 * Ammo readout — the current magazine + the reserve beside it, bottom-right of the screen.
 *
 * Registered AFTER the hotbar so it paints over it.
 */
object WeaponHud {

    private const val MARGIN_X = 12
    private const val MARGIN_Y = 34      // above the hotbar + XP bar
    private const val COLOR_NORMAL = 0xFFE8E8EC.toInt()
    private const val COLOR_LOW = 0xFFF2B33D.toInt()          // final fifth of the mag warns
    private const val COLOR_DIM = 0xFF8A8A93.toInt()
    private const val COLOR_SHADOW = 0x66000000

    fun register() {
        // Exceptions inside the element are swallowed, so one bad frame never breaks the rest of
        // the HUD.
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
            class_2960.method_60655("mrp_phone", "weapon_ammo")) { g, delta ->
            runCatching { render(g, delta) }
        }
    }

    fun render(g: class_332, delta: class_9779) {
        if (PhoneData.cinematic) return   // clean shot during the cinematic
        if (!WeaponClient.hasWeapon()) return
        val mc = class_310.method_1551()
        if (mc.field_1690.field_1842) return               // hidden HUD stays hidden
        if (mc.field_1724 == null) return

        val font = mc.field_1772
        val mag = WeaponClient.mag
        // At least 1, so a weapon with no known max still gets a low threshold of 1.
        val max = WeaponClient.magMax.coerceAtLeast(1)
        // Ceiling of a fifth: max 30 warns at 6 or fewer, max 7 at 2 or fewer, and an empty mag
        // always warns.
        val low = mag <= (max + 4) / 5
        val magText = "$mag"
        val resText = "/ ${WeaponClient.reserve}"

        val w = g.method_51421()
        val h = g.method_51443()
        val magW = font.method_1727(magText)
        val resW = font.method_1727(resText)

        val right = w - MARGIN_X
        val baseY = h - MARGIN_Y
        // backing plate keeps the numerals legible over bright terrain
        g.method_25294(right - magW - resW - 14, baseY - 5, right + 4, baseY + 14, COLOR_SHADOW)
        // right-aligned reserve, magazine to its left
        g.method_51433(font, resText, right - resW, baseY + 3, COLOR_DIM, false)
        // Magnitude sits 3 px higher than the reserve and has a shadow, with a 6 px gap before the
        // reserve.
        g.method_51433(font, magText, right - resW - magW - 6, baseY,
            if (low) COLOR_LOW else COLOR_NORMAL, true)
    }
}
