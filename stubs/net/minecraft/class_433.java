// Stand-in for Minecraft's GameMenuScreen (intermediary class_433): the game's own pause menu, with its options button.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * showMenu ignored; Minecraft's false hides buttons.
     */
    public class_433(boolean showMenu) { super(class_2561.method_43471("menu.game")); }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.options"), b -> field_22787.method_1507(new class_429(this, field_22787.field_1690))).method_46434(field_22789 / 2 - 102, field_22790 / 4 + 80, 98, 20).method_46431());
    }
}
