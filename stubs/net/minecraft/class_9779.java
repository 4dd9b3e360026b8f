// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779).
package net.minecraft;

public interface class_9779 {
    float method_60637(boolean ignoreFreeze); // getTickProgress
}
