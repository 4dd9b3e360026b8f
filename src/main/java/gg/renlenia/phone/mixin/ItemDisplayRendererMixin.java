/*
 * Draws a vehicle model in place of an item display through two hooks that share the render state,
 * cast to VehicleRenderState. After each state update, the first hook stores the key from
 * VehicleRenderBridge.detect, the colors from PhoneData, the tick-interpolated position and yaw,
 * and a steering angle only when a key exists. The submit hook reads those values back, so the
 * update must already have filled the same state object.
 */
package gg.renlenia.phone.mixin;

import gg.renlenia.phone.net.PhoneData;
import gg.renlenia.phone.render.IrisCompat;
import gg.renlenia.phone.render.VehicleRenderBridge;
import gg.renlenia.phone.render.VehicleRenderState;

import net.minecraft.class_10038;
import net.minecraft.class_11659;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_8113;
import net.minecraft.class_8138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Erkennt Item-Displays, die ein Fahrzeug darstellen, merkt sich Position, Farben
 * und Lenkwinkel im Render-State und zeichnet statt des Items das Fahrzeugmodell.
 */
@Mixin(class_8138.class_8140.class)
public class ItemDisplayRendererMixin {

    @Inject(
        method = "method_62408(Lnet/minecraft/class_8113$class_8122;Lnet/minecraft/class_10038;F)V", // updateRenderState
        at = @At("TAIL")
    )
    private void mrp_detectVehicle(class_8113.class_8122 display,
                                   class_10038 state, float partialTick, CallbackInfo ci) {
        // The cast throws ClassCastException if the state object does not implement
        // VehicleRenderState.
        VehicleRenderState vs = (VehicleRenderState) state;
        vs.mrp_setVehicleKey(VehicleRenderBridge.INSTANCE.detect(display));
        // Colors are looked up and stored even when no vehicle key was detected.
        vs.mrp_setCols(PhoneData.INSTANCE.vehicleColorsFor(display.method_5628()));

        // Position und Gierwinkel zwischen letztem und aktuellem Tick interpolieren
        double px = class_3532.method_16436(partialTick, display.field_6038, display.method_23317());
        // Each axis mixes the previous and current value by partialTick; for example, 0.25 with
        // previous 10 and current 14 gives 11.
        double py = class_3532.method_16436(partialTick, display.field_5971, display.method_23318());
        double pz = class_3532.method_16436(partialTick, display.field_5989, display.method_23321());
        float pyaw = class_3532.method_17821(partialTick, display.field_5982, display.method_36454());
        vs.mrp_setPos(px, py, pz, pyaw);
        // Without a key, the steering value is not updated and keeps whatever the state held
        // before.
        if (vs.mrp_getVehicleKey() != null) vs.mrp_setSteer(VehicleRenderBridge.INSTANCE.computeSteerDeg(display));
    }

    @Inject(
        method = "method_49055(Lnet/minecraft/class_10038;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IF)V", // submit
        at = @At("HEAD"),
        cancellable = true
    )
    private void mrp_renderVehicle(class_10038 state, class_4587 poseStack,
                                   class_11659 collector, int light, float partialTick, CallbackInfo ci) {
        VehicleRenderState vs = (VehicleRenderState) state;
        String key = vs.mrp_getVehicleKey();
        // A null key means no vehicle was detected, so the method returns without cancelling and
        // the item draws normally.
        if (key == null) return;
        // Im Iris-Schatten-Pass normal weiterrendern lassen
        if (IrisCompat.isRenderingShadows()) return;
        boolean rendered = VehicleRenderBridge.INSTANCE.submit(
            key,
            vs.mrp_getX(), vs.mrp_getY(), vs.mrp_getZ(), vs.mrp_getYaw(),
            collector, light, vs.mrp_getCols(), vs.mrp_getSteer()
        );
        if (rendered) {
            // Cancelling only on success leaves the plain item visible whenever the bridge cannot
            // draw the model.
            ci.cancel();
        }
    }
}
