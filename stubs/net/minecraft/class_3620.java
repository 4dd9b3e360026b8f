// Stand-in for Minecraft's MapColor (intermediary class_3620): a map colour id and its RGB.
package net.minecraft;

public class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0, 0); // CLEAR
    public static final class_3620 GRASS = new class_3620(1, 0x7FB238);
    public static final class_3620 STONE = new class_3620(11, 0x707070);
    public final int field_16021; // id
    public final int color;

    class_3620(int id, int color) { this.field_16021 = id; this.color = color; }

    /** The colour at a brightness, as ARGB. */
    public int method_15820(class_6594 b) { // getRenderColor
        if (this == field_16008) return 0;
        int r = (color >> 16 & 0xFF) * b.factor / 255, g = (color >> 8 & 0xFF) * b.factor / 255, bl = (color & 0xFF) * b.factor / 255;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    // Brightness
    public enum class_6594 {
        /**
         * Minecraft has a fourth, darker brightness; this stub has three.
         */
        field_34759(180), // LOW
        field_34760(220), // NORMAL
        field_34761(255); // HIGH

        final int factor;

        class_6594(int factor) { this.factor = factor; }
    }
}
