// Stand-in for Minecraft's ResourcePackCompatibility (intermediary class_3281). The constants are not named
// by the mod and stand under their Yarn names.
package net.minecraft;

public enum class_3281 {
    TOO_OLD, TOO_NEW, COMPATIBLE;

    public boolean method_14437() { return this == COMPATIBLE; } // isCompatible
}
