// Stand-in for Minecraft's LimbAnimator (intermediary class_8080): how fast and how far the limbs swing.
package net.minecraft;

public class class_8080 {
    public float speed, pos;

    /**
     * tickDelta is ignored here; Minecraft interpolates speed and position between ticks.
     */
    public float method_48570(float tickDelta) { return speed; } // getSpeed
    public float method_48572(float tickDelta) { return pos; } // getPos
}
