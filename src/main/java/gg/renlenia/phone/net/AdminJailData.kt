/*
 * Holds process-wide state for two things: the admin jail data (offense catalog, candidate players
 * and search query) and a jail countdown HUD built from timed snapshots. Each field is @Volatile,
 * so a write becomes visible to other threads. Related fields are still written one by one, so
 * they are not updated as a group. smoothRemainMs turns the last snapshot into a live countdown,
 * and reset returns the fields to their defaults.
 */
package gg.renlenia.phone.net

object AdminJailData {
    data class Offense(val key: String, val label: String, val ms: Long, val icon: String, val hint: String, val uses: Int)
    data class Candidate(val uuid: String, val name: String, val mc: String, val ausweis: Long, val online: Boolean, val lastSeen: Long, val jailedRemainMs: Long)

    @Volatile var catalog: List<Offense> = emptyList()
    @Volatile var players: List<Candidate> = emptyList()
    @Volatile var query: String = ""
    @Volatile var loaded: Boolean = false

    // Eigener Jail-HUD
    @Volatile var hudOn: Boolean = false
    @Volatile var hudRemainMs: Long = 0           // remaining zum Snapshot-Zeitpunkt
    @Volatile var hudTotalMs: Long = 0            // Original-Dauer
    @Volatile var hudReason: String = ""
    @Volatile var hudBy: String = ""
    @Volatile var hudInCircle: Boolean = false    // Spieler steht im Kreis
    @Volatile var hudCircleX: Double = 0.0
    @Volatile var hudCircleY: Double = 0.0
    @Volatile var hudCircleZ: Double = 0.0
    @Volatile var hudHasCircle: Boolean = false
    @Volatile var hudNextMoveMs: Long = 0
    @Volatile var hudStamp: Long = 0              // System.currentTimeMillis beim letzten Snapshot

    /** Live-remaining (Snapshot-remaining minus verstrichen seit Snapshot). Nur im Kreis aktiv. */
    fun smoothRemainMs(): Long {
        if (!hudOn) return 0L
        // Outside the circle, the snapshot value is returned unchanged, so the countdown appears
        // paused.
        if (!hudInCircle) return hudRemainMs
        val now = System.currentTimeMillis()
        val delta = now - hudStamp
        // For example, a 60000 ms snapshot taken 1500 ms ago gives 58500. Once the elapsed time
        // passes the snapshot value, the result stays at 0.
        return (hudRemainMs - delta).coerceAtLeast(0L)
    }

    fun reset() {
        catalog = emptyList(); players = emptyList(); query = ""; loaded = false
        hudOn = false; hudRemainMs = 0; hudTotalMs = 0; hudReason = ""; hudBy = ""
        // hudCircleX, hudCircleY and hudCircleZ are not cleared here; only hudHasCircle is set
        // back to false.
        hudInCircle = false; hudHasCircle = false; hudNextMoveMs = 0; hudStamp = 0
    }
}
