// Stand-in for Minecraft's PlayerEntityRenderer (intermediary class_1007).
package net.minecraft;

public class class_1007 extends class_922<class_742, class_10055, class_591> {
    public class_1007() { super(new class_591()); }


    /**
     * Ignores light and sleeve; 24 origin vertices replace Minecraft's arm model.
     */
    public void method_4220(class_4587 m, class_11659 queue, int light, class_2960 skin, boolean sleeve) { arm(m, queue, skin); } // renderRightArm
    public void method_4221(class_4587 m, class_11659 queue, int light, class_2960 skin, boolean sleeve) { arm(m, queue, skin); } // renderLeftArm

    private void arm(class_4587 m, class_11659 queue, class_2960 skin) {
        queue.method_73483(m, class_1921.method_23576(skin), (pose, vc) -> {
            for (int i = 0; i < 24; i++) vc.method_56824(pose, 0, 0, 0);
        });
    }
}
