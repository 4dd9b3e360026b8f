package gg.renlenia.phone.render

/** Vehicle meshes, textures and per-vehicle tuning for the phone renderers. */
object VehicleMeshes {
    private const val PHONE_NS = "mrp_phone"
    // Paths under the "mrp" namespace that count as vehicles.
    private val KNOWN: Set<String> = emptySet()

    /** True when [id] is in the "mrp" namespace and its path is in [KNOWN]. */
    fun isVehicle(id: net.minecraft.class_2960?): Boolean =
        id != null && id.method_12836() == "mrp" && id.method_12832() in KNOWN
    /**
     * Returns the path only for ids that pass isVehicle, so a non-null result is always a key in
     * KNOWN.
     */
    fun keyOf(id: net.minecraft.class_2960?): String? = if (isVehicle(id)) id!!.method_12832() else null

    /** World-unit length from vehicles/<key>.json ("length"); 1 when missing or
     *  unreadable. Cached per key. */
    private val lengthCache = HashMap<String, Float>()
    fun meshLength(key: String): Float = lengthCache.getOrPut(key) {
        try {
            val rl = net.minecraft.class_2960.method_60655(PHONE_NS, "vehicles/$key.json")
            val res = net.minecraft.class_310.method_1551().method_1478().method_14486(rl).orElseThrow()
            val j = com.google.gson.JsonParser.parseReader(res.method_14482().reader()).asJsonObject
            // A file without "length" yields 1, and so does any read or parse failure; either
            // result is cached and not retried.
            j.get("length")?.asFloat ?: 1f
        } catch (_: Throwable) {
            1f
        }
    }

    /** Live tuning file: <game dir>/mrp_vehicle_tune.json
     *    {"globalScale":0.63,
     *     "keys":{"<id>":{"scale":1.0,"yaw":0,"x":0,"y":0,"z":0}, ...}}
     *  Re-read when its mtime changes (checked at most once a second), so it can
     *  be edited with the client running. */
    /** Per-vehicle fit. scale is a multiplier on globalScale. */
    data class Tune(val scale: Float = 1f, val yawDeg: Float = 0f, val offX: Float = 0f, val offY: Float = 0f, val offZ: Float = 0f)

    // No baked defaults: keys missing from the tune file fall back to Tune().
    private val TUNE_DEFAULT: Map<String, Tune> = emptyMap()
    // Used when the tune file is absent, unreadable or has no globalScale.
    private const val GLOBAL_SCALE_DEFAULT = 0.63f
    private var tuneMap: Map<String, Tune> = TUNE_DEFAULT
    private var globalScale = GLOBAL_SCALE_DEFAULT
    private var tuneMtime = -1L
    private var tuneCheckAt = 0L

    private fun refreshTune() {
        val now = System.currentTimeMillis()
        // Throttles the file check to once per 1000 ms; inside that window the previous tune
        // values stay in use.
        if (now - tuneCheckAt < 1000L) return
        tuneCheckAt = now
        val f = java.io.File(net.minecraft.class_310.method_1551().field_1697, "mrp_vehicle_tune.json")
        if (!f.exists()) {
            // Resets to defaults only once after the file disappears; -1 marks "no file loaded".
            if (tuneMtime != -1L) { tuneMap = TUNE_DEFAULT; globalScale = GLOBAL_SCALE_DEFAULT; tuneMtime = -1L }
            return
        }
        val m = f.lastModified(); if (m == tuneMtime) return
        // The mtime is recorded before parsing, so a malformed file is not re-parsed until it
        // changes again.
        tuneMtime = m
        try {
            val j = com.google.gson.JsonParser.parseReader(f.inputStream().reader()).asJsonObject
            globalScale = j.get("globalScale")?.asFloat ?: GLOBAL_SCALE_DEFAULT
            val out = HashMap<String, Tune>()
            j.getAsJsonObject("keys")?.entrySet()?.forEach { (k, v) ->
                val o = v.asJsonObject
                out[k] = Tune(
                    o.get("scale")?.asFloat ?: 1f, o.get("yaw")?.asFloat ?: 0f,
                    o.get("x")?.asFloat ?: 0f, o.get("y")?.asFloat ?: 0f, o.get("z")?.asFloat ?: 0f,
                )
            }
            // The whole map is replaced, so a key removed from the file goes back to Tune().
            tuneMap = out
        } catch (_: Throwable) { tuneMap = TUNE_DEFAULT; globalScale = GLOBAL_SCALE_DEFAULT }
    }

    /** Values sent by the server win over the tune file; absent → tune file or
     *  default. Array order: [0]scale [1]yaw [2]x [3]y [4]z. */
    fun tuneOf(key: String): Tune {
        refreshTune()
        val live = gg.renlenia.phone.net.PhoneData.vehicleTune[key]
        // A server entry replaces every field at once; the tune file is not consulted per field
        // for that key.
        if (live != null) return Tune(live[0], live[1], live[2], live[3], live[4])
        return tuneMap[key] ?: Tune()
    }

    fun scaleFor(key: String): Float {
        refreshTune()
        val live = gg.renlenia.phone.net.PhoneData.vehicleTune[key]
        // Same precedence as tuneOf, but only the multiplier; e.g. globalScale 0.63 with scale 1.5
        // gives about 0.945.
        val m = if (live != null) live[0] else (tuneMap[key]?.scale ?: 1f)
        return globalScale * m
    }

    private val renderTypeCache = HashMap<String, net.minecraft.class_1921>()
    fun renderType(key: String): net.minecraft.class_1921 =
        renderTypeCache.getOrPut(key) { net.minecraft.class_1921.method_23576(net.minecraft.class_2960.method_60655(PHONE_NS, "textures/vehicles/$key.png")) }

    /** Render type for textures/vehicles/<key>_n.png, or null when that texture
     *  isn't present. Cached per key. */
    private val neutralCache = HashMap<String, net.minecraft.class_1921?>()
    /**
     * Caches null as well, so a missing _n texture is looked up only once per key.
     */
    fun neutralRenderType(key: String): net.minecraft.class_1921? = neutralCache.getOrPut(key) {
        val rl = net.minecraft.class_2960.method_60655(PHONE_NS, "textures/vehicles/${key}_n.png")
        if (net.minecraft.class_310.method_1551().method_1478().method_14486(rl).isPresent)
            net.minecraft.class_1921.method_23576(rl) else null
    }

    /** Render type for the shared neon glow texture, created on first use. */
    val neonRenderType: net.minecraft.class_1921 by lazy {
        net.minecraft.class_1921.method_42600(net.minecraft.class_2960.method_60655(PHONE_NS, "textures/vehicles/neon_glow.png"))
    }
}
