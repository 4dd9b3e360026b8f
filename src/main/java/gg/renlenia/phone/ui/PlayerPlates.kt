package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.minecraft.class_1297
import net.minecraft.class_1657
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_8113
import kotlin.jvm.JvmStatic

/** Eigene Namensschilder ueber Spielern. Der Name steckt in einer Text-Display-Entity, die auf dem
 *  Spieler reitet; wir lesen ihren Text und zeichnen ihn selbst ins HUD. */
object PlayerPlates {

    /**
     * Plates whose projected distance exceeds this are skipped, so far players carry no name.
     */
    private const val MAX_DIST = 42.0
    private const val FALLBACK_OFFSET = 0.9  // nur wenn die Display-Entity keine Transformation liefert

    // Unterdrueckt das Vanilla-Rendering von Namens-Displays, die auf Spielern reiten. Jeder
    // Treffer zeigt zugleich, dass der Hook aktiv ist.
    @JvmStatic
    fun suppressVanilla(e: class_1297): Boolean {
        // With the feature off, vanilla keeps rendering its own name displays.
        if (!PhoneData.enabled) return false
        if (e !is class_8113.class_8123 || e.method_5854() !is class_1657) return false
        // Set here rather than at startup, because only a call from the rendering hook proves
        // vanilla plates are being hidden.
        mixinAlive = true
        return true
    }

    /** Wird gesetzt, sobald suppressVanilla greift; vorher zeichnet render() nichts, damit nie
     *  zwei Schilder stehen. */
    @Volatile
    private var mixinAlive = false

    /** Zeichnet die Namensschilder aller anderen Spieler ins HUD. */
    fun render(g: class_332) {
        // Until the hook has fired once, drawing here could put a second plate beside the vanilla
        // one.
        if (!PhoneData.enabled || !mixinAlive) return
        if (!Prefs.showPlayerNames) return  // spieler-eigener Plates-Schalter
        val mc = class_310.method_1551()
        if (mc.field_1690.field_1842) return // F1 → keine Namen
        val level = mc.field_1687 ?: return
        val self = mc.field_1724 ?: return
        // Partial tick for interpolation; if reading it fails, 1 uses the current tick position
        // without smoothing.
        val pt = runCatching { mc.method_61966().method_60637(true) }.getOrDefault(1f).toDouble()
        for (p in level.method_18456()) {
            if (p === self || p.method_5685().isEmpty()) continue
            for (v in p.method_5685()) {
                val disp = v as? class_8113.class_8123 ?: continue
                // Displays without readable text are skipped instead of drawing an empty plate.
                val text = runCatching { disp.method_49784()?.comp_1334() }.getOrNull() ?: continue
                val lines = PlateStyle.lines(text)
                if (lines.isEmpty()) continue
                // Y-Offset aus der Transformation der Display-Entity lesen.
                val off = runCatching {
                    // The translation's y is the display's own height above its position, e.g. 0.5
                    // puts the plate half a block higher.
                    disp.method_49777()?.comp_1328()?.method_48888(1f)?.method_35865()?.y?.toDouble()
                }.getOrNull() ?: FALLBACK_OFFSET
                // Zwischen letzter und aktueller Tick-Position interpolieren.
                val wx = disp.field_6038 + (disp.method_23317() - disp.field_6038) * pt
                val wy = disp.field_5971 + (disp.method_23318() - disp.field_5971) * pt + off
                val wz = disp.field_5989 + (disp.method_23321() - disp.field_5989) * pt
                // A null projection is skipped, so nothing is drawn for it.
                val ds = CameraProjection.project(mc, wx, wy, wz) ?: continue
                val cx = ds[0]; val fy = ds[1]; val dist = ds[2]
                if (dist > MAX_DIST) continue
                // Checked last, after the cheaper distance test has already dropped far plates.
                if (!HeadOverlay.visible(mc, class_243(wx, wy, wz))) continue
                val fscale = PlateStyle.scaleFor(mc, dist)
                PlateStyle.draw(g, cx, fy, fscale, lines, dist)
            }
        }
    }
}
