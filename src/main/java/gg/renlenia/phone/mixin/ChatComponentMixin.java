package gg.renlenia.phone.mixin;

import gg.renlenia.phone.net.PhoneData;
import gg.renlenia.phone.ui.ChatStore;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hide the vanilla chat overlay while the phone is enabled, and capture every message the overlay adds. */
@Mixin(class_338.class)
public class ChatComponentMixin {

    @Inject(method = "method_1805(Lnet/minecraft/class_332;IIIZ)V", at = @At("HEAD"), cancellable = true)
    private void mrp_hideVanillaChat(class_332 g, int tickCount, int mouseX, int mouseY, boolean focused, CallbackInfo ci) {
        // Only rendering is skipped; message capture below still runs.
        if (PhoneData.INSTANCE.getEnabled()) ci.cancel();
    }

    /** Capture each chat line added to the overlay into the store. */
    @Inject(method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V", at = @At("HEAD"))
    private void mrp_capture(class_2561 message, class_7469 signature, class_7591 tag, CallbackInfo ci) {
        // Messages that arrive while the phone is disabled are not stored, so the store holds only
        // lines seen while enabled.
        if (!PhoneData.INSTANCE.getEnabled() || message == null) return;
        ChatStore.INSTANCE.add(message);
    }
}
