package gg.renlenia.phone.net

/** In-memory phone state. */
object PhoneData {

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
    /**
     * Null means the value has not been received yet, as distinct from a real zero balance.
     */
    @Volatile var balance: Long? = null
    @Volatile var coins: Long? = null

    // ── Spielerwerte ─────────────────────────────────────────────────────
    @Volatile var dirty: Long? = null
    @Volatile var thirst: Int? = null
    @Volatile var hunger: Int? = null
    @Volatile var carryKg: Double? = null
    @Volatile var carryCap: Double? = null
    @Volatile var job: String? = null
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
    /**
     * The list is replaced as a whole rather than mutated, so a reader that took the reference
     * keeps one consistent snapshot.
     */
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
     * The default is an opaque ARGB grey; the literal exceeds Int range, so toInt() keeps the bit
     * pattern and yields a negative Int.
     */
    @Volatile var facColor: Int = 0xFF9AA0A6.toInt()
    /**
     * -1 marks no palette entry chosen, separate from facColor, which always holds a usable
     * colour.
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
    @Volatile var convPeer: String? = null

    // ── Ausweis ──────────────────────────────────────────────────────────
    @Volatile var ausweis: Long = -1L
    @Volatile var rpName: String = ""
    @Volatile var selfPlate: List<PlateLine> = emptyList()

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
    /**
     * An empty array means no route points; any code that reads coordinates must check the size
     * first.
     */
    @Volatile var navRoute: DoubleArray = DoubleArray(0)

    // ── Haft ─────────────────────────────────────────────────────────────
    @Volatile var jailRemainMs: Long = 0L
    @Volatile var jailTotalMs: Long = 0L

    // ── Dienststatus ─────────────────────────────────────────────────────
    @Volatile var onDuty: Boolean = false
    @Volatile var staff: Boolean = false
}
