package gg.renlenia.phone.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import gg.renlenia.phone.update.AutoUpdater
import java.io.ByteArrayInputStream
import java.util.Base64
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310

object PhoneNet {

    private var updateNotified = false

    private fun JsonObject.strOrNull(k: String): String? =
        get(k)?.takeIf { !it.isJsonNull }?.asString

    private fun argb(hex: String?, fallback: Int): Int {
        if (hex == null) return fallback
        val s = hex.trim().removePrefix("#")
        if (s.length != 6) return fallback
        // A sign is accepted here, so "-12345" parses and ORing it with the alpha byte yields a
        // negative colour rather than the fallback.
        val v = s.toIntOrNull(16) ?: return fallback
        return (0xFF shl 24) or v
    }
    private fun parseFeedItems(o: JsonObject): List<PhoneData.FeedEntry> {
        val arr = o.getAsJsonArray("items") ?: return emptyList()
        return arr.mapNotNull { e ->
            val j = e.asJsonObject
            // Feed items without an author are dropped; every other field falls back to an empty
            // or zero default.
            val author = j.strOrNull("author") ?: return@mapNotNull null
            PhoneData.FeedEntry(
                author, j.strOrNull("caption") ?: "", j.get("likes")?.asInt ?: 0,
                j.get("id")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                j.get("accent")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                j.strOrNull("authorUuid") ?: "",
                j.get("img")?.asBoolean ?: false, j.get("comments")?.asInt ?: 0,
                j.get("ts")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                j.strOrNull("loc"), j.get("liked")?.asBoolean ?: false
            )
        }
    }
    private fun decodeInstaImage(id: Long, base64: String) {
        val mc = class_310.method_1551()
        // Texture upload must happen on the client thread, so decoding is queued there rather than
        // run on the network thread.
        mc.execute {
            try {
                val bytes = Base64.getDecoder().decode(base64)
                val img = class_1011.method_4309(ByteArrayInputStream(bytes))
                val tex = class_1043({ "mrp_insta_$id" }, img)
                val locId = class_2960.method_60655("mrp_phone", "insta_$id")
                mc.method_1531().method_4616(locId, tex)
                PhoneData.instaImages.put(id, locId)
            } catch (_: Throwable) {
                // undecodable image: leave it unset
            }
        }
    }
    private fun decodeStoryImage(id: Long, base64: String) {
        val mc = class_310.method_1551()
        mc.execute {
            try {
                val bytes = Base64.getDecoder().decode(base64)
                val img = class_1011.method_4309(ByteArrayInputStream(bytes))
                val tex = class_1043({ "mrp_story_$id" }, img)
                val locId = class_2960.method_60655("mrp_phone", "story_$id")
                mc.method_1531().method_4616(locId, tex)
                PhoneData.storyImages.put(id, locId)
            } catch (_: Throwable) {
                // undecodable image: leave it unset
            }
        }
    }
    private fun decodeCityMap(base64: String) {
        val mc = class_310.method_1551()
        mc.execute {
            try {
                val bytes = Base64.getDecoder().decode(base64)
                val img = class_1011.method_4309(ByteArrayInputStream(bytes))
                val tex = class_1043({ "mrp_citymap" }, img)
                val locId = class_2960.method_60655("mrp_phone", "citymap")
                // The previous map texture is released before the new one is registered under the
                // same id, and a failure in that release is ignored.
                PhoneData.cityMapLoc?.let { runCatching { mc.method_1531().method_4615(it) } }
                mc.method_1531().method_4616(locId, tex)
                PhoneData.cityMapLoc = locId
                PhoneData.cityMapMissing = false
            } catch (_: Throwable) {
                // undecodable map: keep the previous state
            }
        }
    }
    private fun checkUpdate(client: class_310) {
        val latest = PhoneData.latestVersion ?: return
        // updateNotified is never reset, so the chat notice and AutoUpdater.check() fire at most
        // once per game session.
        if (!updateNotified && isNewer(latest, modVersion())) {
            updateNotified = true
            AutoUpdater.check()
            val msg = class_2561.method_43470("[server.example] ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("Neue Version ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("v$latest").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(" wird geladen — beim nächsten Spielstart ist sie drin.").method_27692(class_124.field_1068))
            client.field_1705.method_1743().method_1812(msg)
        }
    }
    private fun parseAccentHex(hex: String?): Int {
        // The "#" is stripped before trimming, so " #ABCDEF" with a leading space fails the length
        // check and falls back to the default accent.
        val h = hex?.removePrefix("#")?.trim()?.takeIf { it.length == 6 }
            ?: return 0xFF5A6472.toInt() // default accent
        // Parsing as Long and masking to 24 bits keeps the alpha always 0xFF; for example "3A7BD5"
        // gives 0xFF3A7BD5.
        val rgb = runCatching { h.toLong(16).toInt() }.getOrNull() ?: return 0xFF5A6472.toInt()
        return (0xFF shl 24) or (rgb and 0xFFFFFF)
    }
    private fun parseLayoutApps(arr: JsonArray?): List<PhoneData.LayoutApp>? {
        // A null result means the layout was absent, which is distinct from an empty list.
        if (arr == null) return null
        val out = ArrayList<PhoneData.LayoutApp>(arr.size())
        for (el in arr) {
            // Entries that are not objects or that lack an id are skipped, and label falls back to
            // the id.
            val j = runCatching { el.asJsonObject }.getOrNull() ?: continue
            val id = j.strOrNull("id") ?: continue
            out.add(PhoneData.LayoutApp(id, j.strOrNull("label") ?: id, parseAccentHex(j.strOrNull("accent"))))
        }
        return out
    }
    fun modVersion(): String {
        val v = FabricLoader.getInstance().getModContainer("mrp_phone").map({ it.metadata.version.friendlyString }).orElse("0.0.0"); return v
    }
    private fun isNewer(a: String, b: String): Boolean {
        // Each dot-separated part keeps only its digits, and a part with no digits counts as 0, so
        // "1.2.3-beta" reads as [1, 2, 3] and "1.x" as [1, 0].
        fun parts(v: String): List<Int> = v.split('.').map { p -> p.filter { it.isDigit() }.toIntOrNull() ?: 0 }
        val pa = parts(a); val pb = parts(b)
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" are equal and neither is newer.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
