/*
 * Holds the phone client's state as one singleton of @Volatile fields and thread-safe maps,
 * grouped by feature, with the nested value types those fields carry. Writers assign each field a
 * whole new value, such as a fresh list, pair or array, and readers take whatever reference is
 * current. reset() returns a large share of the fields to their defaults and also calls
 * clearGangWar() and clearGangWarInvite(). Several groups, among them the board-game,
 * ride-service, daily-reward, settings and fuel fields, are left as they are by reset(). Vehicle
 * model entries expire lazily: vehicleKeyFor() and vehicleColorsFor() drop an entry only when they
 * read it after its expiresAt.
 */
package gg.renlenia.phone.net

import gg.renlenia.phone.ui.MouthState
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_2960

/**
 * Zentrale Ablage des Telefon-Zustands in volatilen Feldern — Bildschirme
 * lesen direkt von hier.
 */
object PhoneData {
    // ── Mobile-Minigame (Board) ────────────────────────────────────────
    // Board/Struktur des aktiven Matches (für Zug-Highlights):
    // Spiel ("memory", "tictactoe", "connectfour") und Brettmaße.
    @Volatile var mgGame: String = ""
    /**
     * With 0 columns, 0 rows and the empty arrays below, no board is described; none of the mg*
     * fields here are touched by reset(), so a finished match's board stays until it is
     * overwritten.
     */
    @Volatile var mgCols: Int = 0
    @Volatile var mgRows: Int = 0
    @Volatile var mgKind: IntArray = IntArray(0)
    @Volatile var mgOwner: IntArray = IntArray(0)
    @Volatile var mgToken: IntArray = IntArray(0)
    @Volatile var mgHighlight: BooleanArray = BooleanArray(0)
    @Volatile var mgLegal: BooleanArray = BooleanArray(0)
    @Volatile var mgBlk: Array<String> = emptyArray()
    @Volatile var mgPlayers: List<MgPlayer> = emptyList()

    /**
     * Lobby flags and counts sit beside the board fields and, like them, are not cleared by
     * reset().
     */
    @Volatile var mgLobby: Boolean = false
    @Volatile var mgBotCount: Int = 0
    // Mindestanzahl Spieler.
    @Volatile var mgMinPlayers: Int = 2
    // Gesamtzahl Sitze.
    @Volatile var mgMaxSeats: Int = 4
    @Volatile var mgHeadline: String = ""
    @Volatile var mgStatus: Int = 0
    @Volatile var mgShowBot: Boolean = false        // "Bot spielen"-Button zeigen?
    @Volatile var mgShowRevanche: Boolean = false   // "Revanche"-Button zeigen?

    // ── Fahrzeug-Lautstärke ────────────────────────────────────────────
    @Volatile var vehicleVolume: Int = 50   // Standard 50 %

    // ── Spieler am Boden / Tod-Screen ──────────────────────────────────
    // [downedOn] schaltet die Anzeige.
    @Volatile var downedOn: Boolean = false
    @Volatile var downedHead: String = ""        // Überschrift
    @Volatile var downedSub: String = ""         // kleiner Untertitel
    @Volatile var downedBar: String = ""         // Balkenbeschriftung
    @Volatile var downedHint: String = ""        // Aktions-Hinweis
    /**
     * Kept as a Float; reset() sets it back to 0f together with every other downed* field,
     * including downedOn.
     */
    @Volatile var downedProgress: Float = 0f     // Balkenfüllung
    @Volatile var downedReady: Boolean = false
    @Volatile var downedMedics: Int = 0

    // ── Minigame-Einsatz ───────────────────────────────────────────────
    @Volatile var mgStake: Long = 0L          // der Einsatz
    @Volatile var mgStakeConfirmed: Int = 0   // bestätigte Einsätze
    /**
     * Like the rest of the stake group, none of these are reset by reset(); the stake and pot
     * amounts are Long while the confirmation counts are Int.
     */
    @Volatile var mgStakeTotal: Int = 0
    @Volatile var mgStakeMine: Boolean = false
    @Volatile var mgStakeEditable: Boolean = false
    @Volatile var mgStakeBooking: Boolean = false
    @Volatile var mgStakeLive: Boolean = false     // ist ein Einsatz-Popup aktiv?
    @Volatile var mgPot: Long = 0L

    // ── Fahrdienst (Taxi) ──────────────────────────────────────────────
    // Ziele in [fahrDests], Anfragen in [fahrRequests], Passagierzustand in
    // fahrPax*, Fahrer-Job in fahrJob*.
    @Volatile var fahrView: String = ""
    /**
     * None of the fahr* fields are cleared by reset(); each list is replaced as a whole so a
     * reader never sees half of an update.
     */
    @Volatile var fahrDests: List<FahrDest> = emptyList()
    @Volatile var fahrCanDrive: Boolean = false
    @Volatile var fahrRequests: List<FahrReq> = emptyList()
    @Volatile var fahrPaxDest: String = ""
    @Volatile var fahrPaxFare: Long = 0L
    @Volatile var fahrPaxPhase: String = ""
    @Volatile var fahrPaxDriver: String = ""
    /**
     * Held as a Long, unlike the Int distance fields fahrPaxDist and fahrJobDist.
     */
    @Volatile var fahrPaxWait: Long = 0L
    @Volatile var fahrPaxDist: Int = 0
    @Volatile var fahrJobPax: String = ""
    @Volatile var fahrJobDest: String = ""
    @Volatile var fahrJobFare: Long = 0L
    @Volatile var fahrJobPhase: String = ""
    @Volatile var fahrJobDist: Int = 0

