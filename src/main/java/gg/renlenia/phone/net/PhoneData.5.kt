package gg.renlenia.phone.net

import gg.renlenia.phone.ui.MouthState
import java.util.concurrent.ConcurrentHashMap

/** In-memory phone state. Fields are volatile and replaced whole, so readers on
 *  other threads always see a complete value. */
object PhoneData {
    @Volatile var lookAt: Long = 0L
    @Volatile var ixOpen: Boolean = false
    @Volatile var ixTarget: String = ""
    @Volatile var ixTargetName: String = ""
    @Volatile var ixTabs: List<IxTab> = emptyList()
    @Volatile var ixAt: Long = 0L

    // Player position/heading on the map plus the blips drawn around it; null = unknown.
    @Volatile var mapX: Int? = null
    @Volatile var mapZ: Int? = null
    @Volatile var mapYaw: Float = 0f
    @Volatile var mapPlayers: List<MapBlip> = emptyList()
    @Volatile var mapPoi: List<MapBlip> = emptyList()

    @Volatile var connected: Boolean = false
    @Volatile var enabled: Boolean = false
    @Volatile var linkNeeded = false
    /**
     * Starts true, unlike the other link flags, and reset restores it to true, not false.
     */
    @Volatile var linkVerified = true
    @Volatile var linkDiscord = false
    @Volatile var linkMs = false
    @Volatile var latestVersion: String? = null
    @Volatile var inVehicle: Boolean = false
    // -1 = no fuel reading
    @Volatile var driveFuelPct: Int = -1
    // The player's own RP name; "" = none set.
    @Volatile var rpName: String = ""

    @Volatile var vehTargets: List<VehTarget> = emptyList()
    @Volatile var vehOffer: VehOffer? = null
    /**
     * Entries are changed in place rather than replaced whole. The concurrent map lets one thread
     * write while another reads, but a reader can still see a half-updated set of entries.
     */
    val vehicleModels = java.util.concurrent.ConcurrentHashMap<Int, VehModel>()
    /**
     * Values are mutable arrays stored by reference. Writes into an array after it is stored are
     * not covered by the map's thread safety.
     */
    val vehicleTune = java.util.concurrent.ConcurrentHashMap<String, FloatArray>()

    /** The player's RP name, or [fallback] while none is set. */
    fun selfName(fallback: String): String = rpName.ifBlank { fallback }

    data class AppearanceOption(val id: String, val name: String)

    // Downed-state overlay texts and progress.
    @Volatile var downedOn: Boolean = false
    @Volatile var downedHead: String = ""
    @Volatile var downedSub: String = ""
    @Volatile var downedBar: String = ""
    @Volatile var downedHint: String = ""
    @Volatile var downedProgress: Float = 0f
    @Volatile var downedReady: Boolean = false
    @Volatile var downedMedics: Int = 0

    @Volatile var shopItems: List<ShopItem> = emptyList()
    @Volatile var furnitureItems: List<FurnitureItem> = emptyList()
    @Volatile var furnitureCats: List<FurnitureCat> = emptyList()
    @Volatile var furnitureFavs: Set<String> = emptySet()
    @Volatile var furnitureHist: List<String> = emptyList()
    /**
     * null means no balance received yet, which is different from a balance of 0.
     */
    @Volatile var furnitureDollar: Long? = null
    @Volatile var furnitureCoins: Long? = null
    @Volatile var furnitureCanBuy: Boolean = false
    @Volatile var furnitureShopOpen: Boolean = false
    @Volatile var supermarketItems: List<MarketItem> = emptyList()
    @Volatile var supermarketDollar: Long? = null
    @Volatile var supermarketCanBuy: Boolean = false
    @Volatile var supermarketShopOpen: Boolean = false

    @Volatile var turfZones: List<TurfZone> = emptyList()
    /**
     * Time of the last request for turf zones; reset sets it to 0 so the next check asks again.
     */
    @Volatile var turfAskedAt: Long = 0L
    @Volatile var safeZones: List<SafeZone> = emptyList()
    /**
     * Time of the last safe-zone request; reset sets it to 0.
     */
    @Volatile var safeAskedAt: Long = 0L
    @Volatile var questList: List<QuestRow> = emptyList()

    @Volatile var instaExplore: List<FeedEntry> = emptyList()
    @Volatile var instaSearch: List<InstaUser> = emptyList()
    // Image ids whose download is already in flight.
    val instaImgPending = ConcurrentHashMap.newKeySet<Long>()
    @Volatile var instaStories: List<StoryEntry> = emptyList()
    @Volatile var instaSelfUuid: String = ""
    @Volatile var instaSelfName: String = ""
    @Volatile var instaSelfStory: Boolean = false
    @Volatile var instaStoryView: StoryView? = null
    /**
     * Works like instaImgPending but for story images, and is cleared with it on reset.
     */
    val instaStoryImgPending = ConcurrentHashMap.newKeySet<Long>()
    // Post id paired with its loaded comments.
    @Volatile var instaComments: Pair<Long, List<InstaComment>>? = null
    @Volatile var instaProfile: InstaProfile? = null
    @Volatile var instaTeam: Boolean = false
    @Volatile var firstStepsActive: Boolean = false
    @Volatile var firstSteps: List<FirstStepItem> = emptyList()

