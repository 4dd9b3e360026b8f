// Stand-in for Minecraft's StackReference (intermediary class_5630).
package net.minecraft;

public interface class_5630 {
    class_5630 EMPTY = () -> class_1799.field_8037;

    class_1799 method_32327(); // get
}
