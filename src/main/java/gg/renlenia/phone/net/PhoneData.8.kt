package gg.renlenia.phone.net

// Value types for the phone's data.
class PhoneData {

    /**
     * A market listing; matns defaults to "minecraft", so only items from another namespace need
     * to set it.
     */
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
     * gx and gz are both nullable for jobs without a map position.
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
     * A map marker placed by its offset from the centre rather than absolute coordinates; cat
     * defaults to an empty category key when none is given.
     */
    data class MapBlip(
        val name: String,
        val dx: Double,   // offset from centre
        val dz: Double,
        val kind: Int,
        val cat: String = "",   // category key
    )

}
