// Stand-in for Minecraft's ItemGroup (intermediary class_1761): a creative inventory tab.
package net.minecraft;

public record class_1761(String id, class_7916 type) {
    public class_7916 method_47312() { return type; } // getType

    // Type
    public enum class_7916 {
        CATEGORY, // not named by the mod
        field_41053; // INVENTORY
    }
}
