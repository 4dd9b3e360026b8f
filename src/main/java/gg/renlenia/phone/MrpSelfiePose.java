package gg.renlenia.phone;

/**
 * Selfie flag mixed into entity render states. It is set during {@code extractRenderState};
 * {@code HumanoidSelfieMixin} reads it to raise the right arm.
 */
public interface MrpSelfiePose {
    /**
     * Defaults to false until extraction sets it.
     */
    boolean mrp$isSelfiePose();

    void mrp$setSelfiePose(boolean posing);
}
