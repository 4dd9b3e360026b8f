/*
 * While the camera screen is pinned, mouse wheel scrolling zooms the camera instead of reaching
 * the game's normal scroll handling. When it is not pinned, the scroll passes through unchanged.
 */
package gg.renlenia.phone.mixin;

import gg.renlenia.phone.ui.CameraScreen;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// MouseHandler.onScroll(long window, double xOffset, double yOffset)
@Mixin(class_312.class)
public class CameraScrollMixin {
    @Inject(method = "method_1598(JDD)V", at = @At("HEAD"), cancellable = true)
    private void mrp_camScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (CameraScreen.isPinned()) {
            // Only the vertical offset is used, so horizontal scrolling does not zoom. Cancelling
            // at HEAD stops vanilla from also acting on the same scroll.
            CameraScreen.pinnedZoom(yOffset);
            ci.cancel();
        }
    }
}
