// Stand-in for Minecraft's HeldItemFeatureRenderer (intermediary class_989).
package net.minecraft;

public class class_989<S extends class_10426, M extends class_583<S>> extends class_3887<S, M> {
    public class_989(class_3883<S, M> context) { super(context); }

    /**
     * Draws nothing here; Minecraft's draws the items held in each hand.
     */
    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) { }
}
