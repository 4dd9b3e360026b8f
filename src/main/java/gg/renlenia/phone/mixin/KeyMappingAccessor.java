package gg.renlenia.phone.mixin;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Makes the default key of a key mapping settable.
 */
@Mixin(class_304.class)
public interface KeyMappingAccessor {

    @Mutable
    @Accessor("field_1654")
    void mrp_setDefaultKey(class_3675.class_306 defaultKey);
}
