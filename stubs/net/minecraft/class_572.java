// Stand-in for Minecraft's BipedEntityModel (intermediary class_572): head, body, arms and legs.
package net.minecraft;

public class class_572<T extends class_10034> extends class_583<T> {
    public final class_630 field_3398 = new class_630(), field_3391 = new class_630(); // head, body
    public final class_630 field_3401 = new class_630(), field_27433 = new class_630(); // rightArm, leftArm
    public final class_630 field_3392 = new class_630(), field_3397 = new class_630(); // rightLeg, leftLeg

    public class_572() {
        field_3401.pivotX = -5; field_3401.pivotY = 2;
        field_27433.pivotX = 5; field_27433.pivotY = 2;
        field_3392.pivotX = -1.9f; field_3392.pivotY = 12;
        field_3397.pivotX = 1.9f; field_3397.pivotY = 12;
    }

    public void method_72859(T state, class_1306 arm, class_4587 m) { // setArmAngle
        (arm == class_1306.field_6183 ? field_3401 : field_27433).method_22703(m);
    }
}
