// Stand-in for Minecraft's ScreenRect (intermediary class_8030).
package net.minecraft;

public record class_8030(int x, int y, int width, int height) {

    public class_8030 method_49701(class_8030 o) { // intersection
        int x1 = Math.max(x, o.x), y1 = Math.max(y, o.y), x2 = Math.min(x + width, o.x + o.width), y2 = Math.min(y + height, o.y + o.height);
        return x1 < x2 && y1 < y2 ? new class_8030(x1, y1, x2 - x1, y2 - y1) : null;
    }
}
