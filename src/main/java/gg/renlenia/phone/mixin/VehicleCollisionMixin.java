package gg.renlenia.phone.mixin;

import gg.renlenia.phone.phys.VehicleCollision;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_265;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Parked vehicle models are display entities without a hitbox: their boxes join the shapes that an
 * entity's movement collides with (findCollisionsForMovement), so players cannot walk through them.
 */
@Mixin(class_1297.class)
public abstract class VehicleCollisionMixin {

    @Inject(method = "method_59920(Lnet/minecraft/class_1297;Lnet/minecraft/class_1937;Ljava/util/List;Lnet/minecraft/class_238;)Ljava/util/List;",
            at = @At("RETURN"), cancellable = true)
    private static void mrp$vehicleShapes(class_1297 entity, class_1937 world, List<class_265> regular, class_238 moving,
                                          CallbackInfoReturnable<List<class_265>> cir) {
        // With no entity, the game's own shapes are returned unchanged.
        if (entity == null) return;
        // The result is copied before the vehicle boxes are added, so the list the game returned
        // is never modified.
        List<class_265> out = new ArrayList<>(cir.getReturnValue());
        // Only the moving box and the entity are passed in; the regular shapes are already in the
        // copy.
        VehicleCollision.INSTANCE.addShapes(out, moving, entity);
        cir.setReturnValue(out);
    }
}
