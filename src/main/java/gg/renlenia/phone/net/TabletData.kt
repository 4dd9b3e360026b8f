/*
 * Holds shared tablet state: access flags for police, medic and fire, a row list for each of those
 * services, and one open detail view. Every field is volatile so other threads see new values, and
 * reset returns them all to their defaults.
 */
package gg.renlenia.phone.net

object TabletData {
    @Volatile var accessPolice = false
    @Volatile var accessMedic = false
    @Volatile var accessFire  = false
    @Volatile var accessChecked = false

    /**
     * Badge, badgeColor and id default to an empty string and 0, so a row can be built from just a
     * title and sub.
     */
    data class Row(val title: String, val sub: String, val badge: String = "", val badgeColor: Int = 0, val id: String = "")
    @Volatile var policeRows: List<Row> = emptyList()
    @Volatile var medicRows : List<Row> = emptyList()
    @Volatile var fireRows  : List<Row> = emptyList()

    @Volatile var detailId: String? = null
    @Volatile var detailTitle: String = ""
    @Volatile var detailRows: List<Pair<String, String>> = emptyList()

    fun reset() {
        accessPolice = false; accessMedic = false; accessFire = false; accessChecked = false
        policeRows = emptyList(); medicRows = emptyList(); fireRows = emptyList()
        detailId = null; detailTitle = ""; detailRows = emptyList()
    }
}
