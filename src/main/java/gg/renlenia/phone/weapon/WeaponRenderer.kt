package gg.renlenia.phone.weapon

import net.minecraft.class_11659
import net.minecraft.class_1921
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_4608
import net.minecraft.class_7833
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f

/**
 * Renders the held weapon in first person — the bone-skinned mesh from [WeaponRig], posed by
 * [WeaponPose] clips. Each vertex's per-bone transform from [WeaponRig.computeMatrices] is applied
 * CPU-side and the result is submitted through the weapon's entity-cutout render type.
 *
 * Viewmodel-space offsets (on top of the caller's pose):
 *  - **gun lag** — the weapon trails the camera's turning and settles.
 *  - **hip ↔ sight** — lerp between anchoring the weapon by the `hip` vs the `sight` anchor point, so
 *    raising the sights slides the weapon onto the sight anchor.
 *  - **recoil push** — back + up kick on shoot, driven by the `recoil` value.
 */
object WeaponRenderer {
    private const val RECOIL_PITCH_DEG = 4f    // weapon tilts up slightly on a shot
    private const val RECOIL_PUSH = 0.045f     // weapon is pushed back toward the eye on recoil

    // Gun lag ("sway"): the weapon trails the camera — when you turn/look, it drifts against the motion
    // and settles as the camera steadies. We track the player's yaw/pitch frame to frame; a lagging
    // offset chases the opposite of that motion. [SWAY_PER_DEG] sets how much each degree of camera turn
    // displaces the gun; [SWAY_FOLLOW] is how quickly it catches up (lower = more settle lag);
    // [SWAY_MAX] caps the drift so a fast spin can't fling it off-screen.
    private const val SWAY_PER_DEG = 0.0016f
    /**
     * Applied once per frame with no dt scaling, so settling is counted in frames: after 3 frames,
     * 0.65³ ≈ 27% of a step remains.
     */
    private const val SWAY_FOLLOW = 0.35f
    /**
     * Reached at 0.06 / 0.0016 = 37.5° of camera turn within one frame.
     */
    private const val SWAY_MAX = 0.06f

    // Per-weapon-key scratch buffers, reused every frame so the per-frame skinning doesn't allocate.
    private val matrices = HashMap<String, Array<Matrix4f>>()
    private val restMatrices = HashMap<String, Array<Matrix4f>>()
    private val delta = WeaponPose.BoneDelta()
    // Smoothed gun-lag offset + the camera angles of the previous frame (to derive each frame's turn).
    // Shared/global — only one weapon draws at a time, and lag is view-relative so a global is correct.
    private var swayX = 0f
    private var swayY = 0f
    private var lastYaw = 0f
    private var lastPitch = 0f
    private var lastFrameNs = 0L

    /**
     * Rest-pose matrices, computed once per key. The anchor is taken from these, so clip motion of
     * the anchor bone stays visible instead of being cancelled out.
     */
    private fun restMats(key: String, rig: WeaponRig): Array<Matrix4f> =
        restMatrices.getOrPut(key) { Array(rig.bones.size) { Matrix4f() }.also { rig.computeMatrices(it, null) } }
    private val renderTypes = HashMap<String, class_1921>()

    // Scratch recycled each frame — the anchor-space math runs every held-weapon frame in first person.
    private val tmpHip = Matrix4f()
    private val tmpSight = Matrix4f()
    private val tmpMuzzle = Vector3f()

    // Muzzle flash: a short quad at the `muzzle` anchor, shown for [FLASH_MS] after each shot.
    private const val FLASH_MS = 60L
    private const val FLASH_SIZE_PX = 3.2f
    private const val FULL_BRIGHT = 0xF000F0

    private val flashType: class_1921 by lazy {
        class_1921.method_42600(class_2960.method_60655("mrp_phone", "textures/weapons/flash.png"))
    }

    private fun renderType(key: String): class_1921 =
        renderTypes.getOrPut(key) {
            class_1921.method_23578(class_2960.method_60655("mrp_phone", "textures/weapons/$key.png"))
        }

