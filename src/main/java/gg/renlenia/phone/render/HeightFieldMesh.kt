package gg.renlenia.phone.render

/**
 * Builds merged-quad height-field meshes as plain vertex/colour arrays: greedy-merged terrain tops
 * with their walls, and a leaf canopy layer with its side faces.
 *
 * World +Y up; an absolute world-Y value only needs `- baseY`. The mesh's footprint starts at
 * ([offX],[offZ]) and spans (cols*cellW, rows*cellW).
 */
object HeightFieldMesh {

    /** Marks a grid cell with no column. */
    const val EMPTY = Int.MIN_VALUE

    val GLASS_TINT = 0xFF2A333F.toInt()

    /** Deepest a terrain wall face reaches below its column's top. */
    const val MAX_WALL = 160

    /** Depth of a leaf side face that has no neighbouring leaf column. */
    const val CANOPY_DEPTH = 3

    /** Scales the RGB channels by [f] (clamped to 0..255), keeping alpha. */
    fun shade(argb: Int, f: Float): Int {
        // ushr keeps the alpha bits unsigned, so alpha comes out as 0..255 even when the top bit
        // is set.
        val a = argb ushr 24 and 0xFF
        // The clamp keeps factors above 1 from overflowing into the next channel.
        val r = ((argb ushr 16 and 0xFF) * f).toInt().coerceIn(0, 255)
        val g = ((argb ushr 8 and 0xFF) * f).toInt().coerceIn(0, 255)
        val b = ((argb and 0xFF) * f).toInt().coerceIn(0, 255)
        return a shl 24 or (r shl 16) or (g shl 8) or b
    }

    /**
     * Colour of the wall voxel at (wx, wy, wz) for a face whose inward step is (inDx, inDz);
     * 0 means nothing is drawn there.
     */
    fun interface WallSampler {
        fun colorAt(wx: Int, wy: Int, wz: Int, inDx: Int, inDz: Int): Int
    }

    /** A flat quad at height [y] spanning ±[halfX] by ±[halfZ], drawn before everything else. */
    class GroundPlane(val halfX: Float, val halfZ: Float, val y: Float, val argb: Int)

    /** Interleaved x,y,z verts + per-vertex argb colours, plus the vertex count (flat = 3×count floats). */
    class Result(val verts: FloatArray, val colors: IntArray, val vertCount: Int)

