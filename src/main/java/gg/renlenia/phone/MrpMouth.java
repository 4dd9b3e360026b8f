package gg.renlenia.phone;

/** Mouth talking flag and style mixed into entity render states during {@code extractRenderState}. */
public interface MrpMouth {
    boolean mrp$isMouthTalking();

    void mrp$setMouthTalking(boolean talking);

    /**
     * Style is an index; its meaning lies with the code that reads it.
     */
    int mrp$mouthStyle();

    void mrp$setMouthStyle(int style);
}
