/*
 * Holds a coloured vertex mesh of the whole map snapshot, built off the calling thread.
 * ensureBuilt starts a low-priority daemon thread unless a mesh is ready or a build is running.
 * build samples MapSnapshot and SeaMask into per-cell grids, hands them to HeightFieldMesh.build
 * and publishes the result under the object's lock. invalidate bumps generation and clears the
 * mesh, so a build that started before the call throws its result away instead of publishing it.
 */
package gg.renlenia.phone.render

import kotlin.math.sqrt

object FullCityMap {
    /**
     * The mesh fields are written only inside synchronized(this), by invalidate and by a
     * successful build.
     */
    @Volatile var verts: FloatArray = FloatArray(0); private set
    @Volatile var colors: IntArray = IntArray(0); private set
    @Volatile var vertCount: Int = 0; private set

    @Volatile var originX: Int = 0; private set
    @Volatile var originZ: Int = 0; private set
    @Volatile var baseY: Float = 0f; private set
    /**
     * Stays 4096 until the first publish; afterwards it is the grid's diagonal in blocks, e.g. 300
     * by 400 blocks gives 500.
     */
    @Volatile var diagonalBlocks: Float = 4096f; private set

    @Volatile var ready: Boolean = false; private set
    @Volatile private var building: Boolean = false
    /**
     * Compared at publish time against the value build captured when it started.
     */
    @Volatile private var generation: Int = 0

    val SEA_ARGB: Int = 0xFF3A58B8.toInt()

    fun invalidate() = synchronized(this) {
        generation++
        ready = false
        verts = FloatArray(0)
        colors = IntArray(0)
        vertCount = 0
    }

    fun ensureBuilt() {
        if (ready || building) return
        building = true
        val t = Thread({
            try {
                build()
            } catch (e: Throwable) {
                // A failed build leaves the map unbuilt.
            } finally {
                // Cleared in finally so a later ensureBuilt can retry after a failure or an early
                // return.
                building = false
            }
        }, "mrp-fullcitymap")
        t.isDaemon = true
        t.priority = Thread.MIN_PRIORITY
        t.start()
    }

    private fun build() {
        // Read before any snapshot work, so any invalidate from here on makes the publish step
        // discard this result.
        val gen = generation
        MapSnapshot.ensureLoaded()
        if (!MapSnapshot.available) return
        val cols = MapSnapshot.cols
        val rows = MapSnapshot.rows
        val bpp = MapSnapshot.blocksPerPixel
        if (cols <= 0 || rows <= 0) return

        val minX = MapSnapshot.worldMinX
        val minZ = MapSnapshot.worldMinZ

        // One grid cell per bpp x bpp block area.
        val n = cols * rows
        // Cells left at Int.MIN_VALUE had no height sample and no sea coverage.
        val heights = IntArray(n) { Int.MIN_VALUE }
        val argb = IntArray(n)
        val canopyHeights = IntArray(n) { Int.MIN_VALUE }
        val canopyArgb = IntArray(n)
        val sideArgb = IntArray(n)

        var minY = Int.MAX_VALUE
        for (gz in 0 until rows) {
            val wz = minZ + gz * bpp
            for (gx in 0 until cols) {
                val wx = minX + gx * bpp
                // Row-major index: with 10 columns, gx 3 and gz 2 give 23.
                val gi = gz * cols + gx
                // Sea cells are flattened to the water level with a uniform colour.
                if (SeaMask.covers(wx, wz)) {
                    heights[gi] = SeaMask.waterY
                    argb[gi] = 0xFF3737DC.toInt()
                    sideArgb[gi] = 0xFF3737DC.toInt()
                    if (SeaMask.waterY < minY) minY = SeaMask.waterY
                    continue
                }
                val hh = MapSnapshot.heightAt(wx, wz)
                if (hh == Int.MIN_VALUE) continue
                heights[gi] = hh
                val rgb = MapSnapshot.colorAt(wx, wz)
                // A colour of 0 becomes GLASS_TINT; any other colour has its alpha forced to
                // opaque.
                argb[gi] = if (rgb == 0) HeightFieldMesh.GLASS_TINT else (0xFF000000.toInt() or rgb)
                val srgb = MapSnapshot.sideColorAt(wx, wz)
                // Side colour falls back to the top colour when the snapshot has none.
                sideArgb[gi] = if (srgb == 0) argb[gi] else (0xFF000000.toInt() or srgb)
                val ch = MapSnapshot.canopyHeightAt(wx, wz)
                // Canopy is kept only when it lies above the ground height, so canopies at or
                // below it are ignored.
                if (ch != Int.MIN_VALUE && ch > hh) {
                    canopyHeights[gi] = ch
                    canopyArgb[gi] = 0xFF000000.toInt() or MapSnapshot.canopyColorAt(wx, wz)
                }
                if (hh < minY) minY = hh
            }
        }
        // No cell had a sample or sea coverage, so nothing is published and ready stays false.
        if (minY == Int.MAX_VALUE) return

        // Origin is the grid centre: minX -512, 256 columns and bpp 4 give ox 0.
        val ox = minX + (cols * bpp) / 2
        val oz = minZ + (rows * bpp) / 2

        // Sea-coloured ground plane, eight times the grid's extent.
        val plane =
            HeightFieldMesh.GroundPlane(
                (cols * bpp * 8).toFloat(),
                (rows * bpp * 8).toFloat(),
                -3.0f,
                SEA_ARGB,
            )

        // Offsets are passed relative to the origin, so vertex positions are centred on (ox, oz)
        // with minY as the base height.
        val r = HeightFieldMesh.build(
            cols, rows, bpp.toFloat(),
            heights, argb,
            canopyHeights, canopyArgb,
            sideArgb,
            null,
            (minX - ox).toFloat(), (minZ - oz).toFloat(), minY.toFloat(),
            minX, minZ,
            null,
            plane,
        )
        synchronized(this) {
            // A newer generation means invalidate ran during the build, so this result is dropped.
            if (gen != generation) return
            verts = r.verts
            colors = r.colors
            vertCount = r.vertCount
            originX = ox
            originZ = oz
            baseY = minY.toFloat()
            val cw = (cols * bpp).toDouble()
            val ch = (rows * bpp).toDouble()
            diagonalBlocks = sqrt(cw * cw + ch * ch).toFloat()
            ready = true
        }
    }
}
