package gg.renlenia.phone.render;

/**
 * Zusätzliche Fahrzeugdaten im Render-State eines Item-Displays.
 */
public interface VehicleRenderState {
    String mrp_getVehicleKey();
    void mrp_setVehicleKey(String key);

    // Interpolierte Position und Gierwinkel des Displays
    double mrp_getX();
    double mrp_getY();
    double mrp_getZ();
    float  mrp_getYaw();
    void   mrp_setPos(double x, double y, double z, float yaw);

    int[] mrp_getCols();

    void mrp_setCols(int[] cols);

    float mrp_getSteer(); void mrp_setSteer(float steer);
}
