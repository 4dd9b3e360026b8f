/*
 * Adds vehicle data to the class_10038 render state through VehicleRenderState. This covers a key,
 * a position with yaw, a cols array and a steer value in degrees. Fields stay null or 0 until
 * their setters run.
 */
package gg.renlenia.phone.mixin;

import gg.renlenia.phone.render.VehicleRenderState;

import net.minecraft.class_10038;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10038.class)
public class ItemDisplayRenderStateMixin implements VehicleRenderState {
    @Unique private String mrp_vehicleKey;
    @Unique private double mrp_x, mrp_y, mrp_z; @Unique private float mrp_yaw;
    /**
     * mrp_setCols stores the caller's array itself, so later changes to that array show through
     * mrp_getCols.
     */
    @Unique private int[] mrp_cols; @Unique private float mrp_steer;
    @Override public String mrp_getVehicleKey() { return mrp_vehicleKey; }
    @Override public void mrp_setVehicleKey(String key) { mrp_vehicleKey = key; }
    @Override public int[] mrp_getCols() { return mrp_cols; }
    @Override public void mrp_setCols(int[] cols) { mrp_cols = cols; }
    @Override public float mrp_getSteer() { return mrp_steer; }
    @Override public void mrp_setSteer(float deg) { mrp_steer = deg; }
    @Override public double mrp_getX() { return mrp_x; }
    @Override public double mrp_getY() { return mrp_y; }
    @Override public double mrp_getZ() { return mrp_z; }
    @Override public float mrp_getYaw() { return mrp_yaw; }
    /**
     * Position and yaw have no separate setters and are always written together here.
     */
    @Override public void mrp_setPos(double x, double y, double z, float yaw) { mrp_x = x; mrp_y = y; mrp_z = z; mrp_yaw = yaw; }
}
