package gg.renlenia.phone.ui

/**
 * Brücke Emote-GUI → Vorschau-Pose. Die Pose wird als Int-Konstante
 * abgelegt statt als Objekt.
 */
object EmotePreviewState {
    const val NONE = 0
    const val HANDSUP = 1
    const val POINT = 2
    const val WAVE = 3
    const val SIT = 4
    const val CROUCH = 5
    const val DANCE = 6

    /** Aktive Vorschau-Pose. */
    @JvmField @Volatile var pose: Int = NONE

    /**
     * Any id with the prefix "dance_" shares the DANCE pose. Unknown ids map to NONE.
     */
    fun poseForId(id: String): Int = when {
        id == "handsup" -> HANDSUP
        id == "point" -> POINT
        id == "wave" -> WAVE
        id == "sit" -> SIT
        id == "crouch" -> CROUCH
        id == "dance" || id.startsWith("dance_") -> DANCE
        else -> NONE
    }
}
