// Stand-in for Minecraft's PlayerModelPart (intermediary class_1664).
package net.minecraft;

/**
 * Only two of the game's seven model parts are here, so ordinals differ from the game's.
 */
public enum class_1664 {
    field_7568, // LEFT_SLEEVE
    field_7570; // RIGHT_SLEEVE
}
