package gg.renlenia.phone.net

import com.google.gson.JsonObject
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.loader.api.ModContainer
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import kotlin.math.abs

object PhoneNet {

    /** Число из JSON или [def], если поля нет, оно null или не конечное. */
    private fun readFloatOr(j: JsonObject, name: String, def: Float): Float {
        val e = j[name]
        val v = if (e == null || e.isJsonNull) def else e.asFloat
        // abs() is false for NaN, so NaN and both infinities fall back to def as well.
        return if (abs(v) <= Float.MAX_VALUE) v else def
    }

    private fun parseUuids(o: JsonObject, k: String): List<UUID> =
        o.getAsJsonArray(k)?.mapNotNull {
            // Malformed UUID strings are skipped. A missing array yields an empty list.
            try { UUID.fromString(it.asString) } catch (_: Throwable) { null }
        } ?: emptyList()

    private fun parseVehPersons(o: JsonObject, key: String): List<PhoneData.VehPerson> =
        o.getAsJsonArray(key)?.mapNotNull {
            val j = it.asJsonObject
            // Entries without a uuid are skipped, and a missing name defaults to "Spieler".
            val u = j.strOrNull("uuid") ?: return@mapNotNull null
            PhoneData.VehPerson(u, j.strOrNull("name") ?: "Spieler")
        } ?: emptyList()

    /** База версии до суффиксов вида "+mc1.21" / "-dev" — только числа через точку. */
    private fun versionParts(v: String): List<Int> =
        v.takeWhile { it.isDigit() || it == '.' }.split(".").mapNotNull { it.toIntOrNull() }

    private fun handlePayload(payload: PhonePayload, context: ClientPlayNetworking.Context) {
        val json = payload.json
        // The json is captured here, and handling is queued on the client executor. Any throwable
        // is reported instead of escaping the task.
        context.client().execute {
            try { handle(json, context.client()) } catch (t: Throwable) { reportError("net.handle", t) }
        }
    }

    /** Декодирует base64-картинку поста и регистрирует её как текстуру. */
    private fun decodeInstaImageTask(id: Long, base64: String, mc: class_310) {
        try {
            val bytes = Base64.getDecoder().decode(base64)
            val img = class_1011.method_4309(ByteArrayInputStream(bytes))
            val tex = class_1043({ "mrp_insta_$id" }, img)
            val loc = class_2960.method_60655("mrp_phone", "insta/$id")
            mc.method_1531().method_4616(loc, tex)
            // The aspect ratio is stored only when the divisor is positive, which avoids dividing
            // by zero. A missing aspect does not block the texture from being registered.
            if (img.method_4323() > 0) PhoneData.instaImgAspect[id] = img.method_4307().toFloat() / img.method_4323()
            PhoneData.instaImg[id] = loc
        } catch (_: Throwable) {
            // битая/неподдерживаемая картинка — тихо пропускаем
        }
        // Cleared even when decoding fails, so a broken image never stays pending forever.
        PhoneData.instaImgPending.remove(id)
    }

    /** Как [decodeInstaImageTask], но для сторис (отдельные Identifier и id). */
    private fun decodeStoryImageTask(id: Long, base64: String, mc: class_310) {
        try {
            val bytes = Base64.getDecoder().decode(base64)
            val img = class_1011.method_4309(ByteArrayInputStream(bytes))
            val tex = class_1043({ "mrp_story_$id" }, img)
            val loc = class_2960.method_60655("mrp_phone", "story/$id")
            mc.method_1531().method_4616(loc, tex)
            if (img.method_4323() > 0) PhoneData.instaStoryImgAspect[id] = img.method_4307().toFloat() / img.method_4323()
            PhoneData.instaStoryImg[id] = loc
        } catch (_: Throwable) {
        }
        // Cleared on failure too, so the story id does not stay pending.
        PhoneData.instaStoryImgPending.remove(id)
    }

    private fun modVersion(it: ModContainer) = it.metadata.version.friendlyString
}
