// Stand-in for the player animation library's ModifierLayer: a layer that plays the animation it holds.
package com.zigythebird.playeranimcore.animation.layered;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;

    public ModifierLayer(T animation) { this.animation = animation; }

    public T getAnimation() { return animation; }

    @Override
    public boolean isActive() { return animation != null && animation.isActive(); }
}
