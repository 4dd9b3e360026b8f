package gg.renlenia.phone;

/** Phone pose mixed into entity render states.
 *  {@code extractRenderState} captures the player's {@link gg.renlenia.phone.ui.PhonePoseState} pose;
 *  {@code HumanoidSelfieMixin} applies it in {@code setupAnim}. */
public interface MrpPhonePose {
    /** 0 = none; 1 and 2 select an arm pose. */
    int mrp$phonePose();

    /**
     * Written once per extraction, so a stale pose never outlives a frame.
     */
    void mrp$setPhonePose(int pose);
}
