// Stand-in for Minecraft's ScreenshotRecorder (intermediary class_318). No world is rendered here: a
// screenshot is an image of the framebuffer's size in one plain sky colour.
package net.minecraft;

import java.util.function.Consumer;

public class class_318 {
    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) { // takeScreenshot
        method_71641(framebuffer, 1, callback);
    }

    public static void method_71641(class_276 framebuffer, int downscale, Consumer<class_1011> callback) { // takeScreenshot
        class_1011 img = new class_1011(framebuffer.field_1482 / downscale, framebuffer.field_1481 / downscale, false);
        for (int y = 0; y < img.method_4323(); y++) for (int x = 0; x < img.method_4307(); x++) img.method_4305(x, y, 0xFFEBCE87);
        callback.accept(img);
    }
}
