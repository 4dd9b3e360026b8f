package gg.renlenia.phone.net

object PhoneData {

    data class FacTurf(val name: String, val since: Long, val defenses: Int, val income: Long)
    data class FactionLoc(val uuid: String, val name: String, val x: Double, val z: Double)
    /**
     * uuid defaults to an empty string and manage to false, so rows can be built without either.
     */
    data class FactionMemberRow(val name: String, val rank: String, val r: Int, val online: Boolean, val duty: Boolean, val uuid: String = "", val manage: Boolean = false)

    data class FahrDest(val i: Int, val label: String, val type: String, val price: Long, val dist: Int)
    data class FahrReq(val id: String, val pax: String, val dest: String, val fare: Long, val dist: Int)

    /**
     * Defaults let an entry be built from author, caption and likes alone; location stays null
     * when absent, and every other omitted field falls back to zero, false or an empty string.
     */
    data class FeedEntry(val author: String, val caption: String, val likes: Int,
                         val id: Long = 0L, val accent: Int = 0, val authorUuid: String = "",
                         val hasImage: Boolean = false, val comments: Int = 0, val createdAt: Long = 0L,
                         val location: String? = null, val liked: Boolean = false)

}
