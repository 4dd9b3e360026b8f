// Stand-in for Minecraft's OtherClientPlayerEntity (intermediary class_745): another player in the world.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 {
    public class_745(class_638 world, GameProfile profile) { super(world, profile); }
}
