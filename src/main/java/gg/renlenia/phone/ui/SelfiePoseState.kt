package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.class_310

/**
 * Kamera-/Selfie-Pose: ob der lokale Spieler (Kamera, Videoanruf) oder
 * andere Spieler gerade posieren.
 */
object SelfiePoseState {
    /** Zuschauer-Seite: Spieler, deren Kamera-Pose gemeldet wurde. */
    private val others = ConcurrentHashMap.newKeySet<UUID>()
    fun setOthers(uuids: Collection<UUID>) {
        // Replaces the whole set with the latest report rather than merging.
        others.clear(); others.addAll(uuids)
    }

    fun cameraActive(): Boolean {
        val s = class_310.method_1551().field_1755
        return when {
            s is VideoCallScreen -> true
            // Only the selfie mode counts as posing; the rear camera does not.
            s is CameraScreen && s.selfie -> true
            // Angeheftete Kamera zählt auch ohne offenen Screen
            s == null && CameraScreen.walkPinned
                && CameraScreen.pinnedInstance?.selfie == true -> true
            else -> false
        }
    }

    /**
     * A video call counts only while a call is in progress, i.e. callState is not "none".
     */
    fun localActive(): Boolean =
        cameraActive() || (PhoneData.callVideo && PhoneData.callState != "none")

    /**
     * The local player is judged from its own UI state, everyone else from the reported set.
     */
    fun isPosing(uuid: UUID): Boolean =
        if (uuid == class_310.method_1551().field_1724?.method_5667()) localActive() else uuid in others
}
