package gg.renlenia.phone.net

// Cached share offer and the nested data holders: players, nearby players, notifications,
// palette colours, pets, quests, safe zones and share offers.
object PhoneData {

    data class PetEntry(
        val id: Long,
        val name: String,
        val type: String,
        val rarity: String,
        val active: Boolean,
        val sick: Boolean,
        val affection: Int
    )

    /**
     * Unlike the other holders this is a plain class, so two lines with the same text, color and
     * bold compare unequal and hash differently.
     */
    class PlateLine(val text: String, val color: Int, val bold: Boolean)

    data class PaletteColor(val argb: Int, val name: String)

    /**
     * Progress and rewards are Long, while PetEntry.affection and MgPlayer.score are Int.
     */
    data class QuestRow(
        val id: String, val title: String, val desc: String,
        val cur: Long, val target: Long,
        val done: Boolean, val claimed: Boolean,
        val money: Long, val xp: Long
    )

    data class MgPlayer(val uuid: String, val name: String, val bot: Boolean, val score: Int, val turn: Boolean)

    data class ShareOffer(val from: String, val fromUuid: String)

    data class Notify(val title: String, val body: String, val kind: String, val at: Long)

    // Latest share offer, or null when none is held
    @Volatile private var offer: ShareOffer? = null

    data class NearbyPlayer(val name: String, val uuid: String)

    /**
     * Holds only x and z, with no y coordinate.
     */
    data class SafeZone(val x: Double, val z: Double, val r: Double)
}
