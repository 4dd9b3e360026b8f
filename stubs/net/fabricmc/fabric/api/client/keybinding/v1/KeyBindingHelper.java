// Stand-in for Fabric API's KeyBindingHelper: mod key bindings join the game's list of all keys.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    public static class_304 registerKeyBinding(class_304 key) {
        class_304.registerModKey(key);
        return key;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 key) { return key.boundKey(); }
}
