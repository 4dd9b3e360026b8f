// Stand-in for Minecraft's BlockState (intermediary class_2680).
package net.minecraft;

/**
 * No block properties here, unlike Minecraft's states.
 */
public class class_2680 extends class_4970.class_4971 {
    public static final class_2680 AIR = new class_2680(new class_2248("minecraft:air"), class_3620.field_16008);
    public static final class_2680 GRASS = new class_2680(new class_2248("minecraft:grass_block"), class_3620.GRASS);
    public static final class_2680 STONE = new class_2680(new class_2248("minecraft:stone"), class_3620.STONE);

    public class_2680(class_2248 block, class_3620 mapColor) { super(block, mapColor); }
}
