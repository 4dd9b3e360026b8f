// Stand-in for Minecraft's AffineTransformation (intermediary class_4590).
package net.minecraft;

import org.joml.Vector3f;

public record class_4590(Vector3f translation) {
    public Vector3f method_35865() { return translation; } // getTranslation
}
