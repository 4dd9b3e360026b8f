package gg.renlenia.phone.net

/**
 * Zentrale Ablage des Telefon-Zustands in volatilen Feldern — Bildschirme
 * lesen direkt von hier.
 */
object PhoneData {

    // ── Mobile-Minigame (Board) ────────────────────────────────────────
    // Board/Struktur des aktiven Matches (für Zug-Highlights):
    @Volatile var mgToken: IntArray = IntArray(0)
    /**
     * Volatile covers only the array reference, not its elements, so publish a new array instead
     * of writing into a shared one.
     */
    @Volatile var mgHighlight: BooleanArray = BooleanArray(0)
    @Volatile var mgLegal: BooleanArray = BooleanArray(0)
    @Volatile var mgBlk: Array<String> = emptyArray()
    /**
     * Each field is volatile on its own, so a reader can see a new list next to old arrays; no
     * group of fields changes together atomically.
     */
    @Volatile var mgPlayers: List<MgPlayer> = emptyList()

    /**
     * Changing several match fields is not atomic, so screens must tolerate briefly mixed lobby
     * and board values.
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
    @Volatile var downedProgress: Float = 0f     // Balkenfüllung
    @Volatile var downedReady: Boolean = false
    @Volatile var downedMedics: Int = 0

    // ── Minigame-Einsatz ───────────────────────────────────────────────
    @Volatile var mgStake: Long = 0L          // der Einsatz
    /**
     * Volatile makes each write visible but does not make read-then-write atomic, so concurrent
     * increments can lose counts.
     */
    @Volatile var mgStakeConfirmed: Int = 0   // bestätigte Einsätze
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
     * Replace this list with a new one; changing a shared mutable list in place is not made
     * visible by the volatile reference.
     */
    @Volatile var fahrDests: List<FahrDest> = emptyList()
    @Volatile var fahrCanDrive: Boolean = false
    @Volatile var fahrRequests: List<FahrReq> = emptyList()
    @Volatile var fahrPaxDest: String = ""
    @Volatile var fahrPaxFare: Long = 0L
    @Volatile var fahrPaxPhase: String = ""
    @Volatile var fahrPaxDriver: String = ""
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
     * Null means no balance has been received yet, which keeps it apart from a real balance of
     * zero.
     */
    @Volatile var furnitureDollar: Long? = null
    @Volatile var furnitureCoins: Long? = null
    @Volatile var furnitureCanBuy: Boolean = false
    @Volatile var furnitureShopOpen: Boolean = false

    // ── Supermarkt ─────────────────────────────────────────────────────
    @Volatile var supermarketItems: List<MarketItem> = emptyList()
    /**
     * Null means no balance has been received yet, which keeps it apart from a real balance of
     * zero.
     */
    @Volatile var supermarketDollar: Long? = null
    @Volatile var supermarketCanBuy: Boolean = false
    @Volatile var supermarketShopOpen: Boolean = false

    // ── Gangkarte ──────────────────────────────────────────────────────
    @Volatile var turfZones: List<TurfZone> = emptyList()
    /**
     * Zero means no request has been made yet.
     */
    @Volatile var turfAskedAt: Long = 0L   // Zeitpunkt der letzten Anfrage

    // ── Safe-Zones-Karte ───────────────────────────────────────────────
    @Volatile var safeZones: List<SafeZone> = emptyList()
    /**
     * Zero means no request has been made yet.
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
     * Defaults to 1 rather than 0, so gwSecs / gwTotalSecs never divides by zero before the first
     * update.
     */
    @Volatile var gwTotalSecs: Int = 1
    @Volatile var gwTarget: Int = 0
    @Volatile var gwSide: String = ""
}
