// Stand-in for Minecraft's SplashOverlay (intermediary class_425): the game's loading overlay.
package net.minecraft;

public class class_425 {
    /**
     * Draws nothing here; Minecraft draws its loading overlay.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { } // render
}
