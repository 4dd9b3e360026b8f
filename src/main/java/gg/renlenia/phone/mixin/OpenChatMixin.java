/*
 * When the phone feature is enabled, opens ChatScreen2 instead and cancels the original method;
 * when it is disabled, the original runs unchanged.
 */
package gg.renlenia.phone.mixin;

import gg.renlenia.phone.net.PhoneData;
import gg.renlenia.phone.ui.ChatScreen2;

import net.minecraft.class_310;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class OpenChatMixin {

    @Inject(method = "method_29041(Lnet/minecraft/class_338$class_11732;)V",
            at = @At("HEAD"), cancellable = true)
    private void mrp_openOwnChat(class_338.class_11732 method, CallbackInfo ci) {
        if (PhoneData.INSTANCE.getEnabled()) {
            // The flag is true only when the requested chat mode is field_62005; every other mode
            // gives false.
            ChatScreen2.Companion.openWith(method == class_338.class_11732.field_62005);
            // Cancelling at HEAD stops the original method body from running at all.
            ci.cancel();
        }
    }
}
