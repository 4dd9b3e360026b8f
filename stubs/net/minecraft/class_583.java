// Stand-in for Minecraft's EntityModel (intermediary class_583).
package net.minecraft;

public abstract class class_583<S extends class_10017> {
}
