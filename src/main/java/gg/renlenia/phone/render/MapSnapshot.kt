package gg.renlenia.phone.render

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.util.zip.GZIPInputStream

/**
 * Client loader for `assets/mrp_phone/map/citymap.snapshot.gz`: a colour+height
 * grid baked offline for the whole city, including regions this client never
 * loaded.
 *
 * Used by [Minimap3D] to extend its mesh: columns in unloaded chunks are
 * filled in from this snapshot.
 *
 * Pure data: a small localizer + [heightAt]/[colorAt]/[sideColorAt] queries.
 * Lazy + permissive: any failure leaves [available] false and the minimap
 * works from live chunks only.
 */
object MapSnapshot {

    /**
     * Written once by ensureLoaded under the lock; queries read it without locking, so it is set
     * last, after every layer array is assigned.
     */
    @Volatile var available: Boolean = false
        private set

    /** Origin block coords of grid cell (0,0) — one cell every
     *  [blocksPerPixel] blocks starting here. */
    val worldMinX: Int get() = minX
    val worldMinZ: Int get() = minZ
    val blocksPerPixel: Int get() = bpp

    private var minX = 0
    private var minZ = 0
    private var bpp = 1
    /**
     * Grid dimensions in cells; idx is row-major, so cell (px, py) sits at py * cols + px.
     */
    var cols: Int = 0; private set
    var rows: Int = 0; private set
    private var heights = ShortArray(0)
    private var colors = IntArray(0)
    private var sides = IntArray(0)       // v2: wall colour (0 = none)
    private var canopyH = ShortArray(0)   // v3: canopy top Y (-32768 = none)
    private var canopyC = IntArray(0)     // v3: canopy colour
    private var loaded = false

    const val EMPTY_H = Int.MIN_VALUE

    @Synchronized
    fun ensureLoaded() {
        // Set before the try so a missing or corrupt file is attempted only once per session;
        // later calls return immediately even when available stays false.
        if (loaded) return
        loaded = true
        try {
            val stream = MapSnapshot::class.java
                .getResourceAsStream("/assets/mrp_phone/map/citymap.snapshot.gz") ?: return
            DataInputStream(GZIPInputStream(BufferedInputStream(stream))).use { d ->
                val magic = d.readInt()
                // v2 (b"MRP2"): + wall-colour layer. v3 (b"MRP3"): + canopy
                // layer. v1 (b"MRP1"): top colours only.
                val v2 = magic == 0x4D525032.toInt()
                val v3 = magic == 0x4D525033.toInt()
                // Any other magic aborts quietly, leaving every layer empty and available false.
                if (magic != 0x4D525031.toInt() && !v2 && !v3) return
                minX = d.readInt(); minZ = d.readInt()
                // Clamped to at least 1 so idx never divides by zero on a bad header.
                bpp = d.readInt().coerceAtLeast(1)
                cols = d.readInt(); rows = d.readInt()
                val n = cols * rows
                // Rejects empty or negative grids, and caps the allocation; a cols * rows that
                // overflows Int to a negative value is also caught here.
                if (n <= 0 || n > 64_000_000) return
                val hs = ShortArray(n) { d.readShort() }
                val cs = IntArray(n) { d.readInt() }
                // v1 has no wall layer; the empty array makes sideColorAt fall back to the top
                // colour for every cell.
                val ss = if (v2 || v3) IntArray(n) { d.readInt() } else IntArray(0)
                if (v3) {
                    canopyH = ShortArray(n) { d.readShort() }
                    canopyC = IntArray(n) { d.readInt() }
                }
                // Pre-v3 colours are dimmed to the live sampler's shade.
                if (!v3) normalizeToNormal(cs)
                if (!v3) normalizeToNormal(ss)
                // Layers are published only after every read succeeded, so a truncated stream
                // never leaves half-filled arrays visible.
                heights = hs; colors = cs; sides = ss
                available = true
            }
        } catch (t: Throwable) {
            available = false
        }
    }

    /** Dim the colours of pre-v3 snapshots by 220/255 per channel. Applied
     *  once at load. */
    private fun normalizeToNormal(a: IntArray) {
        for (i in a.indices) {
            // 0 means no colour and stays 0, so the fallbacks in the queries still fire.
            val c = a[i]; if (c == 0) continue
            // Per-channel integer scaling, e.g. 0xFF -> 255 * 220 / 255 = 220 (0xDC), 0x80 -> 128
            // * 220 / 255 = 110. The alpha byte is dropped.
            val r = ((c ushr 16) and 0xFF) * 220 / 255
            val g = ((c ushr 8) and 0xFF) * 220 / 255
            val b = (c and 0xFF) * 220 / 255
            a[i] = (r shl 16) or (g shl 8) or b
        }
    }

    private fun idx(wx: Int, wz: Int): Int {
        if (!available) return -1
        // floorDiv keeps coordinates west or north of the origin negative: with bpp = 4, wx - minX
        // = -1 gives -1, not 0, so they are rejected.
        val px = Math.floorDiv(wx - minX, bpp)
        val py = Math.floorDiv(wz - minZ, bpp)
        return if (px !in 0 until cols || py !in 0 until rows) -1
               else py * cols + px
    }

    /** Surface Y at (wx, wz), or [EMPTY_H] when off-snapshot. */
    fun heightAt(wx: Int, wz: Int): Int {
        val i = idx(wx, wz)
        // The size check also covers the gap before the arrays are published.
        if (i < 0 || i >= heights.size) return EMPTY_H
        val v = heights[i].toInt()
        // -32768 (Short.MIN_VALUE) marks a cell with no surface.
        return if (v == -32768) EMPTY_H else v
    }

    /** Top-surface colour at (wx, wz), or 0 when unknown. */
    fun colorAt(wx: Int, wz: Int): Int {
        val i = idx(wx, wz)
        return if (i < 0 || i >= colors.size) 0 else colors[i] and 0xFFFFFF
    }

    /** Wall colour at (wx, wz); falls back to the top colour when no wall
     *  colour is known (or a v1 snapshot), 0 when off-snapshot. */
    fun sideColorAt(wx: Int, wz: Int): Int {
        val i = idx(wx, wz)
        if (i < 0 || i >= colors.size) return 0
        val s = if (i < sides.size) sides[i] and 0xFFFFFF else 0
        // No wall colour: fall back to the top colour.
        return if (s != 0) s else (colors[i] and 0xFFFFFF)
    }

    /** v3 canopy layer at (wx, wz): tree foliage top Y ([EMPTY_H] on pre-v3
     *  data or no canopy). */
    fun canopyHeightAt(wx: Int, wz: Int): Int {
        val i = idx(wx, wz)
        if (i < 0 || i >= canopyH.size) return EMPTY_H
        val v = canopyH[i].toInt()
        return if (v == -32768) EMPTY_H else v
    }

    fun canopyColorAt(wx: Int, wz: Int): Int {
        val i = idx(wx, wz)
        // Alpha is masked off, so a stored colour is always returned as 0xRRGGBB.
        val c = if (i < 0 || i >= canopyC.size) 0 else (canopyC[i] and 0xFFFFFF)
        // Old/empty cells fall back to a default green.
        return if (c == 0) 0x3E5A2E else c
    }
}
