// Stand-in for Minecraft's Widget (intermediary class_8021): position and size.
package net.minecraft;

public interface class_8021 {
    void method_46421(int x); // setX
    void method_46419(int y); // setY
    int method_46426(); // getX
    int method_46427(); // getY
    int method_25368(); // getWidth
    int method_25364(); // getHeight
}
