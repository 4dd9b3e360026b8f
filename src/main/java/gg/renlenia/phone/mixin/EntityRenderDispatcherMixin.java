package gg.renlenia.phone.mixin;

import gg.renlenia.phone.EmoteHideState;
import gg.renlenia.phone.MrpEmoteHidden;
import gg.renlenia.phone.MrpEmotePreview;
import gg.renlenia.phone.MrpMouth;
import gg.renlenia.phone.MrpPhonePose;
import gg.renlenia.phone.MrpSelfiePose;
import gg.renlenia.phone.ui.EmotePreviewState;
import gg.renlenia.phone.ui.MouthState;
import gg.renlenia.phone.ui.PhonePoseState;
import gg.renlenia.phone.ui.PlayerPlates;
import gg.renlenia.phone.ui.RenderGuard;
import gg.renlenia.phone.ui.SelfiePoseState;

import java.util.UUID;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extract-time tagging of entity render states.
 *   - extraction tags the state from EmoteHideState, the selfie/phone pose, mouth, name plate and emote preview state.
 *   - submit skips drawing an entity whose state is tagged hidden.
 */
@Mixin(class_898.class)
public abstract class EntityRenderDispatcherMixin {

    @Inject(method = "method_72977", at = @At("RETURN"), require = 0, expect = 0)
    private void mrp$tagLocalEmote(class_1297 entity, float partialTicks, CallbackInfoReturnable<class_10017> cir) {
        // A disabled guard skips all tagging, leaving the state's default values.
        if (!RenderGuard.enabled("extract-entity")) {
            return;
        }
        try {
            mrp$tagLocalEmote0(entity, cir);
        } catch (Throwable t) {
            // Any failure is reported to the guard instead of breaking entity extraction.
            RenderGuard.fail("extract-entity", t);
        }
    }

    private void mrp$tagLocalEmote0(class_1297 entity, CallbackInfoReturnable<class_10017> cir) {
        // The fresh state from the vanilla method is tagged before it is returned to the caller.
        class_10017 state = cir.getReturnValue();
        if (state instanceof MrpEmoteHidden hidden) {
            // Written on every extraction, false included, so a state object never keeps an
            // earlier frame's flag.
            hidden.mrp$setEmoteHidden(EmoteHideState.isHidden(entity.method_5667()));
        }
        // Selfie and phone poses for this entity, applied to the arms by HumanoidSelfieMixin.
        if (state instanceof MrpSelfiePose sp) {
            sp.mrp$setSelfiePose(SelfiePoseState.INSTANCE.isPosing(entity.method_5667()));
        }
        if (state instanceof MrpPhonePose pp) {
            pp.mrp$setPhonePose(PhonePoseState.INSTANCE.poseOf(entity.method_5667()));
        }
        // Mouth animation: copy the talking flag and style to the state.
        if (state instanceof MrpMouth mm) {
            UUID u = entity.method_5667();
            mm.mrp$setMouthTalking(MouthState.INSTANCE.isTalking(u));
            mm.mrp$setMouthStyle(MouthState.INSTANCE.styleIndexOf(u));
        }
        // Hide the vanilla render when PlayerPlates suppresses it for this entity.
        if (state instanceof MrpEmoteHidden plate && PlayerPlates.suppressVanilla(entity)) {
            // Only ever sets hidden; it never clears the emote flag set above.
            plate.mrp$setEmoteHidden(true);
        }
        // Emote preview: only the local player carries the preview pose; other entities get 0.
        if (state instanceof MrpEmotePreview ep) {
            // Identity comparison with the local player; on a null local player no entity matches.
            boolean local = class_310.method_1551().field_1724 == entity;
            int pv = local ? EmotePreviewState.pose : 0;
            ep.mrp$setEmotePreview(pv);
            // Un-hide the player so the previewed pose is visible.
            if (pv != 0 && state instanceof MrpEmoteHidden eh) {
                eh.mrp$setEmoteHidden(false);
            }
        }
    }

    @Inject(method = "method_72976", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void mrp$skipLocalEmote(class_10017 state, class_12075 cameraRenderState, double camX, double camY, double camZ, class_4587 poseStack, class_11659 submitNodeCollector, CallbackInfo ci) {
        try {
            // Cancelling at the head skips the whole submit for this entity.
            if (state instanceof MrpEmoteHidden hidden && hidden.mrp$isEmoteHidden()) {
                ci.cancel();
            }
        } catch (Throwable t) {
            // On failure the entity still renders, because the cancel never happened.
            RenderGuard.fail("submit-entity", t);
        }
    }
}
