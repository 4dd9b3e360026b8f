package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_310

/**
 * Which arm pose each rendered player is in, keyed by UUID. Remote players come from
 * [setOthers]; the local player's pose is derived from the call state and the open screen.
 */
object PhonePoseState {
    const val NONE = 0
    const val EAR = 1
    const val HAND = 2

    private val others = ConcurrentHashMap<UUID, Int>()

    /** Replaces the full set of remote poses. Anything absent is [NONE]; a UUID in both
     *  collections ends up as [EAR]. */
    fun setOthers(ear: Collection<UUID>, hand: Collection<UUID>) {
        // Clear before refilling makes this a full replacement; players missing from both lists
        // fall back to NONE.
        others.clear()
        for (u in hand) others[u] = HAND
        // Ear entries are written last, so they override hand for a UUID in both.
        for (u in ear) others[u] = EAR
    }

    /** During an active call: [HAND] on speaker, [EAR] otherwise. Outside a call: [HAND] while
     *  the phone screen is open or pinned for walking, else [NONE]. */
    fun localPose(): Int {
        // Speaker calls hold the phone in hand rather than at the ear.
        if (PhoneData.callState == "active") return if (PhoneData.callSpeaker) HAND else EAR
        val mc = class_310.method_1551()
        val phoneOut = mc.field_1755 is PhoneScreen ||
            (mc.field_1755 == null && PhoneScreen.walkPinned && PhoneScreen.pinnedInstance != null)
        return if (phoneOut) HAND else NONE
    }

    /**
     * The local player is always computed live, never read from the remote map.
     */
    fun poseOf(uuid: UUID): Int =
        if (uuid == class_310.method_1551().field_1724?.method_5667()) localPose() else (others[uuid] ?: NONE)
}
