// Stand-in for the player animation library's PlayerAnimationAccess: the event that gives each player
// its animation stack.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import java.util.Map;
import java.util.TreeMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_742;

public final class PlayerAnimationAccess {
    public static final Event<AnimationRegister> REGISTER_ANIMATION_EVENT =
        new Event<>(l -> (p, s) -> { for (AnimationRegister e : l) e.registerAnimation(p, s); });

    public interface AnimationRegister { void registerAnimation(class_742 player, AnimationStack stack); }

    /** The layers of one player, by priority. */
    public static final class AnimationStack {
        public final Map<Integer, IAnimation> layers = new TreeMap<>();

        /**
         * Here a second layer at an already used priority replaces the first; the library's stack
         * keeps both.
         */
        public void addAnimLayer(int priority, IAnimation layer) { layers.put(priority, layer); }
    }
}
