package gg.renlenia.phone.render

import kotlin.math.sqrt
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3298

/**
 * Parses an OBJ (asset `mrp_phone:vehicles/<key>.obj`) into a flat quad float array:
 * 8 floats/vertex — x y z u v nx ny nz — exactly 4 verts per quad.
 *
 * Each quad carries a region tag taken from the most recent `o <name>` line. The steering pivot and
 * axis are derived from the geometry of the quads tagged `mrp_steer`.
 */
class ObjMesh private constructor(
    val data: FloatArray,
    val quadCount: Int,
    /** Per-quad region tag (see [regionOf]). */
    val regions: ByteArray,
    val minX: Float,
    val maxX: Float,
    val minZ: Float,
    val maxZ: Float,
    /** True iff the mrp_steer-tagged quads yielded a steering pivot/axis. */
    val hasSteer: Boolean,
    val steerPivotX: Float,
    val steerPivotY: Float,
    val steerPivotZ: Float,
    val steerAxisX: Float,
    val steerAxisY: Float,
    val steerAxisZ: Float,
) {
    companion object {
        /**
         * Entries are never removed, so each key is loaded at most once.
         */
        private val cache = HashMap<String, ObjMesh?>()

        /**
         * A failed load caches null too, so any exception inside load makes this key return null
         * from then on without being retried.
         */
        fun get(key: String): ObjMesh? =
            cache.getOrPut(key) { runCatching { load(key) }.getOrNull() }

        private fun regionOf(name: String?): Byte = when (name) {
            "mrp_paint" -> 1
            "mrp_glass" -> 2
            "mrp_rim" -> 3
            "mrp_steer" -> 4
            "mrp_carbon" -> 5
            else -> 0
        }

        private val FLAT_UV = floatArrayOf(0f, 0f)

        private fun load(key: String): ObjMesh {
            val rl = class_2960.method_60655("mrp_phone", "vehicles/$key.obj")
            val res: class_3298 = class_310.method_1551().method_1478().method_14486(rl).orElseThrow()

            val verts = ArrayList<FloatArray>() // x,y,z
            val uvs = ArrayList<FloatArray>()   // u,v
            // per quad: 4 (vertex, uv) index pairs; region tag from the most recent `o`
            val quads = ArrayList<IntArray>()
            val quadRegion = ArrayList<Byte>()
            var curRegion = 0.toByte()

            res.method_14482().bufferedReader().useLines { lines ->
                for (raw in lines) {
                    // This check runs before trimming. An indented comment line is instead handled
                    // by the `when`, where it matches no case and is ignored.
                    if (raw.isEmpty() || raw[0] == '#') continue
                    // Splitting on both space and tab and dropping empty tokens tolerates repeated
                    // separators.
                    val t = raw.trim().split(' ', '\t').filter { it.isNotEmpty() }
                    if (t.isEmpty()) continue
                    when (t[0]) {
                        // `o <name>` sets the region for the faces that follow, until the next `o`.
                        "o" -> curRegion = regionOf(t.getOrNull(1))
                        "v" -> verts.add(floatArrayOf(t[1].toFloat(), t[2].toFloat(), t[3].toFloat()))
                        "vt" -> uvs.add(floatArrayOf(t[1].toFloat(), t[2].toFloat()))
                        "f" -> {
                            // Quads pass through, triangles repeat their last corner, larger polygons
                            // are split into quads fanned from vertex 0.
                            val m = t.size - 1
                            val vi = IntArray(m); val ti = IntArray(m)
                            for (i in 1 until t.size) {
                                val s = t[i].split('/')
                                // OBJ indices start at 1, so subtracting 1 makes them 0-based into
                                // verts.
                                vi[i - 1] = s[0].toInt() - 1
                                // -1 marks a corner with no texture index. The output pass maps it
                                // to FLAT_UV.
                                ti[i - 1] = if (s.size > 1 && s[1].isNotEmpty()) s[1].toInt() - 1 else -1
                            }
                            if (m == 4) { quads.add(intArrayOf(vi[0], ti[0], vi[1], ti[1], vi[2], ti[2], vi[3], ti[3])); quadRegion.add(curRegion) }
                            else if (m == 3) { quads.add(intArrayOf(vi[0], ti[0], vi[1], ti[1], vi[2], ti[2], vi[2], ti[2])); quadRegion.add(curRegion) }
                            else if (m > 4) {
                                // Each step covers two fan triangles (0,k,k+1,k+2); an odd leftover
                                // triangle repeats its last corner.
                                for (k in 1 until m - 1 step 2) {
                                    val a = 0; val b = k; val c = k + 1
                                    // When k + 2 reaches m, the last corner repeats c. For m = 5:
                                    // k = 1 gives (0,1,2,3) and k = 3 gives (0,3,4,4). For m = 6:
                                    // (0,1,2,3) and (0,3,4,5).
                                    val dd = if (k + 2 < m) k + 2 else c
                                    val g = intArrayOf(vi[a], ti[a], vi[b], ti[b], vi[c], ti[c], vi[dd], ti[dd])
                                    quads.add(g); quadRegion.add(curRegion)
                                }
                            }
                        }
                    }
                }
            }

            // XZ footprint, derived from the geometry.
            var mnx = Float.MAX_VALUE; var mxx = -Float.MAX_VALUE
            var mnz = Float.MAX_VALUE; var mxz = -Float.MAX_VALUE
            for (v in verts) { if (v[0] < mnx) mnx = v[0]; if (v[0] > mxx) mxx = v[0]; if (v[2] < mnz) mnz = v[2]; if (v[2] > mxz) mxz = v[2] }

            // Each quad takes 4 corners × 8 floats = 32 floats.
            val out = FloatArray(quads.size * 4 * 8)
            var o = 0
            for (g in quads) {
                // Face normal from the first three corners.
                val p0v = verts[g[0]]; val p1v = verts[g[2]]; val p2v = verts[g[4]]
                val ax = p1v[0] - p0v[0]; val ay = p1v[1] - p0v[1]; val az = p1v[2] - p0v[2]
                val bx = p2v[0] - p0v[0]; val by = p2v[1] - p0v[1]; val bz = p2v[2] - p0v[2]
                var nx = ay * bz - az * by; var ny = az * bx - ax * bz; var nz = ax * by - ay * bx
                // A degenerate face has a zero cross product. Dividing by 1 instead keeps a zero
                // normal rather than NaN.
                val ln = sqrt(nx * nx + ny * ny + nz * nz).let { if (it == 0f) 1f else it }
                nx /= ln; ny /= ln; nz /= ln
                for (i in 0 until 4) {
                    val p = verts[g[i * 2]]; val ti = g[i * 2 + 1]
                    // Any texture index outside uvs, including -1, falls back to (0, 0).
                    val uv = if (ti in 0 until uvs.size) uvs[ti] else FLAT_UV
                    out[o++] = p[0]; out[o++] = p[1]; out[o++] = p[2]
                    out[o++] = uv[0]; out[o++] = uv[1]
                    out[o++] = nx; out[o++] = ny; out[o++] = nz
                }
            }

            // Collect the corners of every quad tagged `mrp_steer`.
            val reg = quadRegion.toByteArray()
            val steerPts = ArrayList<FloatArray>()
            for ((qi, g) in quads.withIndex()) {
                // Tag 4 is the value regionOf gives for mrp_steer. Each tagged quad adds 4 points,
                // so one such quad already meets the minimum of 3.
                if (quadRegion[qi] == 4.toByte()) {
                    for (k in 0 until 4) steerPts.add(verts[g[k * 2]])
                }
            }

            // Steering pivot = centroid of those corners; steering axis = their principal direction
            // of least spread (PCA), oriented upward.
            var hasSteer = false
            var pvx = 0f; var pvy = 0f; var pvz = 0f
            var axx = 0f; var axy = 1f; var axz = 0f
            // With fewer than 3 points, the pivot stays at the origin, the axis stays (0, 1, 0)
            // and hasSteer stays false.
            if (steerPts.size >= 3) {
                var mx = 0.0; var my = 0.0; var mz = 0.0
                for (p in steerPts) { mx += p[0]; my += p[1]; mz += p[2] }
                val np = steerPts.size.toDouble()
                mx /= np; my /= np; mz /= np
                pvx = mx.toFloat(); pvy = my.toFloat(); pvz = mz.toFloat()
                var cxx = 0.0; var cyy = 0.0; var czz = 0.0; var cxy = 0.0; var cxz = 0.0; var cyz = 0.0
                for (p in steerPts) {
                    // Deviations are taken in float from the float centroid, then summed in
                    // double.
                    val dx = p[0] - pvx; val dy = p[1] - pvy; val dz = p[2] - pvz
                    cxx += (dx * dx).toDouble(); cyy += (dy * dy).toDouble(); czz += (dz * dz).toDouble()
                    cxy += (dx * dy).toDouble(); cxz += (dx * dz).toDouble(); cyz += (dy * dz).toDouble()
                }
                // Smallest-eigenvalue eigenvector of the covariance matrix (PCA).
                val cm = doubleArrayOf(cxx, cxy, cxz, cxy, cyy, cyz, cxz, cyz, czz)
                val v = smallestEigenvector(cm)
                var kx = v[0]; var ky = v[1]; var kz = v[2]
                val kl = sqrt(kx * kx + ky * ky + kz * kz)
                // A near-zero vector leaves the default axis and hasSteer false.
                if (kl > 1e-9) { kx /= kl; ky /= kl; kz /= kl
                    // An eigenvector is defined only up to sign, so flipping it to ky ≥ 0 keeps
                    // the axis pointing upward.
                    if (ky < 0) { kx = -kx; ky = -ky; kz = -kz }   // resolve ± sign to the upward direction
                    axx = kx.toFloat(); axy = ky.toFloat(); axz = kz.toFloat(); hasSteer = true }
            }
            // With no vertices the bounds would stay at ±Float.MAX_VALUE, so 0 is reported
            // instead.
            return ObjMesh(out, quads.size, reg, if (verts.isEmpty()) 0f else mnx, if (verts.isEmpty()) 0f else mxx, if (verts.isEmpty()) 0f else mnz, if (verts.isEmpty()) 0f else mxz, hasSteer, pvx, pvy, pvz, axx, axy, axz)
        }

        /** Smallest-eigenvalue eigenvector of a symmetric 3×3 (row-major) via cyclic Jacobi rotations. */
        private fun smallestEigenvector(m: DoubleArray): DoubleArray {
            val a = m.copyOf(); val v = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
            fun idx(r: Int, c: Int) = r * 3 + c
            // Each pass zeroes the largest off-diagonal entry. Once all three are below 1e-12, the
            // remaining passes change nothing. 24 caps the work for a 3×3.
            repeat(24) {
                var p = 0; var q = 1; var max = kotlin.math.abs(a[idx(0, 1)])
                if (kotlin.math.abs(a[idx(0, 2)]) > max) { max = kotlin.math.abs(a[idx(0, 2)]); p = 0; q = 2 }
                if (kotlin.math.abs(a[idx(1, 2)]) > max) { max = kotlin.math.abs(a[idx(1, 2)]); p = 1; q = 2 }
                if (max < 1e-12) return@repeat
                val apq = a[idx(p, q)]; val app = a[idx(p, p)]; val aqq = a[idx(q, q)]
                // This angle makes the rotation zero a[p][q]. For example, with app == aqq, atan2
                // gives ±π/2 and phi is ±π/4.
                val phi = 0.5 * kotlin.math.atan2(2.0 * apq, aqq - app)
                val c = kotlin.math.cos(phi); val s = kotlin.math.sin(phi)
                for (k in 0 until 3) { val akp = a[idx(k, p)]; val akq = a[idx(k, q)]
                    a[idx(k, p)] = c * akp - s * akq; a[idx(k, q)] = s * akp + c * akq }
                for (k in 0 until 3) { val apk = a[idx(p, k)]; val aqk = a[idx(q, k)]
                    a[idx(p, k)] = c * apk - s * aqk; a[idx(q, k)] = s * apk + c * aqk }
                // V collects the rotations, so its columns end up as the eigenvectors matching the
                // diagonal of a.
                for (k in 0 until 3) { val vkp = v[idx(k, p)]; val vkq = v[idx(k, q)]
                    v[idx(k, p)] = c * vkp - s * vkq; v[idx(k, q)] = s * vkp + c * vkq }
            }
            // After the sweeps the diagonal holds the eigenvalues. The column of v at the smallest
            // one is the axis of least spread.
            var min = 0; if (a[idx(1, 1)] < a[idx(min, min)]) min = 1; if (a[idx(2, 2)] < a[idx(min, min)]) min = 2
            return doubleArrayOf(v[idx(0, min)], v[idx(1, min)], v[idx(2, min)])
        }
    }
}
