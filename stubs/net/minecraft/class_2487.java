// Stand-in for Minecraft's NbtCompound (intermediary class_2487): named values, compounds nested.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 {
    public final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> method_10541() { return values.keySet(); } // getKeys
    public double method_68563(String key, double fallback) { return values.get(key) instanceof Number n ? n.doubleValue() : fallback; } // getDouble
    public class_2487 method_68568(String key) { return values.get(key) instanceof class_2487 c ? c : new class_2487(); } // getCompoundOrEmpty
}
