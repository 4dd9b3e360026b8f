// Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922): a model and its feature layers,
// drawn in the order they were added.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10017, M extends class_583<? super S>> extends class_897<T, S> implements class_3883<S, M> {
    protected final M model;
    public final List<class_3887<S, M>> features = new ArrayList<>();

    protected class_922(M model) { this.model = model; }

    @Override public M method_4038() { return model; }

    protected final boolean method_4046(class_3887<S, M> feature) { return features.add(feature); } // addFeature

    /** Draws the feature layers of one entity. */
    public void render(S state, class_4587 matrices, class_11659 queue, int light) {
        for (class_3887<S, M> f : features) f.method_4199(matrices, queue, light, state, 0f, 0f);
    }
}
