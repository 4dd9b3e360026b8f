package gg.renlenia.phone.mixin;

import gg.renlenia.phone.net.PhoneData;
import gg.renlenia.phone.weapon.WeaponClient;
import gg.renlenia.phone.weapon.WeaponRenderer;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the first-person main-hand item when it matches the current weapon
 * ([gg.renlenia.phone.weapon.WeaponClient.matchesHeld]).
 *
 * The vanilla item is hidden (we cancel the method) whenever the weapon render
 * succeeds, so you never see a double render.
 */
@Mixin(class_759.class)
public abstract class ItemInHandWeaponMixin {

    @Inject(method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            expect = 0)
    private void mrp$renderWeapon(class_742 player, float partialTick, float pitch,
                                  class_1268 hand, float swingProgress, class_1799 stack,
                                  float equipProgress, class_4587 poseStack,
                                  class_11659 collector, int light,
                                  CallbackInfo ci) {
        // The checks go from cheapest to most specific, and any failed check leaves vanilla
        // rendering unchanged.
        if (!PhoneData.INSTANCE.getEnabled()) return;
        // Only the main hand is replaced, so the off-hand item is always drawn normally.
        if (hand != class_1268.field_5808) return;
        // An empty hand never matches a weapon, so it is skipped before the weapon lookup.
        if (stack.method_7960()) return;
        if (!WeaponClient.INSTANCE.hasWeapon()) return;
        if (!WeaponClient.INSTANCE.matchesHeld(stack)) return;
        // When render reports false, vanilla draws the item, so a failed weapon draw still leaves
        // something visible.
        if (WeaponRenderer.INSTANCE.render(poseStack, collector, light)) {
            ci.cancel(); // render fired → hide vanilla hand item for this frame
        }
    }
}
