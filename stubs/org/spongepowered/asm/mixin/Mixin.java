// Stand-in for Mixin's @Mixin annotation (the real loader applies mixins; nothing here does).
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value() default {};
}
