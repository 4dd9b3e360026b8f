/*
 * Keeps a list of named crosshair profiles plus the active index and two toggles, all persisted
 * through Prefs. Each profile is stored as a CrosshairCodec string. `load` runs once from `init`:
 * it decodes each saved profile, using a default config when decoding fails, and clamps the active
 * index. The methods that change profiles end by calling `save`, which rewrites the count, the
 * active index, the enabled flag and every profile's name and code.
 */
package gg.renlenia.phone.ui

import kotlin.ranges.coerceIn

/**
 * Profil-Store (Mehrere gespeicherte Crosshairs, jeweils Code-serialisiert; der Share-Code
 * IST damit gleichzeitig Speicher- und Austausch-Format).
 */
object CrosshairStore {
    private val profiles = ArrayList<Prof>()
    private var activeIdx = 0

    var systemEnabled: Boolean = true
        set(v) {
            field = v
            Prefs.setBoolKey("xhair.enabled", v)
        }

    var weaponOnly: Boolean = false
        set(v) {
            field = v
            Prefs.setBoolKey("xhair.weapononly", v)
        }

    private data class Prof(var name: String, var cfg: CrosshairConfig)

    init {
        load()
    }

    private fun load() {
        profiles.clear()
        val n = Prefs.getStr("xhair.count", "0").toIntOrNull() ?: 0
        for (i in 0 until n) {
            profiles.add(
                Prof(
                    Prefs.getStr("xhair.p$i.name", "Profil ${i + 1}"),
                    CrosshairCodec.decode(Prefs.getStr("xhair.p$i.code", "")) ?: CrosshairConfig(),
                ),
            )
        }
        // Ensures the list is never empty, which the `coerceIn(0, size - 1)` lookups below depend
        // on.
        if (profiles.isEmpty()) profiles.add(Prof("Standard", CrosshairConfig()))
        activeIdx = (Prefs.getStr("xhair.active", "0").toIntOrNull() ?: 0)
            .coerceIn(0, profiles.size - 1)
        // Assigning through the setters writes both values straight back to Prefs.
        systemEnabled = Prefs.getBool("xhair.enabled", true)
        weaponOnly = Prefs.getBool("xhair.weapononly", false)
    }

    fun save() {
        Prefs.setStr("xhair.count", profiles.size.toString())
        Prefs.setStr("xhair.active", activeIdx.toString())
        Prefs.setBoolKey("xhair.enabled", systemEnabled)
        profiles.forEachIndexed { i, p ->
            Prefs.setStr("xhair.p$i.name", p.name)
            Prefs.setStr("xhair.p$i.code", CrosshairCodec.encode(p.cfg))
        }
    }

    fun active(): CrosshairConfig = profiles[activeIdx.coerceIn(0, profiles.size - 1)].cfg

    fun activeName(): String = profiles[activeIdx.coerceIn(0, profiles.size - 1)].name

    fun count(): Int = profiles.size

    fun index(): Int = activeIdx

    fun cycle(dir: Int) {
        // The second modulo keeps the result non-negative when stepping backwards, e.g. index 0,
        // dir -1, size 3 gives (-1 + 3) % 3 = 2.
        activeIdx = ((activeIdx + dir) % profiles.size + profiles.size) % profiles.size
        save()
    }

    fun addProfile() {
        if (profiles.size >= 12) return
        // Copies the active config, so the new profile does not share its instance.
        profiles.add(Prof("Profil ${profiles.size + 1}", active().copy()))
        activeIdx = profiles.size - 1
        save()
    }

    fun deleteActive() {
        if (profiles.size <= 1) return // Ein Profil bleibt immer
        profiles.removeAt(activeIdx)
        // Removing the last entry moves the index to the new last one, e.g. size 3 at index 2
        // becomes index 1.
        activeIdx = activeIdx.coerceIn(0, profiles.size - 1)
        save()
    }

    /** Code des AKTIVEN Profils. */
    fun exportActive(): String = CrosshairCodec.encode(active())

    /** Importiert in den aktiven Slot; true bei gültigem Code. */
    fun importToActive(code: String?): Boolean {
        // An invalid code leaves the active profile unchanged and skips saving.
        val cfg = CrosshairCodec.decode(code) ?: return false
        profiles[activeIdx.coerceIn(0, profiles.size - 1)].cfg = cfg
        save()
        return true
    }
}
