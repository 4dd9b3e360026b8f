// Stand-in for Minecraft's DisplayEntityRenderer (intermediary class_8138).
package net.minecraft;

public abstract class class_8138<T extends class_8113, S extends class_10017> extends class_897<T, S> {
    // ItemDisplayEntityRenderer
    public static class class_8140 extends class_8138<class_8113.class_8122, class_10038> {
    }
}
