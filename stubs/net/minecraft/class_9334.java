// Stand-in for Minecraft's DataComponentTypes (intermediary class_9334).
package net.minecraft;

public class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data"); // CUSTOM_DATA
    public static final class_9331<Boolean> field_49641 = new class_9331<>("enchantment_glint_override"); // ENCHANTMENT_GLINT_OVERRIDE
    public static final class_9331<class_2960> field_54199 = new class_9331<>("item_model"); // ITEM_MODEL
}
