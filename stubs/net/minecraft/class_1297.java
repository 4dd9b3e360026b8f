// Stand-in for Minecraft's Entity (intermediary class_1297): position, last-tick position, rotation, size,
// world, vehicle and passengers. Only the host moves it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_1297 implements class_5568, class_1275 {
    private static int nextId = 1;
    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    class_1937 world;
    protected double x, y, z;
    public double field_6014, field_5969, field_6038, field_5971, field_5989; // prevX, prevZ, lastRenderX, lastRenderY, lastRenderZ
    protected float yaw, pitch;
    public float field_5982, field_6004; // prevYaw, prevPitch
    protected float height = 1.8f, eyeHeight = 1.62f;
    protected String name = "Entity";
    private boolean alive = true, invisible;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();

    public class_1297(class_1937 world) { this.world = world; }

    /** Host side: a move, remembering where the entity stood the tick before. */
    public void method_5814(double x, double y, double z) { // setPosition
        // Minecraft's setPosition leaves the last-tick fields alone; here each move shifts them.
        field_6014 = field_6038 = this.x; field_5971 = this.y; field_5969 = field_5989 = this.z;
        this.x = x; this.y = y; this.z = z;
    }

    public void method_5804(class_1297 vehicle) { // startRiding
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
    }

    @Override public int method_5628() { return id; }
    @Override public UUID method_5667() { return uuid; }
    @Override public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    @Override public class_2561 method_5477() { return class_2561.method_43470(name); }

    public class_1937 method_73183() { return world; } // getEntityWorld
    public class_243 method_73189() { return new class_243(x, y, z); } // getEntityPos
    public double method_23317() { return x; } // getX
    public double method_23318() { return y; } // getY
    public double method_23321() { return z; } // getZ
    public float method_36454() { return yaw; } // getYaw
    public float method_36455() { return pitch; } // getPitch
    public void method_36456(float yaw) { this.yaw = yaw; } // setYaw
    public void method_36457(float pitch) { this.pitch = pitch; } // setPitch
    /**
     * tickDelta is ignored; Minecraft blends the last and current rotation.
     */
    public float method_5705(float tickDelta) { return yaw; } // getYaw
    public float method_5695(float tickDelta) { return pitch; } // getPitch
    public float method_17682() { return height; } // getHeight
    public float method_5751() { return eyeHeight; } // getStandingEyeHeight
    public class_243 method_33571() { return new class_243(x, y + eyeHeight, z); } // getEyePos
    /**
     * tickDelta is ignored; Minecraft interpolates from the last-tick position.
     */
    public class_243 method_5836(float tickDelta) { return method_33571(); } // getCameraPosVec
    public boolean method_5805() { return alive; } // isAlive
    public boolean method_5767() { return invisible; } // isInvisible
    public boolean method_7325() { return false; } // isSpectator
    public boolean method_5765() { return vehicle != null; } // hasVehicle
    public class_1297 method_5854() { return vehicle; } // getVehicle
    public List<class_1297> method_5685() { return passengers; } // getPassengerList
    public boolean method_5794(class_1297 o) { return vehicle != null && vehicle == o.vehicle; } // isConnectedThroughVehicle
    public double method_5858(class_1297 o) { return method_73189().method_1025(o.method_73189()); } // squaredDistanceTo
    public class_5630 method_32318(int slot) { return class_5630.EMPTY; } // getStackReference

    /** The unit vector the entity looks along. */
    public class_243 method_5828(float tickDelta) { // getRotationVec
        double p = Math.toRadians(pitch), yw = Math.toRadians(-yaw);
        return new class_243(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }
}
