/*
 * Holds five values, each created and registered by reg under the mrp_phone namespace, with the
 * field's string used as the id path.
 */
package gg.renlenia.phone

import net.minecraft.class_2378
import net.minecraft.class_2960
import net.minecraft.class_3414
import net.minecraft.class_7923

object PhoneSounds {
    val RINGTONE: class_3414 = reg("ringtone")
    val RINGBACK: class_3414 = reg("ringback")
    val MSG_RECEIVE: class_3414 = reg("msg_receive")
    val MSG_SEND: class_3414 = reg("msg_send")
    val NOTIFY: class_3414 = reg("notify")

    private fun reg(name: String): class_3414 {
        val id = class_2960.method_60655("mrp_phone", name)
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id))
    }

    /**
     * The body is empty. Calling it only loads the object, and that runs all five reg calls in
     * field order.
     */
    fun init() {}
}
