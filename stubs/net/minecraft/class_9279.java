// Stand-in for Minecraft's NbtComponent (intermediary class_9279): custom NBT data of an item.
package net.minecraft;

public record class_9279(class_2487 nbt) {
    /**
     * Gives the stored compound itself here, not a copy as Minecraft does.
     */
    public class_2487 method_57461() { return nbt; } // copyNbt
}
