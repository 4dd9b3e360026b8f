package gg.renlenia.phone.weapon

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.minecraft.class_2960
import net.minecraft.class_310

/**
 * Sampler for authored weapon animation clips (`weapons/<key>.anim.json`).
 *
 * Every sampled bone is a DELTA to layer over the model's own per-bone transform.
 *
 * Channels keyframe as full TRS triplets: rotation, position and scale.
 * Each channel is a float[4k] of [time, v0, v1, v2] keys; missing channels are
 * `null` (never sampled for that bone). Multi-clip mixing is a per-bone weighted
 * ADD of each clip's delta (scale linearised vs identity 1), see [BoneDelta.addWeighted].
 */
class WeaponPose private constructor(private val clips: Map<String, Clip>) {
    class Channels(val rot: FloatArray?, val pos: FloatArray?, val scale: FloatArray?)
    class Clip(
        val length: Float,
        val loop: Boolean,
        val bones: Map<String, Channels>,
        /** Sound cues as `(time, sound id)` pairs. */
        val sounds: List<Pair<Float, String>> = emptyList(),
    )

    fun clip(name: String): Clip? = clips[name]
    fun has(name: String): Boolean = clips.containsKey(name)

    /** Mutable per-bone delta accumulator. Defaults leave a bone unchanged. */
    class BoneDelta {
        var rx = 0f; var ry = 0f; var rz = 0f
        var px = 0f; var py = 0f; var pz = 0f
        var sx = 1f; var sy = 1f; var sz = 1f
        fun reset() {
            rx = 0f; ry = 0f; rz = 0f; px = 0f; py = 0f; pz = 0f; sx = 1f; sy = 1f; sz = 1f
        }

        fun addWeighted(other: BoneDelta, w: Float) {
            rx += other.rx * w; ry += other.ry * w; rz += other.rz * w
            px += other.px * w; py += other.py * w; pz += other.pz * w
            // Scale is added as its offset from 1, so two clips at weight 0.5 with scale 2 and 1
            // give 1.5, and a weight of 0 leaves the scale at 1.
            sx += (other.sx - 1f) * w; sy += (other.sy - 1f) * w; sz += (other.sz - 1f) * w
        }
    }

    /** Sample [bone] of [clip] at [time] into [into]. Returns whether the clip keyed
     *  the bone at all — unkeyed bones get no delta. */
    fun sample(clip: Clip, bone: String, time: Float, into: BoneDelta): Boolean {
        val ch = clip.bones[bone] ?: return false
        val t = if (clip.loop && clip.length > 0f) {
            // Kotlin's % keeps the sign of the dividend, so a negative time would come out
            // negative; adding length wraps it forward, e.g. -0.5 in a 2.0 clip gives 1.5.
            val m = time % clip.length
            if (m != 0f && Math.signum(m) != Math.signum(clip.length)) m + clip.length else m
        } else time.coerceIn(0f, clip.length)
        // Only channels that exist are written, so unkeyed channels keep whatever into already
        // held; reset it before sampling.
        ch.rot?.let { k -> interp(k, t) { x, y, z -> into.rx = x; into.ry = y; into.rz = z } }
        ch.pos?.let { k -> interp(k, t) { x, y, z -> into.px = x; into.py = y; into.pz = z } }
        ch.scale?.let { k -> interp(k, t) { x, y, z -> into.sx = x; into.sy = y; into.sz = z } }
        return true
    }

    // Linear interpolation between the two keys around t, clamped to the first/last key.
    private inline fun interp(keys: FloatArray, t: Float, out: (Float, Float, Float) -> Unit) {
        // A trailing partial key is ignored.
        val n = keys.size / 4
        if (n == 0) return
        if (n == 1 || t <= keys[0]) {
            out(keys[1], keys[2], keys[3]); return
        }
        if (t >= keys[(n - 1) * 4]) {
            val b = (n - 1) * 4; out(keys[b + 1], keys[b + 2], keys[b + 3]); return
        }
        var lo = 0
        var hi = n - 1
        // Keeps lo and hi bracketing t; the early returns above ensure keys[0] < t < last key
        // time.
        while (lo + 1 < hi) {
            val mid = (lo + hi) ushr 1
            if (keys[mid * 4] <= t) lo = mid else hi = mid
        }
        val a = lo * 4
        val c = hi * 4
        val span = keys[c] - keys[a]
        // Keys with equal or decreasing times snap to the earlier key instead of dividing by zero
        // or extrapolating.
        val f = if (span <= 0f) 0f else (t - keys[a]) / span
        out(
            keys[a + 1] + (keys[c + 1] - keys[a + 1]) * f,
            keys[a + 2] + (keys[c + 2] - keys[a + 2]) * f,
            keys[a + 3] + (keys[c + 3] - keys[a + 3]) * f,
        )
    }

    companion object {
        /**
         * Failed loads are cached as null, so a missing or malformed file is not read again until
         * invalidate.
         */
        private val cache = HashMap<String, WeaponPose?>()

        /** Null when the clip file is absent or malformed. */
        operator fun get(key: String): WeaponPose? =
            cache.getOrPut(key) { runCatching { load(key) }.getOrNull() }

        fun invalidate() = cache.clear()

        private fun load(key: String): WeaponPose {
            val rl = class_2960.method_60655("mrp_phone", "weapons/$key.anim.json")
            val root = class_310.method_1551().method_1478().method_14486(rl).orElseThrow()
                .method_14482().bufferedReader().use {
                    JsonParser.parseReader(it)
                        .asJsonObject
                }
            val clips = HashMap<String, Clip>()
            for ((name, ce) in root.getAsJsonObject("clips").entrySet()) {
                val c = ce.asJsonObject
                val bones = HashMap<String, Channels>()
                for ((bone, be) in c.getAsJsonObject("b").entrySet()) {
                    val b = be.asJsonObject
                    bones[bone] = Channels(
                        flat(b, "r"),
                        flat(b, "p"),
                        flat(b, "s")
                    )
                }
                // The snd array is optional, but len, loop and b are required; a missing one makes
                // get return null.
                val snd = c.getAsJsonArray("snd")?.map { e ->
                    val a = e.asJsonArray
                    a[0].asFloat to a[1].asString
                } ?: emptyList()
                clips[name] = Clip(c.get("len").asFloat, c.get("loop").asBoolean, bones, snd)
            }
            return WeaponPose(clips)
        }

        private fun flat(o: JsonObject, tag: String): FloatArray? {
            val arr = o.getAsJsonArray(tag) ?: return null
            // Each key is a [time, v0, v1, v2] array; extra entries are dropped and a shorter key
            // throws, which makes get return null.
            val out = FloatArray(arr.size() * 4)
            for (i in 0 until arr.size()) {
                val k = arr[i].asJsonArray
                out[i * 4] = k[0].asFloat; out[i * 4 + 1] = k[1].asFloat
                out[i * 4 + 2] = k[2].asFloat; out[i * 4 + 3] = k[3].asFloat
            }
            return out
        }
    }
}
