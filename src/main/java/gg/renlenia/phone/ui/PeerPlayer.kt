package gg.renlenia.phone.ui

import com.mojang.authlib.GameProfile
import net.minecraft.class_1664
import net.minecraft.class_638
import net.minecraft.class_745
import net.minecraft.class_8685
import java.util.UUID

// Stand-in remote player. `method_74091` always returns true so every model part is shown.
// `peerSkin`, when set, overrides the skin lookup.
internal class PeerPlayer(level: class_638) :
    class_745(level, GameProfile(UUID(0L, 1L), "Partner")) {
    /**
     * When left null, the skin from the base class is used.
     */
    var peerSkin: class_8685? = null
    override fun method_52814(): class_8685 = peerSkin ?: super.method_52814()
    /**
     * Always returning true makes every model part render, regardless of the player's skin-layer
     * settings.
     */
    override fun method_74091(part: class_1664): Boolean = true
}
