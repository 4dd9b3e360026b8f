package gg.renlenia.phone.ui

import gg.renlenia.phone.voice.VoiceManager
import net.minecraft.class_310
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks which players read as speaking and which mouth style each one uses, so a head's mouth
 * animates while that player talks and stops shortly after.
 *
 * Inputs: the server's active-speaker list ([update]), the styled-player list ([updateStyles]),
 * and the local [VoiceManager] (own speaking state and per-speaker receive freshness).
 * [isTalking] is queried per player.
 */
object MouthState {

    // Mouth styles a player can pick. The index into this array is what is stored per player,
    // so the order matters.
    @JvmField val STYLES = arrayOf("standard", "schmal", "voll", "breit", "kantig")
    @JvmField val STYLE_NAMES = arrayOf("Standard", "Schmal", "Voll", "Breit", "Kantig")
    const val DEFAULT_STYLE = "standard"
    const val DEFAULT_INDEX = 0

    // How long a player keeps reading as talking after being dropped from the active list
    // (and, for the local player, after the last moment they were seen speaking).
    private const val HOLD_MS = 200L

    // How long after the last received audio from a remote player their head still reads as talking.
    private const val RECV_TAIL_MS = 200L

    // Entries dropped from the list are kept only this long, then purged (no unbounded growth).
    private const val PURGE_AFTER_MS = 10_000L

    // Size at which the uuid string cache is cleared in one go.
    private const val UUID_STR_CAP = 512

    /** Server-confirmed speaking set. */
    @Volatile private var active: Set<UUID> = emptySet()
    /** uuid -> last moment it was dropped from [active] (drives the HOLD_MS tail). */
    private val droppedAt = ConcurrentHashMap<UUID, Long>()
    /**
     * uuid -> index into [STYLES]. Filled by [update] and [updateStyles]; entries of players that
     * are not styled are removed once they leave [active] for good.
     */
    private val styles = ConcurrentHashMap<UUID, Int>()
    /**
     * Cache of each uuid's string form, so [keyOf] doesn't allocate a new string per call.
     * Cleared in one go once it reaches [UUID_STR_CAP] entries.
     */
    private val uuidStr = ConcurrentHashMap<UUID, String>()

    /**
     * Wall-clock ms at which the local player was last seen speaking (0 = never). Lets [isTalking]
     * hold the local mouth [HOLD_MS] past a short pause.
     */
    @Volatile private var selfLastMs: Long = 0L

    /**
     * True while this player reads as speaking. Local player: [VoiceManager.isSpeaking], held
     * [HOLD_MS]. Remote players: audio received from them within [RECV_TAIL_MS]
     * ([VoiceManager.isReceivingFrom]). Either way, membership in the server's [active] list, or
     * having been dropped from it less than [HOLD_MS] ago, also counts.
     */
    fun isTalking(uuid: UUID): Boolean {
        val now = System.currentTimeMillis()
        // Any failure resolving the local player, such as no client player yet, falls through to
        // the remote-player path.
        val self = try { class_310.method_1551().field_1724?.method_5667() } catch (e: Throwable) { null }
        if (self != null && self == uuid) {
            val local = try { VoiceManager.isSpeaking() } catch (e: Throwable) { false }
            // Record the moment so a pause shorter than HOLD_MS keeps the mouth open. With HOLD_MS
            // 200, speech stopping at t=1000 still reads as talking until t=1199.
            if (local) { selfLastMs = now; return true }
            if (now - selfLastMs < HOLD_MS) return true
        } else {
            // A remote head talks while its audio is still arriving here.
            val arriving = try {
                VoiceManager.isReceivingFrom(keyOf(uuid), RECV_TAIL_MS)
            } catch (e: Throwable) { false }
            if (arriving) return true
        }
        if (active.contains(uuid)) return true
        val at = droppedAt[uuid] ?: return false
        // Lazy cleanup on read. An expired drop entry is removed here, and the style goes with it
        // unless the player is styled, so heads queried between updates don't wait for the next
        // purge.
        return if (now - at < HOLD_MS) true else {
            droppedAt.remove(uuid)
            if (uuid !in styled) styles.remove(uuid)
            false
        }
    }

    /** Cached string form of [uuid] — see [uuidStr]. */
    private fun keyOf(uuid: UUID): String {
        uuidStr[uuid]?.let { return it }
        // Clearing everything at the cap keeps the cache at most UUID_STR_CAP entries without
        // tracking usage. The next lookups just rebuild their strings.
        if (uuidStr.size >= UUID_STR_CAP) uuidStr.clear()
        return uuid.toString().also { uuidStr[uuid] = it }
    }

