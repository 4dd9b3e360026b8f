/*
 * Caches garment textures by id: get returns a stored texture location or sends a wardrobe.img
 * request and returns null, and receive registers the returned PNG as a texture so that later get
 * calls find it.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310

object GarmentCache {
    private val tex = HashMap<Int, class_2960>()
    private val requested = HashSet<Int>()

    fun get(id: Int): class_2960? {
        tex[id]?.let { return it }
        // requested.add is false for an id already asked for, so callers polling every frame send
        // only one request.
        if (requested.add(id)) PhoneNet.send(JsonObject().apply {
            addProperty("t", "wardrobe.img"); addProperty("id", id) }.toString())
        return null
    }

    fun receive(id: Int, png: ByteArray) {
        runCatching {
            val img = class_1011.method_49277(png)
            val t = class_1043({ "mrp_phone_garment_$id" }, img)
            val loc = class_2960.method_60655("mrp_phone", "garment/$id")
            class_310.method_1551().method_1531().method_4616(loc, t)
            tex[id] = loc
        }
    }
}
