// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): a player with its profile, inventory and
// hunger.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_11890 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1702 hunger = new class_1702();
    public final class_1723 field_7498; // playerScreenHandler

    public class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.uuid = profile.id();
        this.name = profile.name();
        this.field_7498 = new class_1723(inventory);
    }

    public GameProfile method_7334() { return profile; } // getGameProfile
    public class_1661 method_31548() { return inventory; } // getInventory
    public class_1702 method_7344() { return hunger; } // getHungerManager
    public void method_7353(class_2561 message, boolean overlay) { } // sendMessage
}
