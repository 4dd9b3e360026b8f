// Stand-in for Minecraft's Heightmap (intermediary class_2902).
package net.minecraft;

public class class_2902 {
    // Type
    public enum class_2903 {
        field_13202, // WORLD_SURFACE
        MOTION_BLOCKING; // not named by the mod
    }
}
