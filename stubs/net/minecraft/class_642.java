// Stand-in for Minecraft's ServerInfo (intermediary class_642).
package net.minecraft;

public class class_642 {
    public final String name, address;
    public final class_8678 type;

    public class_642(String name, String address, class_8678 type) { this.name = name; this.address = address; this.type = type; }

    // ServerType
    public enum class_8678 {
        LAN, // not named by the mod
        REALM, // not named by the mod
        field_45611; // OTHER
    }
}
