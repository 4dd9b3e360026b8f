// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item, a count and data components.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1799 implements class_2586.class_9473 {
    public static final class_1799 field_8037 = new class_1799(class_1802.AIR, 0); // EMPTY
    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) { this.item = item; this.count = count; }

    public boolean method_7960() { return item == class_1802.AIR || count <= 0; } // isEmpty
    public int method_7947() { return count; } // getCount
    public class_2561 method_7964() { return class_2561.method_43470(item.id().method_12832()); } // getName

    @SuppressWarnings("unchecked")
    @Override public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) { return (T) components.put(type, value); } // set

    /**
     * Shows the model component when one is set, unlike Minecraft, which prints the count and
     * item.
     */
    @Override
    public String toString() {
        Object model = components.get(class_9334.field_54199);
        return count + " " + (model != null ? model : item.id());
    }
}
