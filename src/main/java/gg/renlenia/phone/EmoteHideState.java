package gg.renlenia.phone;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of players currently playing an emote; their render state is tagged hidden while in it. */
public final class EmoteHideState {
    /**
     * Concurrent key set because entries can be added, removed and read from different threads
     * without external locking; a UUID appears at most once, so repeated set(true) calls are
     * harmless.
     */
    public static final Set<UUID> EMOTING = ConcurrentHashMap.newKeySet();

    private EmoteHideState() {}

    public static void set(UUID player, boolean hidden) {
        // A null player is ignored rather than passed to the set, which would throw on a null key.
        if (player == null) return;
        if (hidden) EMOTING.add(player);
        else EMOTING.remove(player);
    }

    public static boolean isHidden(UUID player) {
        // Null never counts as hidden.
        return player != null && EMOTING.contains(player);
    }

    public static void clear() {
        EMOTING.clear();
    }
}