    // ── Tägliche Belohnung ─────────────────────────────────────────────
    @Volatile var dailyStreak: Int = 0
    @Volatile var dailyClaimable: Boolean = false
    @Volatile var dailyBest: Int = 0
    @Volatile var dailyTotal: Long = 0L

    // ── Shop / Möbel-Shop ──────────────────────────────────────────────
    @Volatile var shopItems: List<ShopItem> = emptyList()
    @Volatile var furnitureItems: List<FurnitureItem> = emptyList()
    @Volatile var furnitureCats: List<FurnitureCat> = emptyList()
    @Volatile var furnitureFavs: Set<String> = emptySet()
    @Volatile var furnitureHist: List<String> = emptyList()
    /**
     * null is distinct from 0 here: reset() sets both furniture balances to null, not to zero.
     */
    @Volatile var furnitureDollar: Long? = null
    @Volatile var furnitureCoins: Long? = null
    @Volatile var furnitureCanBuy: Boolean = false
    @Volatile var furnitureShopOpen: Boolean = false

    // ── Supermarkt ─────────────────────────────────────────────────────
    @Volatile var supermarketItems: List<MarketItem> = emptyList()
    /**
     * null stands apart from a zero balance; reset() sets it back to null and clears the item list
     * and both flags.
     */
    @Volatile var supermarketDollar: Long? = null
    @Volatile var supermarketCanBuy: Boolean = false
    @Volatile var supermarketShopOpen: Boolean = false

    // ── Gangkarte ──────────────────────────────────────────────────────
    @Volatile var turfZones: List<TurfZone> = emptyList()
    /**
     * reset() sets turfAskedAt back to 0L along with turfZones.
     */
    @Volatile var turfAskedAt: Long = 0L   // Zeitpunkt der letzten Anfrage

    // ── Safe-Zones-Karte ───────────────────────────────────────────────
    @Volatile var safeZones: List<SafeZone> = emptyList()
    /**
     * reset() sets safeAskedAt back to 0L along with safeZones.
     */
    @Volatile var safeAskedAt: Long = 0L   // Zeitpunkt der letzten Anfrage

