// Stand-in for Minecraft's PlayerLikeEntity (intermediary class_11890).
package net.minecraft;

public class class_11890 extends class_1309 {
    public class_11890(class_1937 world) { super(world); }

    /**
     * Always true; Minecraft reads the player's skin-part settings.
     */
    public boolean method_74091(class_1664 part) { return true; } // isModelPartVisible
}