    fun build(
        cols: Int, rows: Int, cellW: Float,
        h: IntArray, col: IntArray, fh: IntArray, fcol: IntArray,
        wcol: IntArray,
        live: BooleanArray?, offX: Float, offZ: Float, baseY: Float,
        worldX0: Int, worldZ0: Int, wallSampler: WallSampler?, groundPlane: GroundPlane?,
    ): Result {
        var vb = FloatArray(262144)
        var cb = IntArray(65536)
        var vi = 0
        var ci = 0

        fun quad(
            ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float,
            cx: Float, cy: Float, cz: Float, dx: Float, dy: Float, dz: Float, c: Int,
        ) {
            // The two buffers grow separately by doubling. 262144 floats hold 21845 quads, and
            // 65536 colours hold 16384 quads.
            if (vi + 12 > vb.size) vb = vb.copyOf(vb.size * 2)
            if (ci + 4 > cb.size) cb = cb.copyOf(cb.size * 2)
            vb[vi++] = ax; vb[vi++] = ay; vb[vi++] = az
            vb[vi++] = bx; vb[vi++] = by; vb[vi++] = bz
            vb[vi++] = cx; vb[vi++] = cy; vb[vi++] = cz
            vb[vi++] = dx; vb[vi++] = dy; vb[vi++] = dz
            // All four corners share one colour, so faces are flat-shaded.
            cb[ci++] = c; cb[ci++] = c; cb[ci++] = c; cb[ci++] = c
        }

        fun hAt(gx: Int, gz: Int) =
            if (gx in 0 until cols && gz in 0 until rows) h[gz * cols + gx] else EMPTY

        /** Greedy-merge one layer's equal-height, equal-colour tops into rectangles (the terrain
         *  top layer and the leaf canopy share this), emitted at face factor 1.0. */
        fun greedyTops(hh: IntArray, cc: IntArray) {
            val used = BooleanArray(cols * rows)
            for (gz in 0 until rows) for (gx in 0 until cols) {
                val gi = gz * cols + gx
                if (used[gi] || hh[gi] == EMPTY) continue
                val ty = hh[gi]; val top = cc[gi]
                var w = 1
                // Cells are scanned row by row, so a rectangle grows right first and then down as
                // long as every cell in the new row matches. Cells to the left and above are
                // already claimed.
                while (gx + w < cols && !used[gi + w] && hh[gi + w] == ty && cc[gi + w] == top) w++
                var d = 1
                outer@ while (gz + d < rows) {
                    val row = (gz + d) * cols + gx
                    for (k in 0 until w) if (used[row + k] || hh[row + k] != ty || cc[row + k] != top) break@outer
                    d++
                }
                // Claimed cells are never emitted again, so each cell lands in exactly one top
                // quad.
                for (dz in 0 until d) { val row = (gz + dz) * cols + gx; used.fill(true, row, row + w) }
                val x0 = gx * cellW + offX; val x1 = x0 + cellW * w
                val z0 = gz * cellW + offZ; val z1 = z0 + cellW * d
                // A column's top surface sits one unit above its height value.
                val yTop = (ty + 1).toFloat() - baseY
                quad(x0, yTop, z0, x0, yTop, z1, x1, yTop, z1, x1, yTop, z0, shade(top, 1.0f))
            }
        }

        /** Bottom of a wall face: one above the neighbour's top (just [ty] when there is no
         *  neighbour), but never more than [MAX_WALL] below [ty]. */
        fun wallLo(ty: Int, n: Int): Int {
            // EMPTY is replaced before the +1, so this never adds to Int.MIN_VALUE.
            val floor = if (n == EMPTY) ty - 1 else n
            // Example: ty=10, n=7 gives 8. With no neighbour it gives 10, a one-voxel face. With
            // n=-500 it is capped at 10-160=-150.
            return maxOf(floor + 1, ty - MAX_WALL)
        }

        /**
         * Emit one wall face split into vertical runs of equal sampled colour, from [ty] down to
         * [lo]; voxels sampling 0 are skipped.
         */
        fun face(
            ty: Int, wx: Int, wz: Int, faceF: Float, inDx: Int, inDz: Int,
            lo: Int, emit: (ra: Float, rb: Float, c: Int) -> Unit,
        ) {
            // wallLo never returns more than ty when the neighbour is lower, so this array always
            // holds at least one sample. Index 0 is ty, and the last index is lo.
            val samples = IntArray(ty - lo + 1)
            for (i in samples.indices) {
                val y = ty - i
                // face is only called from the branch that checks wallSampler for null.
                samples[i] = wallSampler!!.colorAt(wx, y, wz, inDx, inDz)
            }
            var y = ty
            while (y >= lo) {
                val c = samples[ty - y]
                // Voxels sampling 0 leave a gap, and each one splits the face, so runs of the same
                // colour on either side stay separate quads.
                if (c == 0) { y--; continue }
                val runHi = y
                y--
                while (y >= lo && samples[ty - y] == c) y--
                emit((runHi + 1).toFloat() - baseY, (y + 1).toFloat() - baseY, shade(c, faceF))
            }
        }

        fun leafN(nx: Int, nz: Int) =
            if (nx in 0 until cols && nz in 0 until rows) fh[nz * cols + nx] else EMPTY

        /** Bottom of a leaf side face: the neighbour's top, or [CANOPY_DEPTH] below [lt] when there
         *  is no neighbouring leaf column. */
        fun leafLo(lt: Int, n: Int) = if (n == EMPTY) lt - CANOPY_DEPTH else n

        // Optional ground plane, emitted first.
        groundPlane?.let { g ->
            quad(-g.halfX, g.y, -g.halfZ, -g.halfX, g.y, g.halfZ, g.halfX, g.y, g.halfZ, g.halfX, g.y, -g.halfZ, g.argb)
        }

        // ---- Layer 1: terrain TOPS, greedy merged ----
        greedyTops(h, col)

        // ---- Terrain walls wherever a column stands above a neighbour ----
        for (gz in 0 until rows) for (gx in 0 until cols) {
            val gi = gz * cols + gx
            val ty = h[gi]; if (ty == EMPTY) continue
            val nE = hAt(gx + 1, gz); val nW = hAt(gx - 1, gz)
            val nS = hAt(gx, gz + 1); val nN = hAt(gx, gz - 1)
            // Off-grid neighbours read as EMPTY (Int.MIN_VALUE), so border columns always get
            // their outer walls. A column is skipped only when no side is lower.
            if (nE >= ty && nW >= ty && nS >= ty && nN >= ty) continue
            val x0 = gx * cellW + offX; val x1 = x0 + cellW
            val z0 = gz * cellW + offZ; val z1 = z0 + cellW
            val yTop = (ty + 1).toFloat() - baseY
            // Live columns sample each wall voxel's colour; the rest use one shaded wall colour per face.
            if (live != null && live[gi] && wallSampler != null) {
                val wx = worldX0 + gx; val wz = worldZ0 + gz
                // Face brightness: east and west use 0.72, south 0.60, and north 0.85. Terrain and
                // leaves use the same factors, except leaf south faces use 0.58.
                if (nE < ty) face(ty, wx, wz, 0.72f, -1, 0, wallLo(ty, nE)) { t, b, c -> quad(x1, t, z0, x1, t, z1, x1, b, z1, x1, b, z0, c) }
                if (nW < ty) face(ty, wx, wz, 0.72f, 1, 0, wallLo(ty, nW)) { t, b, c -> quad(x0, t, z1, x0, t, z0, x0, b, z0, x0, b, z1, c) }
                if (nS < ty) face(ty, wx, wz, 0.60f, 0, -1, wallLo(ty, nS)) { t, b, c -> quad(x1, t, z1, x0, t, z1, x0, b, z1, x1, b, z1, c) }
                if (nN < ty) face(ty, wx, wz, 0.85f, 0, 1, wallLo(ty, nN)) { t, b, c -> quad(x0, t, z0, x1, t, z0, x1, b, z0, x0, b, z0, c) }
            } else {
            val wc = wcol[gi]
            if (nE < ty) { val yb = wallLo(ty, nE) - baseY; quad(x1, yTop, z0, x1, yTop, z1, x1, yb, z1, x1, yb, z0, shade(wc, 0.72f)) }
            if (nW < ty) { val yb = wallLo(ty, nW) - baseY; quad(x0, yTop, z1, x0, yTop, z0, x0, yb, z0, x0, yb, z1, shade(wc, 0.72f)) }
            if (nS < ty) { val yb = wallLo(ty, nS) - baseY; quad(x1, yTop, z1, x0, yTop, z1, x0, yb, z1, x1, yb, z1, shade(wc, 0.60f)) }
            if (nN < ty) { val yb = wallLo(ty, nN) - baseY; quad(x0, yTop, z0, x1, yTop, z0, x1, yb, z0, x0, yb, z0, shade(wc, 0.85f)) }
            }
        }

        // ---- Layer 2: leaf CANOPY tops, greedy merged through the same helper, then their sides ----
        greedyTops(fh, fcol)
        for (gz in 0 until rows) for (gx in 0 until cols) {
            val gi = gz * cols + gx
            val lt = fh[gi]; if (lt == EMPTY) continue
            val nE = leafN(gx + 1, gz); val nW = leafN(gx - 1, gz)
            val nS = leafN(gx, gz + 1); val nN = leafN(gx, gz - 1)
            if (nE >= lt && nW >= lt && nS >= lt && nN >= lt) continue
            val x0 = gx * cellW + offX; val x1 = x0 + cellW
            val z0 = gz * cellW + offZ; val z1 = z0 + cellW
            val yTop = (lt + 1).toFloat() - baseY
            val lc = fcol[gi]
            if (nE < lt) { val yb = leafLo(lt, nE) - baseY; quad(x1, yTop, z0, x1, yTop, z1, x1, yb, z1, x1, yb, z0, shade(lc, 0.72f)) }
            if (nW < lt) { val yb = leafLo(lt, nW) - baseY; quad(x0, yTop, z1, x0, yTop, z0, x0, yb, z0, x0, yb, z1, shade(lc, 0.72f)) }
            if (nS < lt) { val yb = leafLo(lt, nS) - baseY; quad(x1, yTop, z1, x0, yTop, z1, x0, yb, z1, x1, yb, z1, shade(lc, 0.58f)) }
            if (nN < lt) { val yb = leafLo(lt, nN) - baseY; quad(x0, yTop, z0, x1, yTop, z0, x1, yb, z0, x0, yb, z0, shade(lc, 0.85f)) }
        }
        /**
         * Trims to the written length. Each vertex is 3 floats, so the count is vi/3, which is 4
         * per quad.
         */
        return Result(vb.copyOf(vi), cb.copyOf(ci), vi / 3)
    }
}
