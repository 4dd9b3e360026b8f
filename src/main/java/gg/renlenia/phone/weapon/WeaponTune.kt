package gg.renlenia.phone.weapon

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader

/**
 * Per-weapon render tune: scale, yaw/pitch/roll, a local X/Y/Z offset and
 * whether hands are shown.
 *
 * Per-weapon overrides at runtime: `<config>/citylink-weapons.json` —
 *   ```
 *   { "glock":  { "scale": 1.0, "offX": -0.05, "offY": 0.0, "offZ": 0.1 },
 *     "rifle":  { "scale": 1.0, "yawDeg": 0.0, "pitchDeg": 0.0, "rollDeg": 0.0 } }
 *   ```
 * Missing fields fall back to [DEFAULT]. Anything not present in the file falls
 * back to the [BUILT_IN] map. If the file can't be read or parsed, no overrides
 * are used.
 */
data class WeaponTune(
    val scale: Float = 1f,
    val yawDeg: Float = 0f,
    val pitchDeg: Float = 0f,
    val rollDeg: Float = 0f,
    val offX: Float = 0f,
    val offY: Float = 0f,
    val offZ: Float = 0f,
    val hands: Boolean = true,
) {
    companion object {
        /** Neutral tune: scale 1.0, no rotation or offset, hands shown. */
        private val DEFAULT = WeaponTune()

        // Empty map == every weapon falls back to DEFAULT.
        private val BUILT_IN: Map<String, WeaponTune> = emptyMap()

        @Volatile private var overrides: Map<String, WeaponTune> = emptyMap()
        @Volatile private var loaded = false

        private const val FILE = "citylink-weapons.json"

        fun of(key: String): WeaponTune {
            if (!loaded) reload()
            // Lookup order is file override, then BUILT_IN, then DEFAULT, so a weapon missing from
            // the file still gets a tune.
            return overrides[key] ?: BUILT_IN[key] ?: DEFAULT
        }

        fun reload() {
            // Set before loading so a failed read is not retried on every lookup; only an explicit
            // reload() reads the file again.
            loaded = true
            // Any read or parse failure yields no overrides rather than an exception, so a
            // malformed file never breaks rendering; keys then resolve from BUILT_IN or DEFAULT.
            overrides = runCatching { loadOverrides() }.getOrElse { emptyMap() }
        }

        private fun loadOverrides(): Map<String, WeaponTune> {
            val f = FabricLoader.getInstance().configDir.resolve(FILE).toFile()
            // A missing config file is not an error and means no overrides.
            if (!f.isFile) return emptyMap()
            val root: JsonObject = f.bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
            // If a key appears twice in the file, the later entry wins, since associate keeps the
            // last pair.
            return root.entrySet().associate { (k, v) ->
                val o = v.asJsonObject
                k to WeaponTune(
                    scale   = readFloat(o, "scale",   DEFAULT.scale),
                    yawDeg  = readFloat(o, "yawDeg",  DEFAULT.yawDeg),
                    pitchDeg= readFloat(o, "pitchDeg",DEFAULT.pitchDeg),
                    rollDeg = readFloat(o, "rollDeg", DEFAULT.rollDeg),
                    offX    = readFloat(o, "offX",    DEFAULT.offX),
                    offY    = readFloat(o, "offY",    DEFAULT.offY),
                    offZ    = readFloat(o, "offZ",    DEFAULT.offZ),
                    hands   = o.get("hands")?.asBoolean ?: DEFAULT.hands,
                )
            }
        }

        /**
         * An absent field uses the default; a present field that is not a number throws, dropping
         * all overrides.
         */
        private fun readFloat(o: JsonObject, name: String, dflt: Float): Float = o.get(name)?.asFloat ?: dflt
    }
}
