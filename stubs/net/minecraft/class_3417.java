// Stand-in for Minecraft's SoundEvents (intermediary class_3417): the game sounds this mod plays.
package net.minecraft;

public class class_3417 {
    public static final class_6880<class_3414> field_15015 = entry("ui.button.click"); // UI_BUTTON_CLICK
    public static final class_6880<class_3414> field_14622 = entry("block.note_block.pling"); // BLOCK_NOTE_BLOCK_PLING
    public static final class_6880<class_3414> field_15204 = entry("block.note_block.hat"); // BLOCK_NOTE_BLOCK_HAT
    public static final class_3414 field_15008 = event("block.note_block.bass"); // deny
    public static final class_3414 field_14709 = event("entity.experience_orb.pickup"); // reveal

    private static class_3414 event(String path) { return class_3414.method_47908(class_2960.method_60656(path)); }
    private static class_6880<class_3414> entry(String path) { return new class_6880<>(event(path)); }
}
