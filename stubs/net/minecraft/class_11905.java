// Stand-in for Minecraft's CharInput (intermediary class_11905): one typed character.
package net.minecraft;

public record class_11905(int codepoint, int modifiers) {
    public String method_74226() { return Character.toString(codepoint); } // asString
    public boolean method_74227() { return codepoint >= 32 && codepoint != 127 && codepoint != 167; } // isValidChar
}
