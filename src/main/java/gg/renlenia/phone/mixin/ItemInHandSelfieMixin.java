package gg.renlenia.phone.mixin;

import gg.renlenia.phone.MrpSelfiePose;

import net.minecraft.class_10426;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the held item while the render state is in the selfie pose.
 *
 * `require = 0, expect = 0` so the mixin still applies if the target method
 * is not found; the item is then simply not hidden.
 */
@Mixin(class_989.class)
public abstract class ItemInHandSelfieMixin {

    @Inject(
        method = "method_17162(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10426;FF)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        expect = 0
    )
    private void mrp$hideItemDuringSelfie(class_4587 pose, class_11659 collector, int light,
                                          class_10426 state, float yRot, float xRot,
                                          CallbackInfo ci) {
        // The pattern match also skips render states that do not implement MrpSelfiePose, so those
        // states keep their item.
        if (state instanceof MrpSelfiePose sp && sp.mrp$isSelfiePose()) {
            // Cancelling at the head skips the whole held-item draw for this frame, for both
            // hands.
            ci.cancel();
        }
    }
}
