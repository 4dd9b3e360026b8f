package gg.renlenia.phone.mixin;

import gg.renlenia.phone.MrpEmotePreview;
import gg.renlenia.phone.MrpPhonePose;
import gg.renlenia.phone.MrpSelfiePose;

import net.minecraft.class_10034;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Overrides limb rotations after the humanoid model's {@code setupAnim}, from the selfie, emote preview and
 * phone pose values carried on the render state. require=0/expect=0 (build-time mapping can drift).
 */
@Mixin(class_572.class)
public abstract class HumanoidSelfieMixin {

    @Shadow
    public class_630 field_3401;   // right arm

    @Shadow
    public class_630 field_27433;  // left arm

    @Shadow
    public class_630 field_3392;   // right leg

    @Shadow
    public class_630 field_3397;   // left leg

    @Shadow
    public class_630 field_3398;   // head

    @Shadow
    public class_630 field_3391;   // body

    // Runs at TAIL, after vanilla's animation, so these poses are the last write.
    @Inject(method = "method_17087(Lnet/minecraft/class_10034;)V", at = @At("TAIL"), require = 0, expect = 0)
    private void mrp$selfieArm(class_10034 state, CallbackInfo ci) {
        // Selfie: raise the right arm forward toward the face.
        if (state instanceof MrpSelfiePose sp && sp.mrp$isSelfiePose()) {
            // Rotations in radians; about -1.75 brings the arm forward and up.
            field_3401.field_3654 = -1.75F;
            field_3401.field_3675 = 0.35F;
            field_3401.field_3674 = -0.35F;
        }
        // Emote preview runs after the selfie pose, so its arm values win where both set the same
        // angle.
        if (state instanceof MrpEmotePreview ep) {
            int pose = ep.mrp$emotePreview();
            if (pose != 0) {
                mrp$applyEmotePose(pose);
            }
        }
        // Phone pose is skipped while a selfie pose is active.
        if (state instanceof MrpPhonePose pp && (!(state instanceof MrpSelfiePose sp2) || !sp2.mrp$isSelfiePose())) {
            mrp$applyPhonePose(pp.mrp$phonePose());
        }
    }

    /** Emote preview poses by index; 0 leaves the model untouched. */
    @Unique
    private void mrp$applyEmotePose(int pose) {
        // Indices outside 1 to 6 change nothing.
        if (pose == 1) {
            // Both arms raised.
            field_3401.field_3654 = -2.9F;
            field_3401.field_3674 = -0.15F;
            field_27433.field_3654 = -2.9F;
            field_27433.field_3674 = 0.15F;
        } else if (pose == 2) {
            field_3401.field_3654 = -1.55F;
            field_3401.field_3675 = 0.0F;
            field_3401.field_3674 = 0.05F;
        } else if (pose == 3) {
            field_3401.field_3654 = -2.3F;
            field_3401.field_3674 = -0.5F;
        } else if (pose == 4) {
            // A leg angle of -1.45 rad swings both legs forward, about 83 degrees.
            field_3392.field_3654 = -1.45F;   // right leg
            field_3397.field_3654 = -1.45F;   // left leg
            field_3401.field_3654 = -0.3F;
            field_27433.field_3654 = -0.3F;
        } else if (pose == 5) {
            field_3391.field_3654 = 0.35F;  // body
            field_3398.field_3654 = -0.25F;  // head
            field_3392.field_3654 = -0.7F;
            field_3397.field_3654 = -0.7F;
            field_3401.field_3654 = -0.35F;
            field_27433.field_3654 = -0.35F;
        } else if (pose == 6) {
            field_3401.field_3654 = -2.3F;
            field_3401.field_3674 = -0.5F;
            field_27433.field_3654 = -0.8F;
            field_27433.field_3674 = 0.5F;
            field_3398.field_3674 = 0.2F;
        }
    }

    /** Phone poses: 1 raises the right arm high and tilts the head, 2 holds the right arm forward and tips the head. */
    @Unique
    private void mrp$applyPhonePose(int pose) {
        // Any pose besides 1 and 2 leaves the model as vanilla set it.
        if (pose == 1) {
            field_3401.field_3654 = -2.9F;
            field_3401.field_3675 = 0.0F;
            field_3401.field_3674 = 0.35F;
            field_3398.field_3674 = -0.15F;
        } else if (pose == 2) {
            field_3401.field_3654 = -1.15F;
            field_3401.field_3675 = 0.15F;
            field_3401.field_3674 = -0.12F;
            field_3398.field_3654 = 0.4F;
        }
    }

}
