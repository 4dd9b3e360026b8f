// Stand-in for Minecraft's Formatting (intermediary class_124): the chat colours this mod uses.
package net.minecraft;

public enum class_124 {
    field_1060(0x55FF55), // GREEN
    field_1068(0xFFFFFF), // WHITE
    field_1075(0x55FFFF); // AQUA

    public final Integer color;

    class_124(int color) { this.color = color; }
}
