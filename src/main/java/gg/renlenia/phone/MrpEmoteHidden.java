package gg.renlenia.phone;

/**
 * Hidden flag mixed into entity render states. It is set while the render state is extracted, and
 * {@code submit} reads it to skip drawing the entity.
 */
public interface MrpEmoteHidden {
    /**
     * False by default until extraction sets it for the frame.
     */
    boolean mrp$isEmoteHidden();

    void mrp$setEmoteHidden(boolean hidden);
}
