// Stand-in for Minecraft's Camera (intermediary class_4184): where the view is and which way it looks.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float yaw;
    private class_1297 focused;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f horizontal = new Vector3f(0, 0, -1), vertical = new Vector3f(0, 1, 0), diagonal = new Vector3f(-1, 0, 0);

    /** Follows the focused entity's eyes (first person). */
    public void method_19321(class_1922 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) { // update
        // The area, thirdPerson and inverseView arguments are ignored and the view stays at the
        // eyes; Minecraft's camera moves behind or in front of the entity in third person.
        this.focused = focused;
        method_19325(focused.method_5705(tickDelta), focused.method_5695(tickDelta));
        class_243 eye = focused.method_33571();
        method_19327(eye.field_1352, eye.field_1351, eye.field_1350);
    }

    protected void method_19325(float yaw, float pitch) { // setRotation
        this.yaw = yaw;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), -(float) Math.toRadians(pitch), 0f);
        new Vector3f(0, 0, -1).rotate(rotation, horizontal);
        new Vector3f(0, 1, 0).rotate(rotation, vertical);
        new Vector3f(-1, 0, 0).rotate(rotation, diagonal);
    }

    protected void method_19327(double x, double y, double z) { pos = new class_243(x, y, z); } // setPos

    public class_243 method_19326() { return pos; } // getPos
    public float method_19330() { return yaw; } // getYaw
    public class_1297 method_19331() { return focused; } // getFocusedEntity
    public Vector3f method_19335() { return horizontal; } // getHorizontalPlane
    public Vector3f method_19336() { return vertical; } // getVerticalPlane
    public Vector3f method_35689() { return diagonal; } // getDiagonalPlane
}
