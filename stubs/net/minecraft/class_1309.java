// Stand-in for Minecraft's LivingEntity (intermediary class_1309).
package net.minecraft;

public class class_1309 extends class_1297 {
    public final class_8080 field_42108 = new class_8080(); // limbAnimator
    public float field_6283, field_6220, field_6241, field_6259; // bodyYaw, prevBodyYaw, headYaw, prevHeadYaw
    protected float health = 20f;
    protected class_1799 mainHand = class_1799.field_8037;

    public class_1309(class_1937 world) { super(world); }

    /**
     * Always 1; Minecraft reads the scale attribute.
     */
    public float method_55693() { return 1f; } // getScale
    public float method_6032() { return health; } // getHealth
    public float method_6063() { return 20f; } // getMaxHealth
    public class_1799 method_6047() { return mainHand; } // getMainHandStack
    public void method_6122(class_1268 hand, class_1799 stack) { mainHand = stack; } // setStackInHand
}
