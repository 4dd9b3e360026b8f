/*
 * Draws the player's own plate from PhoneData.selfPlate: after several early exits, it
 * interpolates the position by partial tick, projects a point above the player via
 * HeadOverlay.project and hands each line to PlateStyle as one segment.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData

import net.minecraft.class_310
import net.minecraft.class_332

/**
 * Eigenes Namensschild über der Spielfigur in der Third-Person-Ansicht —
 * Zeilen aus PhoneData.selfPlate, in Bildschirmkoordinaten projiziert wie
 * die Head-Tags.
 */
object SelfPlate {
    private const val HEIGHT = 2.3           // über den Füßen
    private const val MAX_DIST = 16.0        // weiter weg wird nichts gezeichnet

    fun render(g: class_332) {
        if (!gg.renlenia.phone.net.PhoneData.enabled) return
        val lines = gg.renlenia.phone.net.PhoneData.selfPlate
        if (lines.isEmpty()) return
        val mc = class_310.method_1551()
        val player = mc.field_1724 ?: return
        if (mc.field_1690.method_31044().method_31034()) return
        if (!Prefs.showOwnName) return
        // HUD ausgeblendet: kein Namensschild
        if (mc.field_1690.field_1842) return
        // If reading the partial tick throws, 1 is used, so the current position is taken
        // unchanged.
        val pt = runCatching { mc.method_61966().method_60637(true) }
            .getOrDefault(1f).toDouble()
        // Linear interpolation between the previous and current position: previous 10, current 11
        // and pt 0.25 give 10.25.
        val wx = player.field_6038 + (player.method_23317() - player.field_6038) * pt
        val wy = player.field_5971 + (player.method_23318() - player.field_5971) * pt
        val wz = player.field_5989 + (player.method_23321() - player.field_5989) * pt
        val p = HeadOverlay.project(mc, wx, wy + HEIGHT, wz) ?: return
        val dist = p[2]
        // p[2] serves as the distance and also sets the scale through scaleFor.
        if (dist > MAX_DIST) return
        val segs = lines.map { listOf(PlateStyle.Seg(it.text, it.color, it.bold)) }
        PlateStyle.draw(g, p[0], p[1], PlateStyle.scaleFor(mc, dist), segs, dist)
    }
}
