// Stand-in for Fabric API's HudRenderCallback: called after the HUD elements each frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(l -> (g, t) -> { for (HudRenderCallback e : l) e.onHudRender(g, t); });

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