    // ── Gangkrieg-Zonenkampf ───────────────────────────────────────────
    // [gwActive] = ein Match läuft gerade.
    @Volatile var gwActive: Boolean = false
    @Volatile var gwZone: String = ""
    @Volatile var gwMode: String = ""
    @Volatile var gwModeLabel: String = ""
    @Volatile var gwPhase: String = ""
    @Volatile var gwSecs: Int = 0
    /**
     * Starts at 1 rather than 0, and clearGangWar() does not touch it, so the last match's total
     * stays after clearing.
     */
    @Volatile var gwTotalSecs: Int = 1
    @Volatile var gwTarget: Int = 0
    @Volatile var gwSide: String = ""
    @Volatile public var gwAName: String = ""
    /**
     * The team color fields keep their values through clearGangWar(), which resets names, scores
     * and alive counts but no colors.
     */
    @Volatile public var gwAColor: Int = -1756113
    @Volatile public var gwAScore: Int = 0
    @Volatile public var gwAAlive: Int = 0
    @Volatile public var gwDName: String = ""
    @Volatile public var gwDColor: Int = -13722640
    @Volatile public var gwDScore: Int = 0
    @Volatile public var gwDAlive: Int = 0
    @Volatile public var gwFlag: String = ""
    /**
     * clearGangWar() empties gwFlag and sets gwDrop to false but leaves all six flag and drop
     * coordinates as they were.
     */
    @Volatile public var gwFlagX: Double = 0.0
    @Volatile public var gwFlagY: Double = 0.0
    @Volatile public var gwFlagZ: Double = 0.0
    @Volatile public var gwDrop: Boolean = false
    @Volatile public var gwDropX: Double = 0.0
    @Volatile public var gwDropY: Double = 0.0
    @Volatile public var gwDropZ: Double = 0.0
    /**
     * addKill() keeps this list newest first and at most five entries long.
     */
    @Volatile public var gwKills: List<KillEntry> = emptyList()
    // Gang-War-Einladungen.
    @Volatile public var gwInvite: Boolean = false
    @Volatile public var gwInviteZone: String = ""
    @Volatile public var gwInviteMode: String = ""
    @Volatile public var gwInviteBrief: String = ""
    @Volatile public var gwInviteA: String = ""
    /**
     * clearGangWarInvite() leaves both invite colors unchanged.
     */
    @Volatile public var gwInviteAColor: Int = -1756113
    @Volatile public var gwInviteD: String = ""
    @Volatile public var gwInviteDColor: Int = -13722640
    @Volatile public var gwInviteSide: String = ""
    /**
     * A Long that clearGangWarInvite() sets back to 0L.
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
     * A concurrent key set built from ConcurrentHashMap.newKeySet(), so add and remove are safe
     * from more than one thread.
     */
    public val instaImgPending: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    // Stories.
    @Volatile public var instaStories: List<StoryEntry> = emptyList()
    @Volatile public var instaSelfUuid: String = ""
    @Volatile public var instaSelfName: String = ""
    @Volatile public var instaSelfStory: Boolean = false
    /**
     * reset() sets this back to null and empties instaStories.
     */
    @Volatile public var instaStoryView: StoryView? = null
    /**
     * Like instaImg, this map and its aspect map are not cleared by reset(); only
     * instaStoryImgPending is.
     */
    public val instaStoryImg: ConcurrentHashMap<Long, class_2960> = ConcurrentHashMap()
    // Breite/Höhe-Verhältnis je Story-Bild.
    public val instaStoryImgAspect: ConcurrentHashMap<Long, Float> = ConcurrentHashMap()
    public val instaStoryImgPending: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    // Stadtkarten-Bild und das zugehoerige Welt->Bild-Mapping.
    @Volatile public var cityMapLoc: class_2960? = null
    @Volatile public var cityMapMinX: Int = 0
    @Volatile public var cityMapMinZ: Int = 0
    /**
     * Defaults to 1.0, not 0; no cityMap* field is touched by reset().
     */
    @Volatile public var cityMapBpp: Double = 1.0
    @Volatile public var cityMapW: Int = 0
    @Volatile public var cityMapH: Int = 0
    /**
     * Not reset by reset(), so once set to true it stays true for the life of the process unless
     * assigned elsewhere.
     */
    @Volatile public var cityMapRequested: Boolean = false
    // Kartenbild nicht verfuegbar.
    @Volatile public var cityMapMissing: Boolean = false
    // Zuletzt geladene Kommentar-Liste eines Posts (Post-id -> Kommentare).
    @Volatile public var instaComments: Pair<Long, List<InstaComment>>? = null
    // Zuletzt geladenes Profil.
    @Volatile public var instaProfile: InstaProfile? = null
    /**
     * reset() sets instaTeam back to false and instaProfile back to null.
     */
    @Volatile public var instaTeam: Boolean = false
    // First-Steps-Checkliste.
    @Volatile public var firstStepsActive: Boolean = false
    /**
     * reset() sets firstStepsActive to false and firstSteps to empty, but firstStepsDone and
     * firstStepsTotal keep their values.
     */
    @Volatile public var firstSteps: List<FirstStepItem> = emptyList()
    @Volatile public var firstStepsDone: Int = 0
    @Volatile public var firstStepsTotal: Int = 0
    // Zuletzt geholte Fahrzeug-Ziele.
    @Volatile public var vehTargets: List<VehTarget> = emptyList()
    /**
     * reset() empties vehTargets and sets vehOffer to null but leaves this value unchanged.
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

    /**
     * Prepends the new entry and keeps the first five, building a new list each time; with five
     * entries held, the new one lands at index 0 and the oldest at index 4 is dropped.
     */
    public fun addKill(e: KillEntry) {
        gwKills = (listOf(e) + gwKills).take(5)
    }

    /**
     * Blanks the running match: strings become "", counters 0, flags false and the kill list
     * empty; gwTotalSecs, both team colors and the flag and drop coordinates keep their values.
     */
    public fun clearGangWar() {
        gwActive = false; gwZone = ""; gwMode = ""; gwModeLabel = ""; gwPhase = ""
        gwSecs = 0; gwTarget = 0; gwSide = ""; gwAName = ""; gwAScore = 0; gwAAlive = 0
        gwDName = ""; gwDScore = 0; gwDAlive = 0; gwFlag = ""; gwDrop = false; gwKills = emptyList()
    }

    /**
     * Clears the pending invite, with gwInviteUntil going back to 0L; the two invite colors are
     * left as they are.
     */
    public fun clearGangWarInvite() {
        gwInvite = false; gwInviteZone = ""; gwInviteMode = ""; gwInviteBrief = ""
        gwInviteA = ""; gwInviteD = ""; gwInviteSide = ""; gwInviteUntil = 0L
    }

    /** Modell-Schluessel fuer diese Entity oder null (abgelaufen -> entfernen). */
    public fun vehicleKeyFor(entityId: Int): String? {
        // A missing entry returns null without reading the clock.
        val m = vehicleModels[entityId] ?: return null
        // The comparison is strict: with expiresAt = 1000, a read at 1000 still returns the key
        // and a read at 1001 removes the entry and returns null.
        if (System.currentTimeMillis() > m.expiresAt) { vehicleModels.remove(entityId); return null }
        return m.key
    }

