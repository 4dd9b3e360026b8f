// Stand-in for Minecraft's InputUtil (intermediary class_3675): keys by GLFW code, and whether one is held,
// answered from the window's held keys (the host presses and releases them).
package net.minecraft;

import java.util.Locale;

public class class_3675 {
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1); // UNKNOWN_KEY

    public static boolean method_15987(class_1041 window, int code) { return window.keysDown.contains(code); } // isKeyPressed

    /** The GLFW name of a key code, as the game shows it ("F1", "G", "CAPS LOCK"). */
    public static String keyName(int code) {
        if (code >= 65 && code <= 90 || code >= 48 && code <= 57) return String.valueOf((char) code);
        if (code >= 290 && code <= 314) return "F" + (code - 289);
        return switch (code) {
            case 32 -> "SPACE"; case 256 -> "ESCAPE"; case 257 -> "ENTER"; case 258 -> "TAB"; case 259 -> "BACKSPACE";
            case 261 -> "DELETE"; case 262 -> "RIGHT"; case 263 -> "LEFT"; case 264 -> "DOWN"; case 265 -> "UP";
            case 280 -> "CAPS LOCK"; case 340 -> "LEFT SHIFT"; case 341 -> "LEFT CONTROL"; case 342 -> "LEFT ALT";
            case 344 -> "RIGHT SHIFT"; case 345 -> "RIGHT CONTROL"; case 346 -> "RIGHT ALT";
            default -> "KEY " + code;
        };
    }

    // Key
    public record class_306(class_307 type, int code) {
        public int method_1444() { return code; } // getCode

        public String method_1441() { // getTranslationKey
            if (code < 0) return "key.keyboard.unknown";
            // Mouse codes 0 to 2 give key.mouse.1 to 3 here; Minecraft names them left, right and
            // middle.
            return type == class_307.field_1672 ? "key.mouse." + (code + 1) : "key.keyboard." + keyName(code).toLowerCase(Locale.ROOT).replace(' ', '.');
        }

        public class_2561 method_27445() { // getLocalizedText
            if (code < 0) return class_2561.method_43470("Nicht belegt");
            return class_2561.method_43470(type == class_307.field_1672 ? "Maus " + (code + 1) : keyName(code));
        }
    }

    // Type
    public enum class_307 {
        field_1668, // KEYSYM
        field_1672; // MOUSE

        public class_306 method_1447(int code) { return new class_306(this, code); } // createFromCode
    }
}
