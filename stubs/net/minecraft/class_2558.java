// Stand-in for Minecraft's ClickEvent (intermediary class_2558): what clicking a piece of text does.
package net.minecraft;

public record class_2558(String action, String value) {
}