    /** Style index for the mouth overlay — 0 ([DEFAULT_STYLE]) for unknown/absent or out of range. */
    fun styleIndexOf(uuid: UUID): Int {
        val idx = try { styles[uuid] } catch (e: Throwable) { null } ?: return DEFAULT_INDEX
        // A stored index outside STYLES (for example 7 against 5 styles) falls back to the default
        // rather than throwing in styleOf.
        return if (idx in STYLES.indices) idx else DEFAULT_INDEX
    }

    /** Style name for the mouth overlay — [DEFAULT_STYLE] when unknown. */
    fun styleOf(uuid: UUID): String = STYLES[styleIndexOf(uuid)]

    /** Is [uuid] on the server-confirmed active list right now? */
    fun inServerList(uuid: UUID): Boolean = active.contains(uuid)

    /** Maps a style id to its index in [STYLES]; unknown/absent ids give [DEFAULT_INDEX]. */
    fun styleIndex(id: String?): Int {
        if (id.isNullOrEmpty()) return DEFAULT_INDEX
        for (i in STYLES.indices) if (STYLES[i] == id) return i
        return DEFAULT_INDEX
    }

    /**
     * Apply the server's active-speaker list (uuid string -> style id), diff it against the last
     * set, and purge stale dropped entries. Unparsable uuids are skipped.
     */
    fun update(entries: Map<String, String>) {
        val now = System.currentTimeMillis()
        // An empty map means nobody is speaking. Every previous member then gets a drop timestamp
        // below.
        val next: Set<UUID> = if (entries.isEmpty()) emptySet()
        else {
            val out = HashSet<UUID>(entries.size * 2)
            for ((k, style) in entries) {
                // Malformed keys are skipped. The remaining entries still apply.
                val u = try { UUID.fromString(k) } catch (e: Throwable) { null } ?: continue
                out.add(u)
                // Active speakers also refresh their style, so a style arrives even for players
                // not on the styled list.
                styles[u] = styleIndex(style)
            }
            out
        }
        val prev = active
        // Drop newly absent -> open the hold window.
        for (u in prev) if (!next.contains(u)) droppedAt[u] = now
        // Re-added before the tail closed -> keep animating, no stale deadline.
        for (u in next) if (!prev.contains(u)) droppedAt.remove(u)
        // Assigned after the droppedAt changes, so a concurrent isTalking may briefly see the
        // dropped player neither active nor held.
        active = next
        // Purge entries past PURGE_AFTER_MS so the map stays bounded.
        if (droppedAt.isNotEmpty()) {
            // Styled players keep their style; the others lose it with the purge.
            val owned = styled
            val it = droppedAt.entries.iterator()
            while (it.hasNext()) {
                val e = it.next()
                // With PURGE_AFTER_MS 10000, an entry dropped at t=0 goes on the first update
                // after t=10000. Until then it only lingers; it stops counting as talking after
                // HOLD_MS.
                if (now - e.value > PURGE_AFTER_MS) {
                    if (e.key !in owned) styles.remove(e.key)
                    it.remove()
                }
            }
        }
    }

    /**
     * Replace the set of styled players (uuid string -> style id) and store their styles. Styles
     * of these players survive the purge in [update]. Players no longer styled lose their style
     * right away unless they are still active or within their drop window.
     */
    fun updateStyles(entries: Map<String, String>) {
        val next: Set<UUID> = if (entries.isEmpty()) emptySet()
        else {
            val out = HashSet<UUID>((entries.size * 2))
            for ((k, style) in entries) {
                val u = try { UUID.fromString(k) } catch (e: Throwable) { null } ?: continue
                out.add(u)
                styles[u] = styleIndex(style)
            }
            out
        }
        val prev = styled
        // Swapped before cleanup, so the removal check below already sees the new set.
        styled = next
        if (prev.isNotEmpty()) {
            val act = active
            // Players still active or inside their drop window keep their style. Their later
            // expiry in isTalking or update removes it.
            for (u in prev) if (u !in next && u !in act && u !in droppedAt.keys) styles.remove(u)
        }
    }

    /**
     * Server-confirmed set of players with a chosen style. Their entries in styles survive purges
     * in update and isTalking. Replaced whole, never mutated, so readers see a consistent
     * snapshot.
     */
    @Volatile private var styled: Set<UUID> = emptySet()

    /** Wipe all mouth state. */
    fun clear() {
        // Also resets the local hold, so the next session's first isTalking starts without a tail.
        active = emptySet(); styled = emptySet(); droppedAt.clear(); styles.clear(); uuidStr.clear(); selfLastMs = 0L
    }
}
