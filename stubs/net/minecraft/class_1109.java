// Stand-in for Minecraft's PositionedSoundInstance (intermediary class_1109): a sound with its volume and pitch.
package net.minecraft;

public record class_1109(class_3414 sound, class_3419 category, float volume, float pitch) implements class_1113 {
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { return new class_1109(sound, class_3419.field_15250, volume, pitch); } // master

    @Override public class_2960 method_4775() { return sound.comp_3319(); }
    @Override public class_3419 method_4774() { return category; }
}
