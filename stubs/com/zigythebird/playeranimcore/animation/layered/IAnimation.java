// Stand-in for the player animation library's IAnimation: one animation layer of a player.
package com.zigythebird.playeranimcore.animation.layered;

public interface IAnimation {
    boolean isActive();
}
