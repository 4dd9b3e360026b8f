// Stand-in for Fabric API's HudElementRegistry: the ordered HUD layers. The game's own elements are not
// drawn here; each stands as one text line naming it, so a run can see which of them the mod lets through.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> layers = new LinkedHashMap<>();

    static {
        int y = 0;
        for (class_2960 id : VanillaHudElements.ALL) {
            int row = y++;
            layers.put(id, (g, t) -> g.method_51433(net.minecraft.class_310.method_1551().field_1772, "vanilla:" + id.method_12832(), 0, row * 9, -1, false));
        }
    }

    public static void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        HudElement old = layers.get(id);
        if (old == null) throw new IllegalArgumentException("No HUD element " + id);
        layers.put(id, replacer.apply(old));
    }

    public static void attachElementAfter(class_2960 after, class_2960 id, HudElement element) {
        if (!layers.containsKey(after)) throw new IllegalArgumentException("No HUD element " + after);
        List<Map.Entry<class_2960, HudElement>> all = new ArrayList<>(layers.entrySet());
        layers.clear();
        for (Map.Entry<class_2960, HudElement> e : all) {
            layers.put(e.getKey(), e.getValue());
            if (e.getKey().equals(after)) layers.put(id, element);
        }
    }

    /** Host side: draws every layer in order, as the game's HUD does each frame. */
    public static void renderAll(class_332 g, class_9779 tick) {
        for (HudElement e : new ArrayList<>(layers.values())) e.render(g, tick);
    }
}