    /** Farb-Uebersteuerung fuer diese Entity oder null (abgelaufen -> entfernen). */
    public fun vehicleColorsFor(entityId: Int): IntArray? {
        // Follows the same lookup and expiry rule as vehicleKeyFor().
        val m = vehicleModels[entityId] ?: return null
        if (System.currentTimeMillis() > m.expiresAt) { vehicleModels.remove(entityId); return null }
        // cols can itself be null, so a null result means either no live entry or no color
        // override.
        return m.cols
    }

    /** In-memory phone state. */

    // ── Fahr-Telemetrie ──────────────────────────────────────────────────
    /** Kraftstoffstand in Prozent; -1 = unbekannt. */
    @Volatile var driveFuelPct: Int = -1
    @Volatile var premium: Boolean = false
    @Volatile var laneAssistOn: Boolean = false
    @Volatile var autopilotOn: Boolean = false
    /** Zeitpunkt, zu dem das aktuelle Fahrzeug betreten wurde. */
    @Volatile var vehicleEnteredAt: Long = 0L

    // ── Telefon & Konto ───────────────────────────────────────────────────
    @Volatile var myNumber: String? = null
    @Volatile var balance: Long? = null
    @Volatile var coins: Long? = null

    // ── Spielerwerte ─────────────────────────────────────────────────────
    @Volatile var dirty: Long? = null
    @Volatile var thirst: Int? = null
    @Volatile var hunger: Int? = null
    @Volatile var carryKg: Double? = null
    @Volatile var carryCap: Double? = null
    @Volatile var job: String? = null
    /**
     * reset() sets jobLevel to 0 and jobXp to 0.0 and job to null.
     */
    @Volatile var jobLevel: Int = 0
    @Volatile var jobXp: Double = 0.0

    @Volatile var faction: String? = null

    // ── Fraktionen ───────────────────────────────────────────────────────
    @Volatile var facInFaction: Boolean = false
    @Volatile var facName: String = ""
    @Volatile var facKind: String = ""
    @Volatile var facMyRank: String = ""
    @Volatile var facMyDuty: Boolean = false
    @Volatile var facBank: Long = 0L
    @Volatile var facMembers: List<FactionMemberRow> = emptyList()
    @Volatile var facCanManage: Boolean = false
    @Volatile var facOwner: Boolean = false
    @Volatile var facCanDeposit: Boolean = false
    @Volatile var facCanWithdraw: Boolean = false
    @Volatile var facIsGang: Boolean = false
    @Volatile var facCanManagePerms: Boolean = false
    @Volatile var facCanRenameRanks: Boolean = false
    @Volatile var facMyRankNum: Int = 0
    @Volatile var facRankNames: List<String> = emptyList()
    @Volatile var facPerms: List<FacPerm> = emptyList()
    /**
     * Built from a hex literal with toInt(); reset() restores this same literal.
     */
    @Volatile var facColor: Int = 0xFF9AA0A6.toInt()
    /**
     * -1 is the starting value and the value reset() restores.
     */
    @Volatile var facColorIdx: Int = -1
    @Volatile var facCanColor: Boolean = false
    @Volatile var facPalette: List<PaletteColor> = emptyList()
    @Volatile var facTurfs: List<FacTurf> = emptyList()
    @Volatile var facLog: List<FacLogRow> = emptyList()

    // ── Fraktions-Karte + Einladungen + Bewerbungen ──────────────────────
    @Volatile var factionLocs: List<FactionLoc> = emptyList()
    @Volatile var facBrowse: List<FacBrowseRow> = emptyList()
    @Volatile var facInvites: List<FacInviteRow> = emptyList()

    // ── Kontakte & Threads ───────────────────────────────────────────────
    @Volatile var contacts: List<ContactEntry> = emptyList()
    @Volatile var threads: List<ThreadEntry> = emptyList()
    /**
     * null means no open conversation; reset() sets it back to null and empties conversation.
     */
    @Volatile var convPeer: String? = null

    // ── Ausweis ──────────────────────────────────────────────────────────
    @Volatile var ausweis: Long = -1L
    @Volatile var rpName: String = ""
    @Volatile var selfPlate: List<PlateLine> = emptyList()

    /**
     * A plain class, not a data class, so two PlateLine objects are only equal when they are the
     * same instance.
     */
    class PlateLine(val text: String, val color: Int, val bold: Boolean)

    @Volatile var facApplications: List<FacApplication> = emptyList()

    // ── Einstellungen / Datenschutz ──────────────────────────────────────
    @Volatile var wanted: Int = 0
    @Volatile var reqMuteGeneral: Boolean = false
    @Volatile var airplane: Boolean = false
    @Volatile var notifyContacts: Boolean = true
    @Volatile var notifyFaction: Boolean = true
    @Volatile var cinematic: Boolean = false
    @Volatile var shareLocation: Boolean = true
    @Volatile var shareContacts: Boolean = true
    @Volatile var shareFaction: Boolean = true