    /** Submit the held weapon. False if no weapon is held / rig unavailable (caller falls back). */
    fun render(poseStack: class_4587, collector: class_11659, light: Int): Boolean {
        val key = WeaponClient.key
        if (key.isEmpty()) return false
        val rig = WeaponRig.get(key) ?: return false
        val tune = WeaponTune.of(key)

        advanceAnimation()   // advance the animation clock + smoothed gun-lag sway (once per rendered frame)

        val mats = matrices.getOrPut(key) { Array(rig.bones.size) { Matrix4f() } }
        // A rig reload can change the bone count. Replacing the cached buffer keeps buf[i] present
        // for every bone.
        if (mats.size != rig.bones.size) matrices[key] = Array(rig.bones.size) { Matrix4f() }
        val buf = matrices.getValue(key)
        applyPose(rig, buf)
        val anchorInv = anchorMatrix(rig, restMats(key, rig)) ?: return false   // skip the weapon if no anchor resolves

        // Every early return sits above this push, so it always pairs with the pop below.
        poseStack.method_22903()
        // Gun lag first, then the recoil push (it kicks back toward the eye) and tilt.
        val recoil = WeaponClient.recoil
        poseStack.method_22904(swayX.toDouble(), swayY.toDouble(), (recoil * RECOIL_PUSH).toDouble())
        if (recoil > 0f) poseStack.method_22907(class_7833.field_40714.rotationDegrees(-recoil * RECOIL_PITCH_DEG))

        // Fine tune, scaled by the hip→ADS lerp so the viewmodel offset ramps out as the sights come up:
        // fully present at the hip, eased to zero when aimed.
        val hip = 1f - WeaponClient.adsProgress
        poseStack.method_22904((tune.offX * hip).toDouble(), (tune.offY * hip).toDouble(), (tune.offZ * hip).toDouble())
        if (tune.yawDeg != 0f) poseStack.method_22907(class_7833.field_40716.rotationDegrees(tune.yawDeg * hip))
        if (tune.pitchDeg != 0f) poseStack.method_22907(class_7833.field_40714.rotationDegrees(tune.pitchDeg * hip))
        if (tune.rollDeg != 0f) poseStack.method_22907(class_7833.field_40718.rotationDegrees(tune.rollDeg * hip))
        // Turn the model 180° about Z.
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180f))
        // anchorInv is multiplied in after this, so the scale pivots about the anchor point rather
        // than the model origin.
        if (tune.scale != 1f) poseStack.method_22905(tune.scale, tune.scale, tune.scale)

        // Move the anchor point (hip, or the hip→sight blend) to the origin so the placement is invariant.
        poseStack.method_34425(anchorInv)

        collector.method_73483(poseStack, renderType(key)) { pose, vc ->
            val v = Vector4f(); val n = Vector4f()
            for (i in 0 until rig.bones.size) {
                val bone = rig.bones[i]
                if (bone.verts.isEmpty()) continue
                val m = buf[i]
                var p = 0
                // Vertex records are 8 floats: position xyz, uv, normal xyz. The array size must
                // be a multiple of 8.
                while (p < bone.verts.size) {
                    v.set(bone.verts[p], bone.verts[p + 1], bone.verts[p + 2], 1f).mul(m)
                    // w = 0 keeps the bone's translation out of the normal.
                    n.set(bone.verts[p + 5], bone.verts[p + 6], bone.verts[p + 7], 0f).mul(m)
                    vc.method_56824(pose, v.x, v.y, v.z).method_1336(255, 255, 255, 255)
                        .method_22913(bone.verts[p + 3], bone.verts[p + 4]).method_22922(class_4608.field_21444)
                        .method_60803(light).method_60831(pose, n.x, n.y, n.z)
                    p += 8
                }
            }
        }
        // First-person hands gripping it (gated by the weapon's hands flag + WeaponHands visibility).
        if (tune.hands) class_310.method_1551().field_1724?.let { p ->
            if (WeaponHands.visible(p)) runCatching { WeaponHands.render(rig, buf, poseStack, collector, light) }
        }
        // Still drawn under the weapon's full pose transform. It is reached even if hand rendering
        // threw, since that call is wrapped in runCatching.
        submitMuzzleFlash(rig, buf, poseStack, collector)
        poseStack.method_22909()
        return true
    }

    /** Fill [buf] with the held weapon's posed bone matrices: the active clip where it samples a bone,
     *  else the looping `idle` clip, else the rig's rest pose. */
    private fun applyPose(rig: WeaponRig, buf: Array<Matrix4f>) {
        val pose = WeaponPose.get(WeaponClient.key)
        if (pose == null) { rig.computeMatrices(buf, null); return }
        // What's playing this frame, with its time.
        val active = WeaponClient.activeClip()
        val base = pose.clip("idle")                  // the hold clip (carries the small steady motion)
        val clip = active?.let { pose.clip(it.first) }
        // The hold motion loops on its own wall-clock time.
        val baseTime = (System.currentTimeMillis() % 100000L) / 1000f
        // An active clip name the pose lacks counts as no clip, which leaves idle or the rest
        // pose.
        if (clip == null && base == null) { rig.computeMatrices(buf, null); return }
        rig.computeMatrices(buf) { i ->
            val bone = rig.bones[i].name
            delta.reset()
            when {
                // Per bone, the active clip wins where it samples that bone, idle fills the rest,
                // and null means rest pose. The shared delta is cleared before each bone.
                clip != null && pose.sample(clip, bone, active!!.second, delta) -> delta
                base != null && pose.sample(base, bone, baseTime, delta) -> delta   // mild hold motion
                else -> null
            }
        }
    }

    /** The inverse of the weapon's grip frame, so applying it puts the grip point at the origin. This
     *  anchors at **hip**, or **blends hip→sight by ADS** so raising the sights slides the weapon onto
     *  the sight anchor; a weapon without both anchors just uses what it has. Null ⇒ no usable anchor. */
    private fun anchorMatrix(rig: WeaponRig, buf: Array<Matrix4f>): Matrix4f? {
        val hipIdx = rig.anchors["hip"] ?: -1
        val sightIdx = rig.anchors["sight"] ?: -1
        if (hipIdx < 0 && sightIdx < 0) return null
        val atHip = rig.anchorFrame(if (hipIdx >= 0) hipIdx else sightIdx, buf, tmpHip).invert()
        if (sightIdx < 0 || hipIdx < 0) return atHip
        // Componentwise JOML matrix lerp: adsProgress 0 gives the hip frame, 1 the sight frame.
        val atSight = rig.anchorFrame(sightIdx, buf, tmpSight).invert()
        // Lerp the two grip transforms for a smooth hip→ADS slide.
        return atHip.lerp(atSight, WeaponClient.adsProgress)
    }

    /** Bright fading quad at the `muzzle` anchor for [FLASH_MS] after [WeaponClient]'s last shot.
     *  Nothing is drawn when no muzzle anchor resolves or no shot is in the flash window. */
    private fun submitMuzzleFlash(rig: WeaponRig, buf: Array<Matrix4f>, poseStack: class_4587, collector: class_11659) {
        val idx = rig.anchors["muzzle"] ?: return
        val age = System.currentTimeMillis() - WeaponClient.lastShotMs
        // The range 0..60 ms is inclusive. A negative age, e.g. lastShotMs ahead of the clock,
        // draws nothing.
        if (age !in 0..FLASH_MS) return
        val fade = 1f - age.toFloat() / FLASH_MS
        val o = rig.anchorPoint(idx, buf, tmpMuzzle)   // viewmodel space
        // Half-width in blocks at 16 px each: 0.24 at the shot, 0.19 at 30 ms, 0.14 at the end.
        // Alpha falls 200 → 100 → 0 over the same points.
        val size = (FLASH_SIZE_PX / 16f) * (0.7f + 0.5f * fade)
        val alpha = (200 * fade).toInt().coerceIn(0, 255)
        collector.method_73483(poseStack, flashType) { pose, vc ->
            fun quad(dx: Float, dy: Float, u: Float, v: Float) {
                // The quad lies flat in the anchor's XY plane at o.z, facing +Z. It isn't turned
                // to face the camera.
                vc.method_56824(pose, o.x + dx, o.y + dy, o.z)
                    .method_1336(255, 235, 190, alpha).method_22913(u, v)
                    .method_22922(class_4608.field_21444).method_60803(FULL_BRIGHT)
                    .method_60831(pose, 0f, 0f, 1f)
            }
            quad(-size,  size, 0f, 0f)
            quad( size,  size, 1f, 0f)
            quad( size, -size, 1f, 1f)
            quad(-size, -size, 0f, 1f)
        }
    }

    /** Once per rendered frame: advance [WeaponClient]'s animation by the frame time, and ease the
     *  gun-lag drift toward the opposite of this frame's camera turn. */
    private fun advanceAnimation() {
        val now = System.nanoTime()
        // The first frame advances by 0 rather than by the time since the clock's origin.
        val dt = if (lastFrameNs == 0L) 0f else ((now - lastFrameNs) / 1_000_000_000.0).toFloat()
        lastFrameNs = now
        WeaponClient.animate(dt)

        // With no player the animation still advances, but sway and the stored angles stay as they
        // were.
        val p = class_310.method_1551().field_1724 ?: return
        val dYaw = wrapDeg(p.method_36454() - lastYaw)
        val dPitch = p.method_36455() - lastPitch
        lastYaw = p.method_36454(); lastPitch = p.method_36455()
        // Drift against the turn, then ease toward that target so it settles, capped.
        val tX = (-dYaw * SWAY_PER_DEG).coerceIn(-SWAY_MAX, SWAY_MAX)
        // A 10° yaw turn in one frame targets -0.016, and sway moves 35% of the way there, to
        // -0.0056 from rest.
        val tY = ( dPitch * SWAY_PER_DEG).coerceIn(-SWAY_MAX, SWAY_MAX)
        swayX += (tX - swayX) * SWAY_FOLLOW
        swayY += (tY - swayY) * SWAY_FOLLOW
    }

    /** Wrap an angle delta to [-180, 180] so crossing the 0/360 yaw seam doesn't spike. */
    private fun wrapDeg(d: Float): Float {
        // Kotlin % keeps the dividend's sign, so both ends need a fix-up: 350 → -10, -350 → 10.
        var v = d % 360f
        if (v > 180f) v -= 360f
        if (v < -180f) v += 360f
        return v
    }

    /**
     * Clears every per-key cache so the next render rebuilds buffers and render types. flashType
     * stays loaded.
     */
    fun invalidate() {
        matrices.clear(); restMatrices.clear(); renderTypes.clear(); WeaponRig.invalidate(); WeaponPose.invalidate()
    }
}
