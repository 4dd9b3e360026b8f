package gg.renlenia.phone.ui

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310

object VideoFrameStore {

    class Frame(val loc: class_2960, val w: Int, val h: Int, val ms: Long)

    const val SELF = "self"                // reserved key for the local camera frame
    private const val STALE_MS = 4000L     // stop showing a peer video if no frame for this long

    private val frames = ConcurrentHashMap<String, Frame>()

    /** Decodes a relayed peer JPEG and hands it to the render thread. */
    fun onPeerFrame(uuid: String, jpeg: ByteArray) {
        // An empty id would give an empty texture path after sanitizing, so such frames are
        // dropped.
        if (uuid.isEmpty()) return
        val img = VideoCodec.decodeToNative(jpeg) ?: return
        // The decode runs on the caller's thread; only the upload is posted to the render thread,
        // which then owns img.
        class_310.method_1551().execute { pushOnRender(uuid, img) }       // own + upload on render thread
    }

    /** Called from the render thread with the local camera frame (transfers img). */
    fun setSelf(img: class_1011) = pushOnRender(SELF, img)

    // Texture upload must run on the render thread.
    private fun pushOnRender(uuid: String, img: class_1011) {
        val mc = class_310.method_1551()
        try {
            val loc = locFor(uuid)
            // The texture takes the image; if construction or registration fails the image is
            // closed here to avoid leaking it.
            val tex = class_1043({ "mrp_vcall_${safe(uuid)}" }, img)
            // Registering under the same location replaces the previous texture for that key.
            mc.method_1531().method_4616(loc, tex)
            frames[uuid] = Frame(loc, img.method_4307(), img.method_4323(), System.currentTimeMillis())
        } catch (_: Throwable) {
            runCatching { img.close() }
        }
    }

    /** Latest frame for [key], or null if absent/stale. */
    fun frame(key: String): Frame? {
        val f = frames[key] ?: return null
        // Stale frames stay in the map and keep their texture; they are only hidden until clear()
        // runs.
        if (System.currentTimeMillis() - f.ms > STALE_MS) return null
        return f
    }

    /** Latest frame for a peer. */
    fun peer(uuid: String): Frame? = frame(uuid)

    /** Local camera frame, keyed under [SELF]. */
    fun self(): Frame? = frame(SELF)

    fun clear() {
        val mc = class_310.method_1551()
        // Keys are copied before clearing so the render thread can still release each texture
        // after the map is empty.
        val keysToClear = ArrayList(frames.keys)
        frames.clear()
        mc.execute {
            for (k in keysToClear) runCatching {
                mc.method_1531().method_4615(locFor(k))
            }
        }
    }

    /**
     * Any character outside a-z and 0-9 is removed, so ids differing only in such characters share
     * one texture.
     */
    private fun safe(key: String) = key.lowercase().replace(Regex("[^a-z0-9]"), "")
    private fun locFor(key: String) = class_2960.method_60655("mrp_phone", "vcall/${safe(key)}")
}
