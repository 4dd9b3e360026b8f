/*
 * Wraps one JSON string as a network payload with the id mrp:phone. The codec writes the string as
 * UTF-8 bytes. On decode, it treats every remaining readable byte as that string, so the JSON must
 * be the last content in the buffer.
 */
package gg.renlenia.phone.net

import kotlin.text.Charsets
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

data class PhonePayload(val json: String) : class_8710 {
    companion object {
        val ID: class_2960 = class_2960.method_60655("mrp", "phone")
        val TYPE: class_8710.class_9154<PhonePayload> = class_8710.class_9154<PhonePayload>(ID)
        val CODEC: class_9139<class_2540, PhonePayload> = class_9139.method_56437(
            { buf: class_2540, value: PhonePayload ->
                val bytes = value.json.toByteArray(Charsets.UTF_8)
                buf.method_52983(bytes)
            },
            { buf: class_2540 ->
                val bytes = ByteArray(buf.readableBytes())
                buf.method_52979(bytes)
                PhonePayload(String(bytes, Charsets.UTF_8))
            }
        )
    }
    /**
     * Returns the shared TYPE, which links this payload to ID.
     */
    override fun method_56479(): class_8710.class_9154<PhonePayload> = TYPE
}
