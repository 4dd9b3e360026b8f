// Stand-in for the player animation library's PlayerAnimationFrame: a fixed pose of the body parts
// (rotations in radians), applied while isActive().
package com.zigythebird.playeranimcore.animation.layered;

public abstract class PlayerAnimationFrame implements IAnimation {
    public final Part head = new Part(), body = new Part(), rightArm = new Part(), leftArm = new Part(),
        rightLeg = new Part(), leftLeg = new Part();

    public static class Part {
        public float rotX, rotY, rotZ, bend;
    }
}
