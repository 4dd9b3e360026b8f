package gg.renlenia.phone.mixin;

import gg.renlenia.phone.ui.CameraScreen;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While the camera is pinned, attack takes a photo, use closes the camera and held attack does nothing.
 *  {@code method_1536} = {@code startAttack}, {@code method_1590} = {@code continueAttack},
 *  {@code method_1583} = {@code startUseItem}. */
@Mixin(class_310.class)
public class CameraInputMixin {
    /**
     * Returning false reports that no attack happened, so the click only takes the photo and
     * vanilla never swings or breaks blocks.
     */
    @Inject(method = "method_1536()Z", at = @At("HEAD"), cancellable = true)
    private void mrp_camAttack(CallbackInfoReturnable<Boolean> cir) {
        if (CameraScreen.isPinned()) { CameraScreen.pinnedSnap(); cir.setReturnValue(false); }
    }

    /**
     * Cancelled so holding attack neither mines nor repeats the swing while pinned.
     */
    @Inject(method = "method_1590(Z)V", at = @At("HEAD"), cancellable = true)
    private void mrp_camContinue(boolean leftClick, CallbackInfo ci) {
        if (CameraScreen.isPinned()) ci.cancel();
    }

    /**
     * Use is consumed entirely: it closes the camera instead of using the held item.
     */
    @Inject(method = "method_1583()V", at = @At("HEAD"), cancellable = true)
    private void mrp_camUse(CallbackInfo ci) {
        if (CameraScreen.isPinned()) { CameraScreen.pinnedClose(); ci.cancel(); }
    }
}
