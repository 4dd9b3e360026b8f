// Stand-in for Minecraft's MathHelper (intermediary class_3532).
package net.minecraft;

public class class_3532 {
    public static float method_15393(float deg) { float d = deg % 360f; if (d >= 180f) d -= 360f; if (d < -180f) d += 360f; return d; } // wrapDegrees
    public static float method_15381(float a, float b) { return method_15393(b - a); } // subtractAngles
    public static double method_16436(double t, double a, double b) { return a + t * (b - a); } // lerp
    public static float method_17821(float t, float a, float b) { return a + t * method_15393(b - a); } // lerpAngleDegrees
}
