/*
 * Draws the loading overlay on the same graphics context after the target class's own method_25394
 * drawing.
 */
package gg.renlenia.phone.mixin;

import gg.renlenia.phone.ui.LoadingOverlay;

import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_425.class)
public abstract class MojangOverlayMixin {

    /**
     * The TAIL injection runs after the original body, so the overlay is painted last and lies on
     * top; mouse position and delta are not used.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void citylink$drawLoadingOnTop(class_332 guiGraphics,
                                           int mouseX, int mouseY, float delta,
                                           CallbackInfo ci) {
        LoadingOverlay.INSTANCE.renderOverMojang(guiGraphics);
    }
}
