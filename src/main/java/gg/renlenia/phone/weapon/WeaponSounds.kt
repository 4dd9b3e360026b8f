/*
 * Registers the weapon sounds listed in WeaponSoundIds and plays them, either at once or on a
 * timeline. register must run before play can find any sound. playTrack turns a clip's timed
 * events into pending tasks, which tick runs once due if the weapon key is unchanged.
 */
package gg.renlenia.phone.weapon

import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.class_1109
import net.minecraft.class_2378
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3414
import net.minecraft.class_7923

object WeaponSounds {
    private val events = HashMap<String, class_3414>()

    fun register() {
        for (id in WeaponSoundIds.ALL) {
            val rl = class_2960.method_60655("mrp_phone", id)
            // The map keeps the value returned by registration, so later lookups in play need no
            // registry access.
            events[id] = class_2378.method_10230(class_7923.field_41172, rl, class_3414.method_47908(rl))
        }
    }

    fun play(key: String, event: String, volume: Float = 1.0f, pitch: Float = 1.0f) {
        val sound = events["weapon.$key.$event"] ?: return
        runCatching {
            class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(sound, pitch, volume))
        }
    }

    fun playTrack(key: String, clip: WeaponPose.Clip) {
        // Cancels the previous track's remaining sounds, so two tracks never interleave.
        clearPending()
        // Clip times are in seconds: 0.25 becomes a 250 ms delay, and 0 plays at once.
        for ((time, event) in clip.sounds) schedule((time * 1000f).toLong()) { play(key, event) }
    }

    // Tasks are bound to the weapon key active when scheduled; tick() drops them if it changed.
    private fun schedule(delayMs: Long, task: () -> Unit) {
        if (delayMs <= 0) { task(); return }
        val mc = class_310.method_1551()
        val due = System.currentTimeMillis() + delayMs
        val expectKey = WeaponClient.key
        pending += Pending(due, expectKey, task)
        if (mc == null) pending.clear()
    }

    private class Pending(val dueMs: Long, val forKey: String, val task: () -> Unit)
    private val pending = CopyOnWriteArrayList<Pending>()

    fun tick() {
        if (pending.isEmpty()) return
        val now = System.currentTimeMillis()
        val done = pending.filter { it.dueMs <= now }
        if (done.isEmpty()) return
        pending.removeAll(done)
        /**
         * Due tasks are removed before this check, so a task bound to another key is dropped, not
         * retried.
         */
        for (p in done) if (p.forKey == WeaponClient.key) runCatching { p.task() }
    }

    fun clearPending() { pending.clear() }
}
