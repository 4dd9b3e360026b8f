// Stand-in for Minecraft's PlayerScreenHandler (intermediary class_1723): the player's own slots laid out as
// the game's inventory screen has them (crafting result and grid, armour, main inventory, hotbar, offhand).
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inv) {
        // The crafting result and grid slots read index -1, so they stay empty; the game backs
        // them with crafting inventories.
        method_7621(new class_1735(inv, -1, 154, 28));
        for (int i = 0; i < 4; i++) method_7621(new class_1735(inv, -1, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) method_7621(new class_1735(inv, 39 - i, 8, 8 + i * 18));
        for (int i = 0; i < 27; i++) method_7621(new class_1735(inv, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) method_7621(new class_1735(inv, i, 8 + i * 18, 142));
        method_7621(new class_1735(inv, 40, 77, 62));
    }
}
