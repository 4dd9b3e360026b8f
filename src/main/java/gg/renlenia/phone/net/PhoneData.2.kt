package gg.renlenia.phone.net

import net.minecraft.class_2960
import java.util.concurrent.ConcurrentHashMap

public object PhoneData {
    // Gang-War-Zustand.
    @Volatile public var gwActive: Boolean = false
    @Volatile public var gwZone: String = ""
    @Volatile public var gwMode: String = ""
    @Volatile public var gwModeLabel: String = ""
    @Volatile public var gwPhase: String = ""
    @Volatile public var gwSecs: Int = 0
    @Volatile public var gwTarget: Int = 0
    @Volatile public var gwSide: String = ""
    @Volatile public var gwAName: String = ""
    @Volatile public var gwAColor: Int = -1756113
    @Volatile public var gwAScore: Int = 0
    @Volatile public var gwAAlive: Int = 0
    @Volatile public var gwDName: String = ""
    @Volatile public var gwDColor: Int = -13722640
    @Volatile public var gwDScore: Int = 0
    @Volatile public var gwDAlive: Int = 0
    @Volatile public var gwFlag: String = ""
    @Volatile public var gwFlagX: Double = 0.0
    @Volatile public var gwFlagY: Double = 0.0
    @Volatile public var gwFlagZ: Double = 0.0
    @Volatile public var gwDrop: Boolean = false
    @Volatile public var gwDropX: Double = 0.0
    @Volatile public var gwDropY: Double = 0.0
    @Volatile public var gwDropZ: Double = 0.0
    /**
     * Holds at most five entries, because addKill trims the list.
     */
    @Volatile public var gwKills: List<KillEntry> = emptyList()
    // Gang-War-Einladungen.
    @Volatile public var gwInvite: Boolean = false
    @Volatile public var gwInviteZone: String = ""
    @Volatile public var gwInviteMode: String = ""
    @Volatile public var gwInviteBrief: String = ""
    @Volatile public var gwInviteA: String = ""
    @Volatile public var gwInviteAColor: Int = -1756113
    @Volatile public var gwInviteD: String = ""
    @Volatile public var gwInviteDColor: Int = -13722640
    @Volatile public var gwInviteSide: String = ""
    /**
     * Compared against as a time deadline; 0 means no pending invite.
     */
    @Volatile public var gwInviteUntil: Long = 0L
    // Quest-Liste.
    @Volatile public var questList: List<QuestRow> = emptyList()
    // Explore-Feed.
    @Volatile public var instaExplore: List<FeedEntry> = emptyList()
    @Volatile public var instaSearch: List<InstaUser> = emptyList()
    // Post-Bilder: id -> Texture bzw. schon angefordert.
    public val instaImg: ConcurrentHashMap<Long, class_2960> = ConcurrentHashMap()
    // Breite/Höhe-Verhältnis je Bild.
    public val instaImgAspect: ConcurrentHashMap<Long, Float> = ConcurrentHashMap()
    /**
     * Holds the ids whose image is already requested but not yet in instaImg, so the same post
     * image is not fetched twice.
     */
    public val instaImgPending: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    // Stories.
    @Volatile public var instaStories: List<StoryEntry> = emptyList()
    @Volatile public var instaSelfUuid: String = ""
    @Volatile public var instaSelfName: String = ""
    @Volatile public var instaSelfStory: Boolean = false
    @Volatile public var instaStoryView: StoryView? = null
    public val instaStoryImg: ConcurrentHashMap<Long, class_2960> = ConcurrentHashMap()
    // Breite/Höhe-Verhältnis je Story-Bild.
    public val instaStoryImgAspect: ConcurrentHashMap<Long, Float> = ConcurrentHashMap()
    /**
     * Same role as instaImgPending, for story images.
     */
    public val instaStoryImgPending: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    // Stadtkarten-Bild und das zugehoerige Welt->Bild-Mapping.
    @Volatile public var cityMapLoc: class_2960? = null
    @Volatile public var cityMapMinX: Int = 0
    @Volatile public var cityMapMinZ: Int = 0
    /**
     * Scale of the world-to-image mapping, relative to cityMapMinX and cityMapMinZ; it starts at
     * 1.0, which keeps a division by it from being by zero before a map arrives.
     */
    @Volatile public var cityMapBpp: Double = 1.0
    @Volatile public var cityMapW: Int = 0
    @Volatile public var cityMapH: Int = 0
    /**
     * Set once the map image has been asked for, so it is not requested again.
     */
    @Volatile public var cityMapRequested: Boolean = false
    // Kartenbild nicht verfuegbar.
    @Volatile public var cityMapMissing: Boolean = false
    // Zuletzt geladene Kommentar-Liste eines Posts (Post-id -> Kommentare).
    @Volatile public var instaComments: Pair<Long, List<InstaComment>>? = null
    // Zuletzt geladenes Profil.
    @Volatile public var instaProfile: InstaProfile? = null
    @Volatile public var instaTeam: Boolean = false
    // First-Steps-Checkliste.
    @Volatile public var firstStepsActive: Boolean = false
    @Volatile public var firstSteps: List<FirstStepItem> = emptyList()
    @Volatile public var firstStepsDone: Int = 0
    @Volatile public var firstStepsTotal: Int = 0
    // Zuletzt geholte Fahrzeug-Ziele.
    @Volatile public var vehTargets: List<VehTarget> = emptyList()
    /**
     * Identifies which request the current vehTargets answer, so stale results can be told apart.
     */
    @Volatile public var vehTargetsFor: Long = 0L
    @Volatile public var vehOffer: VehOffer? = null
    // Fahrzeug-Modelle je Entity-ID; abgelaufene Eintraege werden beim Lesen entfernt.
    public val vehicleModels: ConcurrentHashMap<Int, VehModel> = ConcurrentHashMap()

