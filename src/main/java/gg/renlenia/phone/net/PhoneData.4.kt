package gg.renlenia.phone.net

import java.util.concurrent.ConcurrentHashMap

// Shared phone state, kept as volatile properties so the network and render
// threads can read and write it without extra locking.
object PhoneData {

    @Volatile var conversation: List<ChatMsg> = emptyList()

    /** Your stored vehicles. */
    @Volatile var vehicles: List<VehicleEntry> = emptyList()
    /** Vehicles offered at a dealership. */
    @Volatile var dealerItems: List<VehicleEntry> = emptyList()
    /** Garage grid cell; null when unknown. */
    @Volatile var garageGx: Int? = null
    /**
     * garageGx and garageGz are separate fields, so a reader can catch one updated and the other
     * not yet updated.
     */
    @Volatile var garageGz: Int? = null
    /** Display name of the current garage. */
    @Volatile var garageName: String = ""

    @Volatile var homeHas: Boolean = false
    @Volatile var homes: List<HomeEntry> = emptyList()
    /**
     * -1 marks that no entry in homes is selected; any other value is meant to be an index into
     * the current homes list.
     */
    @Volatile var homeSel: Int = -1
    @Volatile var homeLabel: String = ""
    @Volatile var homeWorld: String = ""
    @Volatile var homeRent: Long = 0L
    /** Door-lock state. */
    @Volatile var homeLocked: Boolean = false
    /** Home coordinates. */
    @Volatile var homeX: Int = 0
    @Volatile var homeY: Int = 0
    @Volatile var homeZ: Int = 0

    @Volatile var crates: List<CrateEntry> = emptyList()
    /** Last crate open result. */
    @Volatile var crateResult: CrateResult? = null

    @Volatile var handshakeFrom: String = ""
    @Volatile var handshakeName: String = ""
    @Volatile var handshakeAt: Long = 0L

    /** Speech bubbles: uuid → (text, arrival time). */
    val bubbles = ConcurrentHashMap<String, Pair<String, Long>>()

    @Volatile var jobsList: List<JobRow> = emptyList()
    /** GPS waypoint; null = no waypoint. */
    @Volatile var wpX: Int? = null
    @Volatile var wpZ: Int? = null
    @Volatile var wpName: String = ""

    /** Latest incoming SMS notification. */
    @Volatile var smsNotifyPeer: String = ""
    @Volatile var smsNotifyName: String = ""
    @Volatile var smsNotifyPreview: String = ""
    @Volatile var smsNotifyAt: Long = 0L

    /** Your current radio channel ("off" when none). */
    @Volatile var funkCh: String = "off"
    @Volatile var funkVoice: Boolean = false
    @Volatile var funkHasFaction: Boolean = false
    @Volatile var funkTx: Boolean = false
    /** The channel currently being viewed. */
    @Volatile var funkViewCh: String = "off"
    @Volatile var funkTalkers: List<String> = emptyList()
    /** Latest radio event line. */
    @Volatile var funkEvtMsg: String = ""
    @Volatile var funkEvtKind: String = ""
    @Volatile var funkEvtAt: Long = 0L

    /** Agency tabs you belong to. */
    @Volatile var tabPolice: Boolean = false
    @Volatile var tabMedic: Boolean = false
    @Volatile var tabFire: Boolean = false
    /**
     * This reads three separate volatile fields, so an update in progress can be seen
     * half-applied; it is true if any one of the three is set.
     */
    fun hasAgency() = tabPolice || tabMedic || tabFire

    @Volatile var wardrobeItems: List<WardrobeItem> = emptyList()
    /** category → worn item id. */
    @Volatile var wardrobeWorn: Map<String, Int> = emptyMap()
    @Volatile var wardrobeGender: String = "male"
    @Volatile var wardrobeBal: Long = 0L
    @Volatile var wardrobeCoins: Long = 0L
    /** Latest wardrobe-action result line ("" = none). */
    @Volatile var wardrobeMsg: String = ""
    @Volatile var wardrobeMsgAt: Long = 0L

    @Volatile var citylinkUsers: Set<String> = emptySet()
    /** True only for a non-empty uuid that is in citylinkUsers. */
    fun usesCityLink(uuid: String?): Boolean = !uuid.isNullOrEmpty() && citylinkUsers.contains(uuid)

    @Volatile var appearanceOpen: String = ""

    // ── Character creation ──
    @Volatile var charCreateActive: Boolean = false
    @Volatile var charCreateNeedsName: Boolean = false
    @Volatile var charCreateError: String = ""

    /** Active appearance app and its variant list. */
    @Volatile var appearanceList: Pair<String, List<AppearanceOption>>? = null
    @Volatile var appearanceCurrent: String = ""

    @Volatile var worldMarkers: List<WorldMarker> = emptyList()

    /** Your own position and heading on the map. */
    @Volatile var worldX: Int = 0
    @Volatile var worldZ: Int = 0
    @Volatile var worldYaw: Float = 0f
    @Volatile var worldLoaded: Boolean = false

    @Volatile var notifications: List<Notify> = emptyList()

    /** Call state ("none" when idle). */
    @Volatile var callState: String = "none"
    @Volatile var callOther: String = ""
    /** Full uuid of the other party. */
    @Volatile var callPeerUuid: String = ""
    @Volatile var callVideo: Boolean = false
    @Volatile var callSince: Long = 0L
    @Volatile var callSpeaker: Boolean = false

    /** Who the client last asked the server to look up. */
    @Volatile var lastLookSent: String = ""
    @Volatile var lookUuid: String = ""
    @Volatile var lookName: String = ""
    @Volatile var lookKnown: Boolean = false
    @Volatile var lookWanted: Int = 0
    @Volatile var lookDuty: Boolean = false
}
