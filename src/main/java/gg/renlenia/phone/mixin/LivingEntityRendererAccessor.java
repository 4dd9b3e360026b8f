/*
 * Lets outside code call the renderer's layer-adding method to attach extra render layers and get
 * its boolean result.
 */
package gg.renlenia.phone.mixin;

import net.minecraft.class_3887;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
public interface LivingEntityRendererAccessor {
    // Ruft addLayer des Renderers auf
    @Invoker("method_4046")
    boolean mrp$invokeAddLayer(class_3887<?, ?> layer);
}
