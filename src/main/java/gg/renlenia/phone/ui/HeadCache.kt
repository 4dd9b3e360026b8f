package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneNet
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_10799
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332

/** Requests player-head skins from the phone server and registers them as textures. */
object HeadCache {
    private val locs = ConcurrentHashMap<String, class_2960>()
    private val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val onlineMap = ConcurrentHashMap<String, Boolean>()

    fun locFor(uuid: String): class_2960? = locs[uuid]

    /** Last online flag received for the player; null if none was received yet. */
    fun isOnline(uuid: String): Boolean? = onlineMap[uuid]

    fun request(uuid: String) {
        // pending keeps concurrent or repeated calls from sending a second request while one is
        // open.
        if (locs.containsKey(uuid) || !pending.add(uuid)) return
        // A send failure leaves the uuid in pending, so it won't be requested again.
        runCatching { PhoneNet.send("""{"t":"head.get","uuids":["$uuid"]}""") }
    }

    /** @param online the online flag, stored for [isOnline] when not null. */
    fun onPng(uuid: String, b64: String, online: Boolean? = null) {
        // The online flag is stored straight away on the calling thread; texture work is moved to
        // the client thread via execute.
        if (online != null) onlineMap[uuid] = online
        val mc = class_310.method_1551()
        mc.execute {
            runCatching {
                val bytes = Base64.getDecoder().decode(b64)
                val img = class_1011.method_4309(ByteArrayInputStream(bytes))
                val tex = class_1043({ "mrp_head_$uuid" }, img)
                // Anything outside lowercase letters, digits and underscore becomes "_", so the id
                // is a valid path; the dashes in a UUID are replaced too.
                val safe = uuid.lowercase().replace(Regex("[^a-z0-9_]"), "_")
                val loc = class_2960.method_60655("mrp_phone", "head_$safe")
                mc.method_1531().method_4616(loc, tex)
                locs[uuid] = loc
            }
            // Removed after success or failure, so a failed decode can be requested again.
            pending.remove(uuid)
        }
    }

    /** Draws a skin's 8×8 front face plus its hat overlay, scaled to [s]. */
    fun drawHead(g: class_332, loc: class_2960, x: Int, y: Int, s: Int) {
        runCatching {
            // base face: u=8,v=8 ; hat overlay: u=40,v=8 (skins are 64×64)
            g.method_25302(class_10799.field_56883, loc, x, y, 8f, 8f, s, s, 8, 8, 64, 64)
            g.method_25302(class_10799.field_56883, loc, x, y, 40f, 8f, s, s, 8, 8, 64, 64)
        }
    }
}
