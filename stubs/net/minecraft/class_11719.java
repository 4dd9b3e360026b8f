// Stand-in for Minecraft's StyleSpriteSource (intermediary class_11719): where a style's glyphs come from.
package net.minecraft;

public interface class_11719 {
    // Font: glyphs of the font with this id
    record class_11721(class_2960 id) implements class_11719 {
    }
}