    // ── Tankfüllung ──────────────────────────────────────────────────────
    @Volatile var fuelPct: Int = 0
    @Volatile var fuelLiters: Int = 0
    @Volatile var fuelCap: Int = 0
    @Volatile var fuelCostFull: Long = 0L

    // ── Fahrzeugverwaltung ───────────────────────────────────────────────
    @Volatile var vmLocked: Boolean = false
    @Volatile var vmDriveMode: Int = 0
    @Volatile var vmAccess: List<VehPerson> = emptyList()
    @Volatile var vmNearby: List<VehPerson> = emptyList()
    @Volatile var vmAt: Long = 0L

    // ── Parkservice ──────────────────────────────────────────────────────
    @Volatile var vpVehicles: List<VpVehicle> = emptyList()
    @Volatile var vpCash: Long = 0L
    @Volatile var vpAt: Long = 0L

    // ── Dienst ───────────────────────────────────────────────────────────
    @Volatile var svcResponder: Boolean = false
    @Volatile var svcMuted: Boolean = false

    // ── Navigation ───────────────────────────────────────────────────────
    @Volatile var navActive: Boolean = false
    @Volatile var navX: Double = 0.0
    @Volatile var navY: Double = 0.0
    @Volatile var navZ: Double = 0.0
    @Volatile var navLabel: String = "Ziel"
    @Volatile var navRoute: DoubleArray = DoubleArray(0)

    // ── Haft ─────────────────────────────────────────────────────────────
    @Volatile var jailRemainMs: Long = 0L
    @Volatile var jailTotalMs: Long = 0L

    // ── Dienststatus ─────────────────────────────────────────────────────
    @Volatile var onDuty: Boolean = false
    @Volatile var staff: Boolean = false

    // Shared phone state, kept as volatile properties so the network and render
    // threads can read and write it without extra locking.

    @Volatile var conversation: List<ChatMsg> = emptyList()

    /** Your stored vehicles. */
    @Volatile var vehicles: List<VehicleEntry> = emptyList()
    /** Vehicles offered at a dealership. */
    @Volatile var dealerItems: List<VehicleEntry> = emptyList()
    /** Garage grid cell; null when unknown. */
    @Volatile var garageGx: Int? = null
    @Volatile var garageGz: Int? = null
    /** Display name of the current garage. */
    @Volatile var garageName: String = ""

    /**
     * reset() sets homeHas to false, homes to empty and homeSel back to -1; the label, world,
     * rent, lock and coordinate fields keep their values.
     */
    @Volatile var homeHas: Boolean = false
    @Volatile var homes: List<HomeEntry> = emptyList()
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

    /**
     * The handshake fields are not cleared by reset().
     */
    @Volatile var handshakeFrom: String = ""
    @Volatile var handshakeName: String = ""
    @Volatile var handshakeAt: Long = 0L

    /** Speech bubbles: uuid → (text, expiry time). */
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
     * True when at least one of the three agency flags is set; reset() sets all three back to
     * false.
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

    /**
     * reset() sets this back to the empty set, so usesCityLink() then returns false for every
     * uuid.
     */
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
    @Volatile var worldX: Double = 0.0
    @Volatile var worldZ: Double = 0.0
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

    /** In-memory phone state. Fields are volatile and replaced whole, so readers on
     *  other threads always see a complete value. */
    @Volatile var lookAt: Long = 0L
    /**
     * reset() closes the panel and clears the target, tabs and ixAt.
     */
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

    /** The player's RP name, or [fallback] while none is set. */
    fun selfName(fallback: String): String = rpName.ifBlank { fallback }

    data class AppearanceOption(val id: String, val name: String)

