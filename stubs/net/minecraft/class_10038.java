// Stand-in for Minecraft's ItemDisplayEntityRenderState (intermediary class_10038).
package net.minecraft;

public class class_10038 extends class_10017 {
}
