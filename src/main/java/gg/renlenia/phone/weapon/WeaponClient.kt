package gg.renlenia.phone.weapon

import com.google.gson.JsonObject
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import net.minecraft.class_1799
import net.minecraft.class_9334

/**
 * Client-side current weapon, mirrored from STATE frames (vars) and FX frames
 * (clip triggers). A one-shot clip plays until its length runs out, then we
 * return to idle.
 */
object WeaponClient {
    @Volatile var key: String = ""
        private set            // catalog key; "" = no weapon
    @Volatile var mag: Int = 0;      private set
    @Volatile var magMax: Int = 0;   private set
    @Volatile var reserve: Int = 0;  private set
    @Volatile var aiming: Boolean = false; private set
    var adsProgress: Float = 0f;     private set
    var recoil: Float = 0f;          private set

    const val IDLE = "idle"
    private const val ADS_TIME_S = 0.18f
    private const val RECOIL_DECAY_S = 0.14f

    @Volatile private var clipName: String? = null
    @Volatile private var clipStartMs: Long = 0L
    @Volatile private var clipLength: Float = 0f
    /** ms of the last seen fire (set from the FX frame). */
    @Volatile var lastShotMs: Long = 0L; private set
    /** Recoil envelope from the STATE frame; scales the camera kick on fire. */
    @Volatile var recoilV: Float = 0f; private set
    @Volatile var recoilH: Float = 0f; private set
    /** ms of the last hit confirm. hitLethal = the hit was a kill. */
    @Volatile var hitAt: Long = 0L; private set
    @Volatile var hitLethal: Boolean = false; private set

    fun hasWeapon(): Boolean = key.isNotEmpty()

    /** True iff [stack]'s item model is mrp:<key>, i.e. the item we're currently tracking. */
    fun matchesHeld(stack: class_1799): Boolean {
        if (key.isEmpty()) return false
        val model = stack.method_58694(class_9334.field_54199)
            ?: return false
        return model.method_12836() == "mrp" && model.method_12832() == key
    }

    /** Ammo state from a STATE frame. */
    fun onState(o: JsonObject) {
        // A missing "key" reads as "", so a frame without it unequips the weapon.
        val newKey = o.get("key")?.asString ?: ""
        if (newKey != key) {                 // equipped a (different) weapon
            key = newKey; reset()
            // Draw only starts after reset(), so the new weapon's draw clip isn't wiped by it.
            if (newKey.isNotEmpty()) start("draw")
        }
        // With no weapon, ammo and recoil fields stay at the zeros reset() left.
        if (key.isEmpty()) return
        // Absent fields keep their previous value, so partial frames only update what they carry.
        mag = o.get("mag")?.asInt ?: mag
        magMax = o.get("max")?.asInt ?: magMax
        reserve = o.get("res")?.asInt ?: reserve
        aiming = o.get("ads")?.asBoolean ?: aiming
        recoilV = o.get("rv")?.asFloat ?: recoilV
        recoilH = o.get("rh")?.asFloat ?: recoilH
        // The fx runs after the vars above, so a "fire" in the same frame uses this frame's recoil
        // envelope.
        o.get("fx")?.asString?.let { onFx(it) }
    }

    /**
     * One-shot clip from an FX frame. Unknown names are ignored.
     */
    fun onFx(fx: String) {
        when (fx) {
            "dry" -> return
            "cycle" -> start("cycle")
            "reload", "reload_empty", "draw", "inspect" -> start(fx)
            "fire" -> { lastShotMs = System.currentTimeMillis(); recoil = 1f; start("fire")
                // Kick the camera locally, scaled by the recoil envelope with some random spread.
                if (recoilV > 0f || recoilH > 0f) {
                    // Vertical kick is 80% to 120% of recoilV; at recoilV 2 it ranges 1.6 to 2.4.
                    val v = recoilV * (0.8f + Random.nextFloat() * 0.4f)
                    // Horizontal factor spans -1 to 0.66, so sideways kick leans negative; at
                    // recoilH 1 it ranges -1 to 0.66.
                    val h = recoilH * (Random.nextFloat() * 1.66f - 1f)
                    gg.renlenia.phone.weapon.WeaponRecoil.shoot(v, h)
                }
            }
            // crosshair hit confirm: a player got tagged. kill = it finished them.
            "hit" -> { hitAt = System.currentTimeMillis(); hitLethal = false }
            "hitkill" -> { hitAt = System.currentTimeMillis(); hitLethal = true }
            else -> {}
        }
    }

    private fun start(clip: String) {
        val pose = WeaponPose.get(key) ?: return
        // When the pose or clip is missing, the current clip keeps playing and no sound plays.
        val c = pose.clip(clip) ?: return             // clip not baked yet → inert (idle stays)
        clipName = clip; clipStartMs = System.currentTimeMillis(); clipLength = c.length
        // play the clip's sound track
        WeaponSounds.playTrack(key, c)
    }

    /** Current clip + local time, or null if idle / unknown. Non-idle clips finish → idle. */
    fun activeClip(): Pair<String, Float>? {
        val n = clipName ?: return null
        // Time is measured from the wall clock, so the clip advances with no per-frame update.
        val t = (System.currentTimeMillis() - clipStartMs) / 1000f
        val pose = WeaponPose.get(key)
        val c = pose?.clip(n)
        if (c == null) { clipName = null; return null }               // clip vanished → drop
        // a finished one-shot ends here and falls back to idle. idle never ends.
        if (n != IDLE && t > c.length) { clipName = null; return null }
        return n to t
    }

    /** Smooth ads_progress + recoil per frame. */
    fun animate(dt: Float) {
        // Capping dt at 0.1 s stops a long frame hitch from jumping ADS or recoil in one step.
        val d = dt.coerceIn(0f, 0.1f)
        val target = if (aiming) 1f else 0f
        val step = d / ADS_TIME_S
        // Moves at most dt/0.18 per frame, so a full aim-in takes 0.18 s; at dt 0.05 the step is
        // about 0.28.
        adsProgress += (target - adsProgress).coerceIn(-step, step)
        adsProgress = adsProgress.coerceIn(0f, 1f)
        // Recoil falls from 1 to 0 in 0.14 s after a shot.
        recoil = (recoil - d / RECOIL_DECAY_S).coerceAtLeast(0f)
    }

    /** Reset all per-weapon state (key untouched). WeaponTune.reload() lives in [clear]. */
    fun reset() {
        // hitAt and hitLethal survive here; only clear() drops them.
        clipName = null; adsProgress = 0f; recoil = 0f
        mag = 0; magMax = 0; reserve = 0; aiming = false
        lastShotMs = 0L; recoilV = 0f; recoilH = 0f
        gg.renlenia.phone.weapon.WeaponRecoil.reset()
    }

    /** Forget the weapon and reload the tuning. */
    fun clear() {
        key = ""; reset()
        hitAt = 0L; hitLethal = false
        WeaponTune.reload()
    }
}
