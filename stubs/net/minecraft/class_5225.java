// Stand-in for Minecraft's TextHandler (intermediary class_5225): measures laid-out text.
package net.minecraft;

public class class_5225 {
    private final class_327 renderer;

    class_5225(class_327 renderer) { this.renderer = renderer; }

    /** The style of the character at x pixels from the start of the line, or null past its end. */
    public class_2583 method_30876(class_5481 text, int x) { // getStyleAt
        if (x < 0) return null;
        int at = 0;
        for (class_5481.Run r : text.runs()) {
            at += renderer.method_1727(r.text());
            if (x < at) return r.style();
        }
        return null;
    }
}