    /**
     * Returns every field to its start value on the same thread, one field at a time, so another
     * thread can read a mix of old and new values while this runs. Sentinels come back as well:
     * driveFuelPct -1, stamina 1, linkVerified true, homeSel -1, facColorIdx -1.
     */
    fun reset() {
        linkNeeded = false; linkVerified = true; linkDiscord = false; linkMs = false
        inVehicle = false; premium = false; laneAssistOn = false; autopilotOn = false; vehicleEnteredAt = 0L
        driveFuelPct = -1
        connected = false; enabled = false; latestVersion = null
        myNumber = null; balance = null; coins = null; dirty = null; thirst = null; hunger = null; carryKg = null; carryCap = null
        instaExplore = emptyList(); instaSearch = emptyList(); instaProfile = null; instaComments = null; instaTeam = false; instaSelfStory = false; instaSelfUuid = ""; instaSelfName = ""; instaImgPending.clear(); instaStoryImgPending.clear(); job = null; jobLevel = 0; jobXp = 0.0; faction = null; wanted = 0
        jailRemainMs = 0; jailTotalMs = 0; navActive = false; navRoute = doubleArrayOf()
        onDuty = false; ausweis = -1; rpName = ""; selfPlate = emptyList()
        contacts = emptyList(); threads = emptyList(); feed = emptyList(); instaStories = emptyList(); instaStoryView = null; shopItems = emptyList()
        questList = emptyList(); firstStepsActive = false; firstSteps = emptyList(); charCreateActive = false; appearanceOpen = ""; citylinkUsers = emptySet(); homeHas = false; homes = emptyList(); homeSel = -1
        facInFaction = false; facName = ""; facKind = ""; facMyRank = ""; facMyDuty = false; facBank = 0
        facMembers = emptyList(); facApplications = emptyList()
        // The ARGB grey 0xFF9AA0A6 is the colour used when no faction colour is chosen.
        facCanManagePerms = false; facCanRenameRanks = false; facMyRankNum = 0; facRankNames = emptyList(); facPerms = emptyList(); facLog = emptyList(); facColor = 0xFF9AA0A6.toInt(); facColorIdx = -1; facCanColor = false; facPalette = emptyList(); facTurfs = emptyList()
        bankHistory = emptyList(); convPeer = null; conversation = emptyList(); vehicles = emptyList(); crates = emptyList()
        worldMarkers = emptyList(); worldX = 0; worldZ = 0; worldYaw = 0f; worldLoaded = false
        notifications = emptyList(); callState = "none"; callOther = ""; callPeerUuid = ""; callVideo = false; callSince = 0L; callSpeaker = false
        vehTargets = emptyList(); vehOffer = null
        vehicleModels.clear(); vehicleTune.clear()
        vpVehicles = emptyList(); vpCash = 0L; vpAt = 0L; lastLookSent = ""
        lookUuid = ""; lookName = ""; lookKnown = false; lookWanted = 0; lookDuty = false; lookAt = 0L; ixOpen = false; ixTarget = ""; ixTargetName = ""; ixTabs = emptyList(); ixAt = 0L
        mapX = null; mapZ = null; mapYaw = 0f; mapPlayers = emptyList(); mapPoi = emptyList(); furnitureItems = emptyList(); furnitureCats = emptyList(); furnitureFavs = emptySet(); furnitureHist = emptyList(); furnitureDollar = null; furnitureCoins = null; furnitureCanBuy = false; furnitureShopOpen = false
        supermarketItems = emptyList(); supermarketDollar = null; supermarketCanBuy = false; supermarketShopOpen = false
        nearby = emptyList(); offer = null
        // Gang-war state is cleared through its own helpers rather than field by field.
        toast = null; toastAt = 0L; turfZones = emptyList(); turfAskedAt = 0L; clearGangWar(); clearGangWarInvite()
        safeZones = emptyList(); safeAskedAt = 0L
        funkTalkers = emptyList(); funkEvtMsg = ""; funkEvtKind = ""; funkEvtAt = 0L
        // Also clears MouthState, the UI-side mouth data, so no talking animation is left over
        // after a reset.
        mouthTalking = emptySet(); mouthStyle = emptyMap(); MouthState.clear(); staminaBreathless = false; stamina = 1f; cinematic = false
        downedOn = false; downedHead = ""; downedSub = ""; downedBar = ""; downedHint = ""; downedProgress = 0f; downedReady = false; downedMedics = 0
    }

    data class BankTx(val label: String, val amount: Long)

    data class ChatMsg(val me: Boolean, val text: String)

    data class ContactEntry(val name: String, val sub: String, val uuid: String = "")

    @Volatile var nearby: List<NearbyPlayer> = emptyList()

    @Volatile var offer: ShareOffer? = null

    @Volatile var toast: String? = null
    /**
     * Paired with toast; reset clears both together.
     */
    @Volatile var toastAt: Long = 0L

    @Volatile var mouthTalking: Set<String> = emptySet()
    @Volatile var mouthStyle: Map<String, String> = emptyMap()
    @Volatile var staminaBreathless: Boolean = false
    // 1 = full stamina
    @Volatile var stamina: Float = 1f
}
