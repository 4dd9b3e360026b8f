// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public final class_634 field_3944; // networkHandler
    public boolean creative;

    public class_746(class_638 world, GameProfile profile, class_634 networkHandler) {
        super(world, profile);
        this.field_3944 = networkHandler;
    }

    public boolean method_68878() { return creative; } // isInCreativeMode

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        // The overlay flag is ignored, so every message goes to chat; Minecraft shows overlay
        // messages above the hotbar instead.
        class_310.method_1551().field_1705.method_1743().method_1812(message);
    }
}
