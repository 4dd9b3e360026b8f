/*
 * Records the field of view the game renderer computes into CameraProjection.setFov. It reads the
 * value at RETURN, so it sees the final result without changing it.
 */
package gg.renlenia.phone.mixin;

import gg.renlenia.phone.ui.CameraProjection;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// GameRenderer.getFov(Camera, float partialTicks, boolean applyEffects)
@Mixin(class_757.class)
public abstract class GameRendererFovMixin {
    @Inject(method = "method_3196", at = @At("RETURN"), require = 0, expect = 0)
    private void mrp$captureFov(class_4184 camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Float> cir) {
        // Calls with the last flag false are ignored, so CameraProjection keeps the value from the
        // latest call where it was true.
        if (useFovSetting) CameraProjection.setFov(cir.getReturnValue());
    }
}
