package gg.renlenia.phone.render

/**
 * Rectangles of map area marked as sea, together with a water height.
 * Changing them asks [Minimap3D] and [FullCityMap] to rebuild.
 */
object SeaMask {

    /** Colour used for masked water. */
    const val WATER_ARGB: Int = 0xFF37_37DC.toInt()

    /**
     * Replaced whole, never edited in place, so readers see either the old array or the new one.
     */
    @Volatile
    private var rects: IntArray = IntArray(0) // x0,z0,x1,z1 …

    /** Water surface height for the masked areas. */
    @Volatile
    var waterY: Int = 6
        private set

    val active: Boolean get() = rects.isNotEmpty()

    fun covers(x: Int, z: Int): Boolean {
        // Read into a local once so a concurrent set() can't swap the array halfway through the
        // loop.
        val r = rects
        var i = 0
        while (i < r.size) {
            // Both edges are inclusive, so a 1x1 rectangle is x0 == x1, z0 == z1.
            if (x >= r[i] && x <= r[i + 2] && z >= r[i + 1] && z <= r[i + 3]) return true
            i += 4
        }
        return false
    }

    fun set(newRects: IntArray, newWaterY: Int) {
        // Same rectangles and height leave the maps alone, so repeated updates cost no rebuild.
        if (newRects.contentEquals(rects) && newWaterY == waterY) return
        rects = newRects
        waterY = newWaterY
        // Rebuild the maps that depend on the mask; failures are ignored.
        try {
            Minimap3D.requestRebuild()
            FullCityMap.invalidate()
        } catch (e: Throwable) {
        }
    }
}
