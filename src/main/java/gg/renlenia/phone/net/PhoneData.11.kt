package gg.renlenia.phone.net

object PhoneData {

    /** Gecachte Ausweis-Nummer des Spielers. */
    @Volatile
    var ausweis: Long = -1L
        /**
         * Only this object can set it; -1 means no number is cached yet.
         */
        private set

    /**
     * Null means no share offer is pending.
     */
    @Volatile
    private var offer: ShareOffer? = null

    // ===== Datenzeilen =====
    data class VehOffer(val from: String, val fromUuid: String, val veh: String, val id: Long)
    data class VehPerson(val uuid: String, val name: String)
    data class VehTarget(val uuid: String, val name: String, val ausweis: Long)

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

    data class VpMaterial(val label: String, val have: Int, val need: Int)

    data class VpVehicle(
        val name: String,
        val model: String,
        val fee: Long,
        val hours: Double,
        val affordable: Boolean,
        val materials: List<VpMaterial>
    )
}
