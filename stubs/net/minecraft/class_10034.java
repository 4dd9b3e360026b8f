// Stand-in for Minecraft's BipedEntityRenderState (intermediary class_10034).
package net.minecraft;

public class class_10034 extends class_10426 {
}
