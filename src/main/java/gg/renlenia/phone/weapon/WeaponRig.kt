package gg.renlenia.phone.weapon

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.class_2960
import net.minecraft.class_310
import org.joml.Matrix4f
import org.joml.Vector3f
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Skeleton + baked geometry for one weapon, loaded from the resource
 * `mrp_phone:weapons/<key>.rig.json`.
 *
 * Each bone holds its local rest transform and a parent index; [computeMatrices]
 * chains these into world matrices, optionally applying per-bone animation deltas.
 *
 * Geometry is baked per cube into 8-float vertices (pos3 uv2 normal3), one quad
 * per face that has a UV rectangle.
 */
class WeaponRig private constructor(
    val bones: Array<Bone>,
    private val byName: Map<String, Int>,
    val anchors: Map<String, Int>,
) {
    class Bone(
        val name: String,
        val parent: Int,
        /** Local rest translation, in pixels. */
        val tx: Float,
        val ty: Float,
        val tz: Float,
        /** Local rest euler rotation, degrees. */
        val rotX: Float,
        val rotY: Float,
        val rotZ: Float,
        /** Baked cube verts, 8 floats: x y z u v nx ny nz. */
        val verts: FloatArray,
    )

    /**
     * Returns -1 when no bone has that name.
     */
    fun boneIndex(name: String): Int = byName[name] ?: -1

    /**
     * Fills [out] with each bone's world matrix; a bone's parent must come
     * before it. Optional [pose] supplies per-bone animation deltas: its
     * translation is applied before the rest translation, its rotation and
     * scale after the rest rotation.
     */
    fun computeMatrices(out: Array<Matrix4f>, pose: ((Int) -> WeaponPose.BoneDelta?)?) {
        for (i in bones.indices) {
            val b = bones[i]
            val m = out[i]
            // Parents are read from out, so a parent index at or after i reads a matrix not yet
            // filled for this pass.
            if (b.parent >= 0) m.set(out[b.parent]) else m.identity()
            val d = pose?.invoke(i)
            // The animation offset goes on in the parent's frame, before the rest translation and
            // rotation, so it is in block units and is not turned by this bone's rest rotation.
            if (d != null) m.translate(d.px, d.py, d.pz)
            m.translate(b.tx * PIXEL, b.ty * PIXEL, b.tz * PIXEL)
            // Blockbench's euler order is Z, then Y, then X.
            if (b.rotZ != 0f) m.rotateZ(Math.toRadians(b.rotZ.toDouble()).toFloat())
            if (b.rotY != 0f) m.rotateY(Math.toRadians(b.rotY.toDouble()).toFloat())
            if (b.rotX != 0f) m.rotateX(Math.toRadians(b.rotX.toDouble()).toFloat())
            // Animation: the same ZYX order, after the rest rotation.
            if (d != null && (d.rx != 0f || d.ry != 0f || d.rz != 0f)) {
                m.rotateZ(Math.toRadians(d.rz.toDouble()).toFloat())
                m.rotateY(Math.toRadians(d.ry.toDouble()).toFloat())
                m.rotateX(Math.toRadians(d.rx.toDouble()).toFloat())
            }
            // Scale is applied last, so it also scales this bone's baked geometry and every
            // child's translation, but not the translations already applied above.
            if (d != null && (d.sx != 1f || d.sy != 1f || d.sz != 1f)) m.scale(d.sx, d.sy, d.sz)
        }
    }

    /** The full bone→world frame (rotation + translation) at an anchor bone,
     *  copied into [out]. */
    fun anchorFrame(index: Int, mats: Array<Matrix4f>, out: Matrix4f): Matrix4f = out.set(mats[index])

    /** World position of an anchor bone's pivot point. */
    fun anchorPoint(index: Int, mats: Array<Matrix4f>, out: Vector3f): Vector3f =
        out.set(0f, 0f, 0f).mulPosition(mats[index])

    companion object {
        /** Size of one pixel in block units. */
        const val PIXEL = 1f / 16f

        // Plain HashMap with no locking; every get and invalidate is expected to run on the same
        // thread.
        private val cache = HashMap<String, WeaponRig?>()

        /** Rig for [key], loaded once and cached; null when it can't be loaded. */
        fun get(key: String): WeaponRig? = cache.getOrPut(key) {
            // Any failure while loading, whether a missing resource or malformed JSON, is cached
            // as null, so the load is not retried until invalidate().
            runCatching { load(key) }.getOrNull()
        }

        fun invalidate() = cache.clear()

        private fun load(key: String): WeaponRig {
            val rl = class_2960.method_60655("mrp_phone", "weapons/$key.rig.json")
            // orElseThrow makes a missing resource throw, which get turns into a cached null.
            val root = class_310.method_1551().method_1478().method_14486(rl).orElseThrow()
                .method_14482().bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
            val arr = root.getAsJsonArray("bones")
            val bones = ArrayList<Bone>(arr.size())
            val byName = HashMap<String, Int>(arr.size() * 2)
            for (e in arr) {
                val o = e.asJsonObject
                val name = o["n"].asString
                val t = o.getAsJsonArray("t")
                val r = o.getAsJsonArray("r")
                // A repeated bone name maps to the last bone with that name; earlier bones keep
                // their indices but can no longer be found by name.
                byName[name] = bones.size
                bones.add(
                    Bone(
                        name = name,
                        parent = o["p"].asInt,
                        tx = t[0].asFloat, ty = t[1].asFloat, tz = t[2].asFloat,
                        rotX = r?.get(0)?.asFloat ?: 0f,
                        rotY = r?.get(1)?.asFloat ?: 0f,
                        rotZ = r?.get(2)?.asFloat ?: 0f,
                        verts = bake(o),
                    )
                )
            }
            val anchors = HashMap<String, Int>()
            // Anchors naming an unknown bone are dropped rather than failing the load.
            root.getAsJsonObject("anchors")?.let { m ->
                for ((k, v) in m.entrySet()) byName[v.asString]?.let { anchors[k] = it }
            }
            return WeaponRig(bones.toTypedArray(), byName, anchors)
        }

        /** Per-face corner order and the face normal. */
        private val FACES: List<Pair<String, Pair<IntArray, FloatArray>>> = listOf(
            // (tag, (corner indices into the cube's corner list, normal))
            "d" to (intArrayOf(5, 4, 0, 1) to floatArrayOf(0f, -1f, 0f)),
            "u" to (intArrayOf(2, 3, 7, 6) to floatArrayOf(0f, 1f, 0f)),
            "w" to (intArrayOf(0, 4, 7, 3) to floatArrayOf(-1f, 0f, 0f)),
            "n" to (intArrayOf(1, 0, 3, 2) to floatArrayOf(0f, 0f, -1f)),
            "e" to (intArrayOf(5, 1, 2, 6) to floatArrayOf(1f, 0f, 0f)),
            "s" to (intArrayOf(4, 5, 6, 7) to floatArrayOf(0f, 0f, 1f)),
        )

        private fun bake(bone: JsonObject): FloatArray {
            // A bone without cubes still takes part in the hierarchy, with an empty vertex array.
            val cubes = bone.getAsJsonArray("c") ?: return FloatArray(0)
            // Capacity is the most a cube can emit: 6 faces × 4 corners × 8 floats = 192 floats
            // each.
            val out = ArrayList<Float>(cubes.size() * 6 * 4 * 8)
            for (ce in cubes) {
                val c = ce.asJsonObject
                val off = c.getAsJsonArray("o")
                val sz = c.getAsJsonArray("s")
                val infl = c["i"]?.asFloat ?: 0f
                // Inflation grows the cube by infl pixels on every side: offset 2, size 4, inflate
                // 0.5 gives x from 1.5/16 to 6.5/16 block.
                val x0 = (off[0].asFloat - infl) * PIXEL
                val x1 = (off[0].asFloat + sz[0].asFloat + infl) * PIXEL
                val y0 = (off[1].asFloat - infl) * PIXEL
                val y1 = (off[1].asFloat + sz[1].asFloat + infl) * PIXEL
                val z0 = (off[2].asFloat - infl) * PIXEL
                val z1 = (off[2].asFloat + sz[2].asFloat + infl) * PIXEL
                // Corner index bits: bit 0 selects x1, bit 1 selects y1, bit 2 selects z1 (index 6
                // is x1,y1,z1); FACES refers to these indices.
                val verts = arrayOf(
                    floatArrayOf(x0, y0, z0), floatArrayOf(x1, y0, z0),
                    floatArrayOf(x1, y1, z0), floatArrayOf(x0, y1, z0),
                    floatArrayOf(x0, y0, z1), floatArrayOf(x1, y0, z1),
                    floatArrayOf(x1, y1, z1), floatArrayOf(x0, y1, z1),
                )
                val faces = c.getAsJsonObject("f") ?: continue
                for ((tag, spec) in FACES) {
                    // A face with no UV rectangle emits no quad, so the vertex count per cube
                    // ranges from 0 to 24.
                    val uv = faces.getAsJsonArray(tag) ?: continue
                    val u0 = uv[0].asFloat
                    val v0 = uv[1].asFloat
                    val u1 = u0 + uv[2].asFloat
                    val v1 = v0 + uv[3].asFloat
                    val (cor, n) = spec
                    // Quad corners: (u1,v0),(u0,v0),(u0,v1),(u1,v1)
                    val cu = arrayOf(
                        floatArrayOf(u1, v0), floatArrayOf(u0, v0),
                        floatArrayOf(u0, v1), floatArrayOf(u1, v1),
                    )
                    for (k in 0 until 4) {
                        val p = verts[cor[k]]
                        out.add(p[0]); out.add(p[1]); out.add(p[2])
                        out.add(cu[k][0]); out.add(cu[k][1])
                        out.add(n[0]); out.add(n[1]); out.add(n[2])
                    }
                }
            }
            return out.toFloatArray()
        }
    }
}
