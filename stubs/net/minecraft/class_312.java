// Stand-in for Minecraft's Mouse (intermediary class_312): only the members this mod calls.
package net.minecraft;

// Mouse
public class class_312 {
    public void method_1598(long a0, double a1, double a2) { } // onMouseScroll
}
