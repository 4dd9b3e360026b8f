// Stand-in for Minecraft's ModelPart (intermediary class_630): a pivot and rotation.
package net.minecraft;

public class class_630 {
    public float pivotX, pivotY, pivotZ;
    public float field_3654, field_3675, field_3674; // pitch, yaw, roll

    public void method_22703(class_4587 m) { // rotate
        m.method_46416(pivotX / 16f, pivotY / 16f, pivotZ / 16f);
        if (field_3674 != 0 || field_3675 != 0 || field_3654 != 0)
            m.method_22907(new org.joml.Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
    }
}
