// Stand-in for Minecraft's Mouse (intermediary class_312): the target of a mixin, no members called.
package net.minecraft;

// Mouse
public class class_312 {
}
