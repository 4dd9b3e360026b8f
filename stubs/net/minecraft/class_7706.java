// Stand-in for Minecraft's ItemGroups (intermediary class_7706).
package net.minecraft;

public class class_7706 {
    public static final class_1761 BUILDING_BLOCKS = new class_1761("building_blocks", class_1761.class_7916.CATEGORY);
    public static final class_1761 INVENTORY = new class_1761("inventory", class_1761.class_7916.field_41053);

    public static class_1761 method_47328() { return BUILDING_BLOCKS; } // getDefaultTab
}
