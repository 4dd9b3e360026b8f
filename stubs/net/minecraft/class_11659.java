// Stand-in for Minecraft's OrderedRenderCommandQueue (intermediary class_11659). Here a custom draw is run
// at once into the given vertex consumers, with the pose as it stands when it is submitted.
package net.minecraft;

public interface class_11659 extends class_11785 {
    static class_11659 into(class_4597 consumers) {
        return (matrices, layer, renderer) -> renderer.render(matrices.method_23760(), consumers.method_73477(layer));
    }

    // Custom: writes the vertices of one draw
    interface class_11660 {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }
}
