// Stand-in for Minecraft's Framebuffer (intermediary class_276): the size of the main render target.
package net.minecraft;

public class class_276 {
    public int field_1482; // textureWidth
    public int field_1481; // textureHeight

    public class_276(int width, int height) {
        field_1482 = width;
        field_1481 = height;
    }
}
