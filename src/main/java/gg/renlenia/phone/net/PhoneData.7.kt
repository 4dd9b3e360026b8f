package gg.renlenia.phone.net

/**
 * Suppresses unused-symbol warnings for these holders.
 */
@Suppress("UNUSED")
object PhoneData {

    data class InstaUser(val uuid: String, val name: String)

    data class InstaProfile(
        val uuid: String,
        val name: String,
        val followers: Int,
        val following: Int,
        val posts: Int,
        val isFollowing: Boolean,
        val isSelf: Boolean,
        val items: List<FeedEntry>,
    )

    data class InstaComment(val author: String, val text: String)

    data class IxAction(val id: String, val label: String)

    /**
     * The price is a Long, paired with the currency in cur.
     */
    data class FurnitureItem(
        val id: String,
        val name: String,
        val cat: String,
        val cur: String,
        val price: Long,
        val rarity: String,
        val model: String,
        val mat: String,
        val fav: Boolean,
    )

    data class FurnitureCat(val id: String, val name: String, val cur: String)

    /**
     * Unlike its neighbours this is a plain class, not a data class, so two entries with equal
     * fields are not equal, have distinct hash codes and get no copy() or component functions.
     */
    class HomeEntry(
        val id: Int,
        val label: String,
        val world: String,
        val rent: Long,
        val locked: Boolean,
        val x: Int,
        val y: Int,
        val z: Int,
    )

    data class FirstStepItem(
        val title: String,
        val desc: String,
        val done: Boolean,
    )

}
