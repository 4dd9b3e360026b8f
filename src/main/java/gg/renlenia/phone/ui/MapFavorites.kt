/*
 * Keeps a list of map favorites that is loaded from the mapFavorites preference on first use and
 * written back whole after each add or remove. It also sets or clears the navigation waypoint held
 * in PhoneData.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import net.minecraft.class_310

/**
 * Kartenfavoriten: persistent in Prefs, plus Setzen und Löschen des
 * Navigations-Wegpunkts.
 */
object MapFavorites {
    private const val REC = "\u001e"
    private const val FLD = "\u001f"

    data class Fav(val x: Double, val z: Double, val label: String)

    private val list = ArrayList<Fav>()
    private var loaded = false

    /**
     * Parses only once; malformed records or coordinates are skipped, and a missing or blank label
     * becomes Favorit.
     */
    private fun ensure() {
        if (loaded) return
        loaded = true
        val raw = Prefs.getStr("mapFavorites", "")
        if (raw.isBlank()) return
        for (rec in raw.split(REC)) {
            if (rec.isBlank()) continue
            val p = rec.split(FLD)
            if (p.size < 2) continue
            val x = p[0].toDoubleOrNull() ?: continue
            val z = p[1].toDoubleOrNull() ?: continue
            list.add(Fav(x, z, p.getOrNull(2)?.ifBlank { null } ?: "Favorit"))
        }
    }

    fun all(): List<Fav> { ensure(); return list }

    fun add(x: Double, z: Double, label: String) {
        ensure()
        // A point within one block of an existing favorite on both axes is ignored, so 100.6/199.5
        // next to 100/200 is dropped. Otherwise the coordinates are rounded, separator characters
        // are stripped from the label so it cannot split a record, and the label is cut to 24
        // characters.
        if (list.any { Math.abs(it.x - x) < 1.0 && Math.abs(it.z - z) < 1.0 }) return
        list.add(Fav(Math.round(x).toDouble(), Math.round(z).toDouble(),
            label.replace(REC, "").replace(FLD, "").ifBlank { "Favorit" }.take(24)))
        save()
    }

    fun remove(f: Fav) { ensure(); list.remove(f); save() }

    private fun save() {
        Prefs.setStr("mapFavorites", list.joinToString(REC) { "${it.x}$FLD${it.z}$FLD${it.label}" })
    }

    /** Setzt den Navigations-Wegpunkt in PhoneData und aktiviert ihn. */
    fun setWaypoint(x: Double, z: Double, label: String) {
        PhoneData.navX = x
        PhoneData.navZ = z
        PhoneData.navY = class_310.method_1551().field_1724?.method_23318() ?: 64.0  // kein Zielpunkt in der Welt
        PhoneData.navLabel = label.ifBlank { "Wegpunkt" }
        PhoneData.navActive = true
    }

    fun clearWaypoint() { PhoneData.navActive = false }
}