    /**
     * Returns a large share of the state to its defaults, including the nested maps vehicleModels
     * and vehicleTune, and it calls clearGangWar(), clearGangWarInvite() and MouthState.clear();
     * fields it does not name keep their values.
     */
    fun reset() {
        linkNeeded = false; linkVerified = true; linkDiscord = false; linkMs = false
        inVehicle = false; premium = false; laneAssistOn = false; autopilotOn = false; vehicleEnteredAt = 0L
        driveFuelPct = -1
        connected = false; enabled = false; latestVersion = null
        myNumber = null; balance = null; coins = null; dirty = null; thirst = null; hunger = null; carryKg = null; carryCap = null
        /**
         * Only the two pending image sets are cleared; instaImg, instaStoryImg and their aspect
         * maps keep their entries.
         */
        instaExplore = emptyList(); instaSearch = emptyList(); instaProfile = null; instaComments = null; instaTeam = false; instaSelfStory = false; instaSelfUuid = ""; instaSelfName = ""; instaImgPending.clear(); instaStoryImgPending.clear(); job = null; jobLevel = 0; jobXp = 0.0; faction = null; wanted = 0
        jailRemainMs = 0; jailTotalMs = 0; navActive = false; navRoute = doubleArrayOf()
        onDuty = false; ausweis = -1; rpName = ""; selfPlate = emptyList()
        contacts = emptyList(); threads = emptyList(); feed = emptyList(); layoutApps = null; instaStories = emptyList(); instaStoryView = null; shopItems = emptyList()
        questList = emptyList(); firstStepsActive = false; firstSteps = emptyList(); charCreateActive = false; appearanceOpen = ""; citylinkUsers = emptySet(); homeHas = false; homes = emptyList(); homeSel = -1
        facInFaction = false; facName = ""; facKind = ""; facMyRank = ""; facMyDuty = false; facBank = 0
        facMembers = emptyList(); facApplications = emptyList()
        facCanManagePerms = false; facCanRenameRanks = false; facMyRankNum = 0; facRankNames = emptyList(); facPerms = emptyList(); facLog = emptyList(); facColor = 0xFF9AA0A6.toInt(); facColorIdx = -1; facCanColor = false; facPalette = emptyList(); facTurfs = emptyList()
        bankHistory = emptyList(); convPeer = null; conversation = emptyList(); vehicles = emptyList(); crates = emptyList()
        worldMarkers = emptyList(); worldX = 0.0; worldZ = 0.0; worldYaw = 0f; worldLoaded = false
        notifications = emptyList(); callState = "none"; callOther = ""; callPeerUuid = ""; callVideo = false; callSince = 0L; callSpeaker = false
        vehTargets = emptyList(); vehOffer = null
        /**
         * Clearing both maps drops every vehicle model entry, whether expired or not.
         */
        vehicleModels.clear(); vehicleTune.clear()
        vpVehicles = emptyList(); vpCash = 0L; vpAt = 0L; lastLookSent = ""
        lookUuid = ""; lookName = ""; lookKnown = false; lookWanted = 0; lookDuty = false; lookAt = 0L; ixOpen = false; ixTarget = ""; ixTargetName = ""; ixTabs = emptyList(); ixAt = 0L
        mapX = null; mapZ = null; mapYaw = 0f; mapPlayers = emptyList(); mapPoi = emptyList(); furnitureItems = emptyList(); furnitureCats = emptyList(); furnitureFavs = emptySet(); furnitureHist = emptyList(); furnitureDollar = null; furnitureCoins = null; furnitureCanBuy = false; furnitureShopOpen = false
        supermarketItems = emptyList(); supermarketDollar = null; supermarketCanBuy = false; supermarketShopOpen = false
        nearby = emptyList(); offer = null
        /**
         * Reuses the two gang-war clearing methods, so their gaps, such as colors and flag
         * coordinates, apply here too.
         */
        toast = null; toastAt = 0L; turfZones = emptyList(); turfAskedAt = 0L; clearGangWar(); clearGangWarInvite()
        safeZones = emptyList(); safeAskedAt = 0L
        funkTalkers = emptyList(); funkEvtMsg = ""; funkEvtKind = ""; funkEvtAt = 0L
        funkCh = "off"; funkViewCh = "off"; funkHasFaction = false; tabPolice = false; tabMedic = false; tabFire = false; staff = false
        /**
         * stamina goes back to 1f, the full value, not to 0.
         */
        mouthTalking = emptySet(); mouthStyle = emptyMap(); MouthState.clear(); staminaBreathless = false; stamina = 1f; cinematic = false
        downedOn = false; downedHead = ""; downedSub = ""; downedBar = ""; downedHint = ""; downedProgress = 0f; downedReady = false; downedMedics = 0
    }

    data class BankTx(val label: String, val amount: Long)

    /**
     * reset() empties bankHistory, feed and nearby and sets layoutApps and offer to null.
     */
    @Volatile var bankHistory: List<BankTx> = emptyList()
    @Volatile var feed: List<FeedEntry> = emptyList()
    /** Apps of the home screen as the server lays them out; null = no layout received. */
    @Volatile var layoutApps: List<LayoutApp>? = null

    data class ChatMsg(val me: Boolean, val text: String)

    /**
     * uuid defaults to "", so an entry built without a uuid has an empty one.
     */
    data class ContactEntry(val name: String, val sub: String, val uuid: String = "")

    @Volatile var nearby: List<NearbyPlayer> = emptyList()

    @Volatile var offer: ShareOffer? = null

    /**
     * reset() sets toast to null and toastAt to 0L.
     */
    @Volatile var toast: String? = null
    @Volatile var toastAt: Long = 0L

    @Volatile var mouthTalking: Set<String> = emptySet()
    @Volatile var mouthStyle: Map<String, String> = emptyMap()
    @Volatile var staminaBreathless: Boolean = false
    // 1 = full stamina
    @Volatile var stamina: Float = 1f

    data class FacTurf(val name: String, val since: Long, val defenses: Int, val income: Long)
    data class FactionLoc(val uuid: String, val name: String, val x: Double, val z: Double)
    /**
     * uuid defaults to "" and manage to false.
     */
    data class FactionMemberRow(val name: String, val rank: String, val r: Int, val online: Boolean, val duty: Boolean, val uuid: String = "", val manage: Boolean = false)

