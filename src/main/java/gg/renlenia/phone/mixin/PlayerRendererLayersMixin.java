package gg.renlenia.phone.mixin;

import gg.renlenia.phone.render.MouthLayer;
import gg.renlenia.phone.render.PhonePoseLayer;

import net.minecraft.class_1007;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every player renderer the game makes the talking-mouth and phone-in-hand layers, through the
 * renderer's own addLayer (see LivingEntityRendererAccessor).
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererLayersMixin {

    /**
     * Runs at TAIL, so both layers are added after the constructor has built the renderer's own
     * layers.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void mrp$addLayers(CallbackInfo ci) {
        // The cast goes through Object because the compiler does not know that this mixin class
        // becomes class_1007 at runtime.
        class_1007 self = (class_1007) (Object) this;
        LivingEntityRendererAccessor renderer = (LivingEntityRendererAccessor) this;
        // The mouth layer is added before the phone pose layer, so it comes first in the
        // renderer's layer list.
        renderer.mrp$invokeAddLayer(new MouthLayer(self));
        renderer.mrp$invokeAddLayer(new PhonePoseLayer(self));
    }
}
