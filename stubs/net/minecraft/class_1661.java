// Stand-in for Minecraft's PlayerInventory (intermediary class_1661): 36 main slots (hotbar first), 4 armour,
// 1 offhand.
package net.minecraft;

import java.util.Arrays;

/**
 * Unlike Minecraft's class, this stub keeps no selected hotbar slot.
 */
public class class_1661 implements class_1263, class_1275 {
    private final class_1799[] stacks = new class_1799[41];
    private final class_1657 player;

    public class_1661(class_1657 player) {
        this.player = player;
        Arrays.fill(stacks, class_1799.field_8037);
    }

    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037; }
    @Override public void method_5447(int slot, class_1799 stack) { stacks[slot] = stack; }
    @Override public class_2561 method_5477() { return class_2561.method_43471("container.inventory"); }
}
