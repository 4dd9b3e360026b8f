// Stand-in for Minecraft's KeyInput (intermediary class_11908): a key code (GLFW), scancode and modifiers.
package net.minecraft;

public record class_11908(int comp_4795, int scancode, int modifiers) {
}
