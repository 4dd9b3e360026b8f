/*
 * Exposes the connect screen's private text field field_2413 through citylink$status for reading.
 */
package gg.renlenia.phone.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_412;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_412.class)
public interface ConnectScreenAccessor {
    @Accessor("field_2413")
    class_2561 citylink$status();
}
