// Stand-in for Minecraft's SpecialGuiElementRenderState (intermediary class_11256): a picture-in-picture
// element submitted during GUI drawing.
package net.minecraft;

public interface class_11256 {
    int comp_4122(); // x1
    int comp_4123(); // y1
    int comp_4124(); // x2
    int comp_4125(); // y2
    float comp_4133(); // scale
    class_8030 comp_4128(); // scissorArea
    class_8030 comp_4274(); // bounds

    static class_8030 method_71535(int x1, int y1, int x2, int y2, class_8030 scissor) { // createBounds
        class_8030 r = new class_8030(x1, y1, x2 - x1, y2 - y1);
        return scissor != null ? scissor.method_49701(r) : r;
    }
}
