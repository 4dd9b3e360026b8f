// Stand-in for Minecraft's Window (intermediary class_1041): a 1920x1080 framebuffer and the GUI scale of the
// options (0 = the largest that leaves at least 320x240); the keys and mouse buttons the host holds down.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_1041 {
    public final Set<Integer> keysDown = new HashSet<>();
    public final Set<Integer> buttonsDown = new HashSet<>();
    public int framebufferWidth = 1920, framebufferHeight = 1080;
    private final class_310 client;

    class_1041(class_310 client) { this.client = client; }

    /**
     * Recomputed on each call; Minecraft's Window returns a stored factor.
     */
    public int method_4495() { // getScaleFactor
        int wanted = client.field_1690.method_42474().method_41753(), s = 1;
        while (s != wanted && framebufferWidth / (s + 1) >= 320 && framebufferHeight / (s + 1) >= 240) s++;
        return s;
    }

    public int method_4486() { return framebufferWidth / method_4495(); } // getScaledWidth
    public int method_4502() { return framebufferHeight / method_4495(); } // getScaledHeight
    public int method_4489() { return framebufferWidth; } // getFramebufferWidth
    public int method_4506() { return framebufferHeight; } // getFramebufferHeight
}
