// Stand-in for Minecraft's CookieStorage (intermediary class_9112).
package net.minecraft;

public record class_9112(java.util.Map<class_2960, byte[]> cookies) {
}
