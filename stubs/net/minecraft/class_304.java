// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named binding to a key that counts its
// presses and knows whether it is held. The host reports key presses and releases through onKeyPressed and
// setKeyPressed, as the game's keyboard handler does.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private static final Map<class_3675.class_306, class_304> BY_KEY = new HashMap<>();
    private final String translationKey;
    private final class_11900 category;
    public class_3675.class_306 field_1654; // defaultKey
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.category = category;
        this.field_1654 = type.method_1447(code);
        this.boundKey = field_1654;
        ALL.add(this);
        BY_KEY.put(boundKey, this);
    }

    public static List<class_304> all() { return ALL; }

    /** What Fabric's KeyBindingHelper does: a mod key joins the options' list of all keys. */
    public static void registerModKey(class_304 key) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690 != null) mc.field_1690.field_1839 = ALL.toArray(new class_304[0]);
    }

    public class_3675.class_306 boundKey() { return boundKey; }

    public static void method_1420(class_3675.class_306 key) { // onKeyPressed
        class_304 k = BY_KEY.get(key);
        if (k != null) k.timesPressed++;
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) { // setKeyPressed
        class_304 k = BY_KEY.get(key);
        if (k != null) k.pressed = pressed;
    }

    public static void method_1426() { // updateKeysByCode
        BY_KEY.clear();
        for (class_304 k : ALL) BY_KEY.put(k.boundKey, k);
    }

    public boolean method_1436() { // wasPressed
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() { return pressed; } // isPressed
    public void method_1422(class_3675.class_306 key) { boundKey = key; } // setBoundKey
    public class_11900 method_1423() { return category; } // getCategory
    public boolean method_1427() { return boundKey.equals(field_1654); } // isDefault
    public String method_1428() { return boundKey.method_1441(); } // getBoundKeyTranslationKey
    public class_3675.class_306 method_1429() { return field_1654; } // getDefaultKey
    public String method_1431() { return translationKey; } // getTranslationKey
    public class_2561 method_16007() { return boundKey.method_27445(); } // getBoundKeyLocalizedText

    // Category
    public record class_11900(class_2960 id) {
        public static final class_11900 field_62556 = new class_11900(class_2960.method_60656("misc")); // MISC

        public class_2561 method_74697() { // getLabel
            return class_2561.method_43471("key.category." + id.method_12836() + "." + id.method_12832());
        }
    }
}
