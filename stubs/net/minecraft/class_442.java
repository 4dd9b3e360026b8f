// Stand-in for Minecraft's TitleScreen (intermediary class_442): the game's own main menu.
package net.minecraft;

public class class_442 extends class_437 {
    /**
     * No menu buttons here, unlike Minecraft's.
     */
    public class_442() { super(class_2561.method_43471("narrator.screen.title")); }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25300(field_22793, "Minecraft", field_22789 / 2, 30, -1);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public boolean method_25422() { return false; }
}
