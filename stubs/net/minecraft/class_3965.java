// Stand-in for Minecraft's BlockHitResult (intermediary class_3965).
package net.minecraft;

/**
 * Keeps only a missed flag, unlike Minecraft, whose block hit also carries the hit position, side
 * and block position.
 */
public class class_3965 extends class_239 {
    private final boolean missed;

    public class_3965(boolean missed) { this.missed = missed; }

    @Override public class_239.class_240 method_17783() { return missed ? class_239.class_240.field_1333 : class_239.class_240.field_1332; }
}