    // Fahrzeug-Feintuning je Schluessel.
    public val vehicleTune: ConcurrentHashMap<String, FloatArray> = ConcurrentHashMap()

    // Verbindungs-Status.
    @Volatile public var connected: Boolean = false
    @Volatile public var enabled: Boolean = false
    // Standardmaessig als verifiziert angenommen.
    @Volatile public var linkVerified: Boolean = true
    @Volatile public var linkNeeded: Boolean = false
    @Volatile public var linkDiscord: Boolean = false
    @Volatile public var linkMs: Boolean = false
    @Volatile public var linkUrl: String = "https://link.example/verknuepfen"
    @Volatile public var linkEdition: String = "java"
    @Volatile public var vehicleMeshesEnabled: Boolean = false
    // Neueste verfuegbare Version (null = unbekannt).
    @Volatile public var latestVersion: String? = null
    @Volatile public var inVehicle: Boolean = false

    public fun addKill(e: KillEntry) {
        // Newest kill goes first and only the five most recent are kept; a sixth entry pushes the
        // oldest out. The list is replaced, never mutated, so readers of the volatile field never
        // see a partial update.
        gwKills = (listOf(e) + gwKills).take(5)
    }

    /**
     * Colors and the flag and drop coordinates are left untouched; only gwFlag and gwDrop are
     * reset, so the old coordinates stay but are no longer in effect.
     */
    public fun clearGangWar() {
        gwActive = false; gwZone = ""; gwMode = ""; gwModeLabel = ""; gwPhase = ""
        gwSecs = 0; gwTarget = 0; gwSide = ""; gwAName = ""; gwAScore = 0; gwAAlive = 0
        gwDName = ""; gwDScore = 0; gwDAlive = 0; gwFlag = ""; gwDrop = false; gwKills = emptyList()
    }

    /**
     * The side colors keep their last values; only names, texts, side and the deadline are reset.
     */
    public fun clearGangWarInvite() {
        gwInvite = false; gwInviteZone = ""; gwInviteMode = ""; gwInviteBrief = ""
        gwInviteA = ""; gwInviteD = ""; gwInviteSide = ""; gwInviteUntil = 0L
    }

    /** Modell-Schluessel fuer diese Entity oder null (abgelaufen -> entfernen). */
    public fun vehicleKeyFor(entityId: Int): String? {
        val m = vehicleModels[entityId] ?: return null
        // Expiry is checked lazily on read: an entry past expiresAt is removed here and the caller
        // gets null, exactly as if no model had been stored.
        if (System.currentTimeMillis() > m.expiresAt) { vehicleModels.remove(entityId); return null }
        return m.key
    }

    /** Farb-Uebersteuerung fuer diese Entity oder null (abgelaufen -> entfernen). */
    public fun vehicleColorsFor(entityId: Int): IntArray? {
        val m = vehicleModels[entityId] ?: return null
        // Same lazy expiry as vehicleKeyFor, so whichever of the two lookups runs first after
        // expiry removes the entry for both.
        if (System.currentTimeMillis() > m.expiresAt) { vehicleModels.remove(entityId); return null }
        return m.cols
    }

    /**
     * Can only be written inside PhoneData, even though it is public to read.
     */
    @Volatile public var driveFuelPct: Int = 0
        private set
}
