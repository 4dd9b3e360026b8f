// Stand-in for Minecraft's PlayerSkinType (intermediary class_7920).
package net.minecraft;

public enum class_7920 {
    SLIM, // not named by the mod
    field_41122; // WIDE
}
