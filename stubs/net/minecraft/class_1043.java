// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture made from an image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> label;
    private class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label;
        this.image = image;
    }

    /**
     * Uploads nothing; no GPU texture exists.
     */
    public void method_4524() { } // upload

    @Override public String toString() { return label.get() + " " + image.method_4307() + "x" + image.method_4323(); }
}
