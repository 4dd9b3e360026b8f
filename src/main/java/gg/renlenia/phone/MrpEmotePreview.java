package gg.renlenia.phone;

/** Emote preview pose mixed into entity render states. It is set during {@code extractRenderState} and
 *  {@code HumanoidSelfieMixin} reads it when posing the limbs. 0 = none. */
public interface MrpEmotePreview {
    /**
     * Zero means no preview; nonzero values select a pose index.
     */
    int mrp$emotePreview();

    void mrp$setEmotePreview(int pose);
}
