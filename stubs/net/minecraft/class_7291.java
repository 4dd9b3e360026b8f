// Stand-in for Minecraft's TranslatableOption (intermediary class_7291): an option value with a display text.
package net.minecraft;

public interface class_7291 {
    class_2561 method_42627(); // getText
}
