// Stand-in for Minecraft's Slot (intermediary class_1735): one inventory slot at a place in its screen.
package net.minecraft;

public class class_1735 {
    public final class_1263 inventory;
    private final int index;
    public int field_7874; // id
    public int field_7873, field_7872; // x, y

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.inventory = inventory;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() { return inventory.method_5438(index); } // getStack
    public boolean method_7681() { return !method_7677().method_7960(); } // hasStack
}
