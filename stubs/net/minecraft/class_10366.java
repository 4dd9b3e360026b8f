// Stand-in for Minecraft's ProjectionType (intermediary class_10366).
package net.minecraft;

public enum class_10366 {
    PERSPECTIVE, // not named by the mod
    field_54954; // ORTHOGRAPHIC
}