    data class FahrDest(val i: Int, val label: String, val type: String, val price: Long, val dist: Int)
    data class FahrReq(val id: String, val pax: String, val dest: String, val fare: Long, val dist: Int)

    /**
     * Only author, caption and likes are required; the rest default to 0, "", false or null.
     */
    data class FeedEntry(val author: String, val caption: String, val likes: Int,
                         val id: Long = 0L, val accent: Int = 0, val authorUuid: String = "",
                         val hasImage: Boolean = false, val comments: Int = 0, val createdAt: Long = 0L,
                         val location: String? = null, val liked: Boolean = false)

    @Suppress("UNUSED")
    data class InstaUser(val uuid: String, val name: String)

    /**
     * items holds the profile's posts as FeedEntry values.
     */
    data class InstaProfile(
        val uuid: String,
        val name: String,
        val followers: Int,
        val following: Int,
        val posts: Int,
        val isFollowing: Boolean,
        val isSelf: Boolean,
        val items: List<FeedEntry>,
    )

    data class InstaComment(val author: String, val text: String)

    data class IxAction(val id: String, val label: String)

    data class FurnitureItem(
        val id: String,
        val name: String,
        val cat: String,
        val cur: String,
        val price: Long,
        val rarity: String,
        val model: String,
        val mat: String,
        val fav: Boolean,
    )

    data class FurnitureCat(val id: String, val name: String, val cur: String)

    /**
     * A plain class, not a data class, so equality is by instance.
     */
    class HomeEntry(
        val id: Int,
        val label: String,
        val world: String,
        val rent: Long,
        val locked: Boolean,
        val x: Int,
        val y: Int,
        val z: Int,
    )

    data class FirstStepItem(
        val title: String,
        val desc: String,
        val done: Boolean,
    )

    // Value types for the phone's data.

    data class MarketItem(
        val id: String,
        val name: String,
        val price: Long,
        val mat: String,          // material name
        val desc: String,
        val matns: String = "minecraft",
    )

    // One tab: a label plus its actions.
    data class IxTab(
        val id: String,
        val label: String,
        val actions: List<IxAction>,
    )

    /**
     * gx and gz are nullable.
     */
    data class JobRow(
        val id: String,
        val name: String,
        val desc: String,
        val pay: String,          // formatted
        val level: Int,
        val startable: Boolean,
        val cur: Boolean,         // currently on this job
        val gx: Int?,
        val gz: Int?,
    )

    /**
     * Rows stored in gwKills through addKill().
     */
    data class KillEntry(
        val killer: String,
        val killerColor: Int,
        val victim: String,
        val victimColor: Int,
        val distance: Int,
        val weapon: String,
        val at: Long,
    )

    data class LayoutApp(
        val id: String,
        val label: String,
        val accent: Int,
    )

    /**
     * dx and dz are offsets, and cat defaults to "".
     */
    data class MapBlip(
        val name: String,
        val dx: Double,   // offset from centre
        val dz: Double,
        val kind: Int,
        val cat: String = "",   // category key
    )

    // Cached share offer and the nested data holders: players, nearby players, notifications,
    // palette colours, pets, quests, safe zones and share offers.

    data class PetEntry(
        val id: Long,
        val name: String,
        val type: String,
        val rarity: String,
        val active: Boolean,
        val sick: Boolean,
        val affection: Int
    )

    data class PaletteColor(val argb: Int, val name: String)

    /**
     * Progress is held as cur against target, both Long.
     */
    data class QuestRow(
        val id: String, val title: String, val desc: String,
        val cur: Long, val target: Long,
        val done: Boolean, val claimed: Boolean,
        val money: Long, val xp: Long
    )

    /**
     * The entries of mgPlayers.
     */
    data class MgPlayer(val uuid: String, val name: String, val bot: Boolean, val score: Int, val turn: Boolean)

    data class ShareOffer(val from: String, val fromUuid: String)

    data class Notify(val title: String, val body: String, val kind: String, val at: Long)

    data class NearbyPlayer(val name: String, val uuid: String)

    data class SafeZone(val x: Double, val z: Double, val r: Double)

    // Nested value types for shop items, story entries and views, message threads, turf zones and
    // vehicle models.

