// Stand-in for Minecraft's HeldItemRenderer (intermediary class_759): the target of a mixin, no members called.
package net.minecraft;

public class class_759 {
}
