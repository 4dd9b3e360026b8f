// Stand-in for Minecraft's BlockRenderType (intermediary class_2464).
package net.minecraft;

public enum class_2464 {
    field_11455, // INVISIBLE
    MODEL; // not named by the mod
}
