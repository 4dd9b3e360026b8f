// Stand-in for Minecraft's AbstractClientPlayerEntity (intermediary class_742).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) { super(world, profile); }

    /**
     * A fixed default skin here; Minecraft looks up the player's own skin.
     */
    public class_8685 method_52814() { return class_8685.DEFAULT; } // getSkinTextures
}
