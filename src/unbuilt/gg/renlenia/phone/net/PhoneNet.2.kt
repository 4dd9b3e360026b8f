/*
 * Turns base64 image data for a numeric id into an image registered under an identifier built from
 * mrp_phone and insta_<id> or story_<id>, then records that identifier in PhoneData. Both
 * functions do all their work inside mc.execute and follow the same steps. They differ only in the
 * name prefix and the PhoneData map they fill.
 */
package gg.renlenia.phone.net

import java.io.ByteArrayInputStream
import java.util.Base64
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310

object PhoneNet {

    private fun decodeInstaImage(id: Long, base64: String) {
        val mc = class_310.method_1551()
        mc.execute {
            try {
                // The basic decoder throws on any character outside the base64 alphabet, line
                // breaks included. Such input falls to the catch, and nothing is registered.
                val bytes = Base64.getDecoder().decode(base64)
                val img = class_1011.method_4309(ByteArrayInputStream(bytes))
                val tex = class_1043({ "mrp_insta_$id" }, img)
                val locId = class_2960.method_60655("mrp_phone", "insta_$id")
                mc.method_1531().method_4616(locId, tex)
                // This runs only after decoding and registration have succeeded, so an id whose
                // data fails gets no entry here.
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
}
