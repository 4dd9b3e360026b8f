// Stand-in for Minecraft's ParentElement (intermediary class_4069): hands input on to its children; the
// clicked child takes the focus, keys and typed characters go to the focused one.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396(); // children
    class_364 method_25399(); // getFocused
    void method_25395(class_364 focused); // setFocused

    @Override
    default boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25406(class_11909 click) {
        class_364 f = method_25399();
        return f != null && f.method_25406(click);
    }

    /**
     * No dragging state is kept, so every drag goes to the focused child; Minecraft's
     * ParentElement passes a drag on only after a left click has started dragging.
     */
    @Override
    default boolean method_25403(class_11909 click, double dx, double dy) {
        class_364 f = method_25399();
        return f != null && f.method_25403(click, dx, dy);
    }

    @Override
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        }
        return false;
    }

    @Override
    default boolean method_25404(class_11908 input) {
        class_364 f = method_25399();
        return f != null && f.method_25404(input);
    }

    @Override
    default boolean method_16803(class_11908 input) {
        class_364 f = method_25399();
        return f != null && f.method_16803(input);
    }

    @Override
    default boolean method_25400(class_11905 input) {
        class_364 f = method_25399();
        return f != null && f.method_25400(input);
    }
}
