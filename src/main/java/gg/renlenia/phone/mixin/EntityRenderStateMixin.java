/*
 * Adds six per-state fields to every entity render state for EntityRenderDispatcherMixin's
 * extraction hook to fill. The same object is then cast to each interface by its readers. The
 * submit hook reads the hidden flag, and HumanoidSelfieMixin reads the selfie, preview and phone
 * pose values. Each accessor is a plain field read or write with no checks.
 */
package gg.renlenia.phone.mixin;

import gg.renlenia.phone.MrpEmoteHidden;
import gg.renlenia.phone.MrpEmotePreview;
import gg.renlenia.phone.MrpMouth;
import gg.renlenia.phone.MrpPhonePose;
import gg.renlenia.phone.MrpSelfiePose;

import net.minecraft.class_10017;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Backing fields for the per-entity flags that {@link gg.renlenia.phone.mixin.EntityRenderDispatcherMixin} writes
 * during extraction and the render mixins read.
 */
@Mixin(class_10017.class)
public abstract class EntityRenderStateMixin implements MrpEmoteHidden, MrpSelfiePose, MrpEmotePreview, MrpPhonePose, MrpMouth {
    /**
     * Until written, every field keeps its Java default of false or 0. For hidden, selfie, preview
     * and phone pose, that default means no hiding and no pose.
     */
    @Unique
    private boolean mrp$emoteHidden;

    @Unique
    private boolean mrp$selfiePose;

    @Unique
    private int mrp$emotePreview;

    @Unique
    private int mrp$phonePose;

    @Unique
    private boolean mrp$mouthTalking;

    @Unique
    private int mrp$mouthStyle;

    @Override
    public boolean mrp$isEmoteHidden() {
        return mrp$emoteHidden;
    }

    @Override
    public void mrp$setEmoteHidden(boolean hidden) {
        this.mrp$emoteHidden = hidden;
    }

    @Override
    public boolean mrp$isSelfiePose() {
        return mrp$selfiePose;
    }

    @Override
    public void mrp$setSelfiePose(boolean posing) {
        this.mrp$selfiePose = posing;
    }

    @Override
    public int mrp$emotePreview() {
        return mrp$emotePreview;
    }

    @Override
    public void mrp$setEmotePreview(int pose) {
        this.mrp$emotePreview = pose;
    }

    @Override
    public int mrp$phonePose() {
        return mrp$phonePose;
    }

    @Override
    public void mrp$setPhonePose(int pose) {
        this.mrp$phonePose = pose;
    }

    @Override
    public boolean mrp$isMouthTalking() {
        return mrp$mouthTalking;
    }

    @Override
    public void mrp$setMouthTalking(boolean talking) {
        this.mrp$mouthTalking = talking;
    }

    @Override
    public int mrp$mouthStyle() {
        return mrp$mouthStyle;
    }

    @Override
    public void mrp$setMouthStyle(int style) {
        this.mrp$mouthStyle = style;
    }
}
