package gg.renlenia.phone.net

// Nested value types for shop items, story entries and views, message threads, turf zones and
// vehicle models.
class PhoneData {

    data class ShopItem(
        val id: String,
        val name: String,
        val price: Long,
        val cat: String,
        val rarity: String,
        val owned: Boolean,
    )

data class StoryEntry(val uuid: String, val name: String, val accent: Int, val hasStory: Boolean)
    data class StoryView(val uuid: String, val name: String, val id: Long)

data class ThreadEntry(val who: String, val preview: String, val uuid: String = "", val unread: Int = 0)

/** A 2D turf zone (x,z polygon). Equality and hash code use the id only. */
data class TurfZone(
    val id: String,
    val name: String,
    val world: String,
    val pts: DoubleArray,              // flat x,z,x,z polygon
    val cx: Double,
    val cy: Double,
    val cz: Double,
    val owner: String,
    val color: Int,
    val since: Long,
    val defenses: Int,
    val income: Long,
    val contested: Boolean,
) {
    /** AABB of the polygon: [minX, minZ, maxX, maxZ]. */
    fun bounds(): DoubleArray {
        // With no complete pair, the sentinels are returned unchanged, so minX > maxX marks an
        // empty box.
        var mnx = Double.MAX_VALUE; var mnz = Double.MAX_VALUE
        var mxx = -Double.MAX_VALUE; var mxz = -Double.MAX_VALUE
        var i = 0
        // A trailing unpaired value is skipped.
        while (i + 1 < pts.size) {
            val x = pts[i]; val z = pts[i + 1]
            if (x < mnx) mnx = x; if (x > mxx) mxx = x
            if (z < mnz) mnz = z; if (z > mxz) mxz = z
            i += 2
        }
        return doubleArrayOf(mnx, mnz, mxx, mxz)
    }

    /** Standard ray-casting point-in-polygon test against the x,z polygon. */
    fun contains(x: Double, z: Double): Boolean {
        val n = pts.size / 2
        // Fewer than three points (or an odd trailing value, which is ignored) cannot enclose
        // area, so nothing is inside.
        if (n < 3) return false
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = pts[i * 2]; val zi = pts[i * 2 + 1]
            val xj = pts[j * 2]; val zj = pts[j * 2 + 1]
            // Counts edge crossings of a ray from (x, z) toward +x; each crossing flips inside.
            // The strict > on both ends makes a vertex on the ray count once, and zj != zi
            // whenever the first test passes, so the division never hits zero.
            if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * Overrides the generated equality, which would compare the DoubleArray by reference and the
     * other fields by value.
     */
    override fun equals(other: Any?): Boolean = this === other || (other is TurfZone && other.id == id)
    override fun hashCode(): Int = id.hashCode()
}

class VehModel(
        val key: String,
        val cols: IntArray?,
        val expiresAt: Long,
        val bw: Double = 0.0,
        val bl: Double = 0.0,
        val bh: Double = 0.0,
        val byoff: Double = 0.0)
}
