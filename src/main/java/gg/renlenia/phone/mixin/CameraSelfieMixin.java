package gg.renlenia.phone.mixin;

import gg.renlenia.phone.ui.CameraScreen;
import gg.renlenia.phone.ui.SelfiePoseState;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In selfie mode: cap the third-person camera distance, and place the camera in front of the player's eyes
 * facing back at them - both from the live eye position.
 */
@Mixin(class_4184.class)
public abstract class CameraSelfieMixin {
    @Shadow
    protected abstract void method_19325(float yRot, float xRot);   // setRotation

    @Shadow
    protected abstract void method_19327(double x, double y, double z); // setPosition

    @Shadow
    public abstract class_1297 method_19331();  // getEntity

    // Cap the zoom distance while the selfie camera is active.
    // require=0: if the target doesn't resolve, the injection is skipped.
    @Inject(method = "getMaxZoom(D)D", at = @At("RETURN"), cancellable = true, require = 0, expect = 0)
    private void mrp_selfieZoom(double startingDistance, CallbackInfoReturnable<Double> cir) {
        if (SelfiePoseState.INSTANCE.cameraActive()) {
            // Only lowers the distance: a vanilla result under 0.55 is kept, so walls still pull
            // the camera in.
            cir.setReturnValue(Math.min(cir.getReturnValueD(), 0.55));
        }
    }

    // After vanilla has set the camera position/rotation, move the camera in front of the eyes and turn it
    // back toward the player. require=0: a missing mapping must not prevent launch.
    @Inject(method = "method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V", at = @At("TAIL"),
            require = 0, expect = 0)
    private void mrp_selfieCam(
        // Yarn: update(BlockView area, Entity focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta)
        class_1922 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci
    ) {
        // Outside selfie mode vanilla placement stays untouched.
        if (!SelfiePoseState.INSTANCE.cameraActive()) return;
        class_1297 cam = method_19331();   // getEntity (focused entity)
        if (cam == null) return;
        float yaw = cam.method_5705(tickDelta);    // getYRot
        float pitch = cam.method_5695(tickDelta);  // getXRot
        class_243 eyes = cam.method_5836(tickDelta);    // getEyePosition

        // Yaw 90 gives forward (-1, 0, 0) and right (0, 0, 1); pitch 0 keeps fy at 0.
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        // MC forward: yaw 0 = +Z (south), +pitch = looking down → forward = (-sin(yaw)cos(p), -sin(p), cos(yaw)cos(p)).
        double fx = -Math.sin(yr) * Math.cos(pr), fy = -Math.sin(pr), fz = Math.cos(yr) * Math.cos(pr);
        double rx = Math.cos(yr), rz = Math.sin(yr);   // right = horizontal perpendicular (yaw + 90°)

        // Camera a short distance in front of the eyes, slightly to the side and below eye level, facing back.
        boolean call = CameraScreen.callSelfieActive();
        // Calls sit slightly further out.
        double dist = call ? 1.0  : 0.95;
        // Negative side moves the camera toward the player's left.
        double side = -0.15;
        // Keep the camera below the eye line; calls drop slightly less.
        double drop = call ? 0.11 : 0.12;

        double px = eyes.field_1352 + fx * dist + rx * side;
        // Drop is applied on world Y, not along the look direction, so it stays vertical at any
        // pitch.
        double py = eyes.field_1351 + fy * dist - drop;
        double pz = eyes.field_1350 + fz * dist + rz * side;

        // Yaw plus 180 and negated pitch point the camera along the reverse of forward, back at
        // the eyes.
        method_19325(yaw + 180.0F, -pitch);   // setRotation: turn to face the player
        // Rotation is set before position; both are final since this runs at TAIL.
        method_19327(px, py, pz);             // setPosition
    }
}