    data class ShopItem(
        val id: String,
        val name: String,
        val price: Long,
        val cat: String,
        val rarity: String,
        val owned: Boolean,
    )

/**
 * One row of instaStories; hasStory is a separate flag.
 */
data class StoryEntry(val uuid: String, val name: String, val accent: Int, val hasStory: Boolean)
    data class StoryView(val uuid: String, val name: String, val id: Long)

/**
 * uuid defaults to "" and unread to 0.
 */
data class ThreadEntry(val who: String, val preview: String, val uuid: String = "", val unread: Int = 0)

/** A 2D turf zone (x,z polygon). Equality and hash code use the id only. */
data class TurfZone(
    val id: String,
    val name: String,
    val world: String,
    val pts: DoubleArray,              // flat x,z,x,z polygon
    val cx: Double,
    val cy: Double,
    val cz: Double,
    val owner: String,
    val color: Int,
    val since: Long,
    val defenses: Int,
    val income: Long,
    val contested: Boolean,
) {
    /** AABB of the polygon: [minX, minZ, maxX, maxZ]. */
    fun bounds(): DoubleArray {
        // The minimums start at Double.MAX_VALUE and the maximums at -Double.MAX_VALUE, so an
        // empty pts returns [MAX, MAX, -MAX, -MAX], where min is greater than max.
        var mnx = Double.MAX_VALUE; var mnz = Double.MAX_VALUE
        var mxx = -Double.MAX_VALUE; var mxz = -Double.MAX_VALUE
        var i = 0
        // Reads x,z pairs; a trailing odd value has no partner and is skipped.
        while (i + 1 < pts.size) {
            val x = pts[i]; val z = pts[i + 1]
            // Two independent if statements on one line: x can update the minimum or the maximum
            // on each pair.
            if (x < mnx) mnx = x; if (x > mxx) mxx = x
            if (z < mnz) mnz = z; if (z > mxz) mxz = z
            i += 2
        }
        return doubleArrayOf(mnx, mnz, mxx, mxz)
    }

    /** Standard ray-casting point-in-polygon test against the x,z polygon. */
    fun contains(x: Double, z: Double): Boolean {
        // Each vertex takes two slots, so 8 values give 4 vertices.
        val n = pts.size / 2
        // Fewer than three vertices enclose no area, so the point is never inside.
        if (n < 3) return false
        var inside = false
        // j trails i by one vertex, so the first edge tested joins the last vertex to the first.
        var j = n - 1
        for (i in 0 until n) {
            val xi = pts[i * 2]; val zi = pts[i * 2 + 1]
            val xj = pts[j * 2]; val zj = pts[j * 2 + 1]
            // The straddle test means zi and zj differ, so the division never divides by zero. For
            // a square with corners 0 and 10 and the point (5,5), only the edge from (10,0) to
            // (10,10) crosses to the right at x = 10, so the point is inside.
            if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    // Only id is compared, so two zones with the same id but different points or owners are equal.
    override fun equals(other: Any?): Boolean = this === other || (other is TurfZone && other.id == id)
    override fun hashCode(): Int = id.hashCode()
}

/**
 * expiresAt is compared against System.currentTimeMillis() in vehicleKeyFor() and
 * vehicleColorsFor(); cols is nullable.
 */
class VehModel(
        val key: String,
        val cols: IntArray?,
        val expiresAt: Long,
        val bw: Double = 0.0,
        val bl: Double = 0.0,
        val bh: Double = 0.0,
        val byoff: Double = 0.0)

    // ===== Datenzeilen =====
    data class VehOffer(val from: String, val fromUuid: String, val veh: String, val id: Long)
    data class VehPerson(val uuid: String, val name: String)
    /**
     * ausweis is a Long.
     */
    data class VehTarget(val uuid: String, val name: String, val ausweis: Long)

    /**
     * One type serves both vehicles and dealerItems; only name and fav are required.
     */
    data class VehicleEntry(
        val name: String,
        val fav: Boolean,
        val id: Long = 0, val plate: String = "", val model: String = "",
        val owned: Boolean = true,
        val obtain: String = "", val price: Long = 0, val speed: Double = 0.0,
        val desc: String = "", val dealer: Boolean = false,
        val type: String = "", val active: Boolean = false,
        val avx: Int = 0, val avz: Int = 0
    )

    /**
     * have and need are Int counts.
     */
    data class VpMaterial(val label: String, val have: Int, val need: Int)

    /**
     * Each vehicle carries its own list of VpMaterial rows.
     */
    data class VpVehicle(
        val name: String,
        val model: String,
        val fee: Long,
        val hours: Double,
        val affordable: Boolean,
        val materials: List<VpMaterial>
    )

    /**
     * groupKey uses ifBlank at both steps, so vgroup " " with type "hat" gives "hat", and
     * all-blank vgroup and type give name.
     */
    data class WardrobeItem(val id: Int, val name: String, val category: String, val price: Long, val currency: String, val gender: String, val owned: Boolean, val type: String = "", val color: Int = -1, val vgroup: String = "") {
        // vgroup = el grupo del catalogo. Si vacio -> type; si tambien vacio -> name.
        val groupKey get() = vgroup.ifBlank { type.ifBlank { name } }
    }

    /**
     * Integer x and z.
     */
    data class WorldMarker(val x: Int, val z: Int, val name: String, val cat: String)

    // Holders of faction and crate fields that no screen reads yet.
    class FacPerm
    class FacLogRow
    class FacInviteRow
    class FacBrowseRow
    class FacApplication
    class CrateEntry
    class CrateResult
}
