package gg.renlenia.phone.render

import kotlin.math.abs
import kotlin.math.floor
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2397
import net.minecraft.class_2464
import net.minecraft.class_2902
import net.minecraft.class_310
import net.minecraft.class_3620

/**
 * 3D minimap: a height-field mesh of the surface around the player (or a
 * focus point), built CPU-side from loaded chunks, with [MapSnapshot]
 * filling columns in unloaded chunks and [SeaMask] the sea.
 *
 * Everything is guarded: a failure mid-build leaves the previous mesh in
 * place.
 */
object Minimap3D {

    /** Half-width in blocks of the sampled square around the centre. */
    @Volatile
    var radius = 64

    /** Extent of the flat ground plane drawn under the mesh. */
    private const val GROUND = 260

    /**
     * Used for columns whose top colour is unknown or transparent.
     */
    private val GLASS_TINT = 0xFF2A333F.toInt()
    /** How many blocks the wall sampler steps inward from a wall face. */
    private const val WALL_INWARD = 4
    /** When something covers the player, columns within [CUT_R] of them are
     *  capped at the player's Y + [CUT_HEADROOM] so the interior shows. */
    private const val CUT_HEADROOM = 3
    private const val CUT_R = 11
    /**
     * Squared so the cut test compares dx * dx + dz * dz without a square root.
     */
    private const val CUT_R2 = CUT_R * CUT_R
    /** Minimum time between rebuilds. */
    private const val REBUILD_MS = 700L
    /** Distance the centre must move before a timed rebuild happens. */
    private const val RECENTER = 8

    // ----- last built mesh -----
    @Volatile var verts: FloatArray = FloatArray(0)
        private set
    @Volatile var colors: IntArray = IntArray(0)
        private set
    @Volatile var vertCount = 0
        private set

    /** World position the mesh was built around. */
    @Volatile var baseX = 0.0
        private set
    @Volatile var baseY = 0.0
        private set
    @Volatile var baseZ = 0.0
        private set
    @Volatile var ready = false
        private set

    /** Block X/Z of the grid centre. */
    @Volatile var originX = 0
        private set
    @Volatile var originZ = 0
        private set

    private var lastBuildMs = 0L
    private var firstBuildMs = 0L
    /**
     * Int.MIN_VALUE makes the first moved test always true.
     */
    private var centerX = Int.MIN_VALUE
    private var centerZ = Int.MIN_VALUE

    /** Optional centre for the mesh instead of the player. Null = follow the
     *  player. */
    @Volatile var focusX: Double? = null
    @Volatile var focusZ: Double? = null

    fun maybeRebuild() {
        try {
            val client = class_310.method_1551()
            val level = client.field_1687 ?: return
            val player = client.field_1724 ?: return
            // Centre on the focus point if set, otherwise follow the player.
            val fx = focusX
            val fz = focusZ
            val cx = fx ?: player.method_23317()
            val cz = fz ?: player.method_23321()
            val px = floor(cx).toInt()
            val pz = floor(cz).toInt()
            val now = System.currentTimeMillis()

            val due = (now - lastBuildMs) >= REBUILD_MS
            val moved = abs(px - centerX) > RECENTER || abs(pz - centerZ) > RECENTER
            if (firstBuildMs == 0L) firstBuildMs = now
            // For the first 15 s after the first attempt (or after requestRebuild) rebuilds run on
            // every due tick even without movement, so chunks loading in are picked up.
            val warmup = (now - firstBuildMs) < 15_000L   // ms after the first attempt

            // Once built, a rebuild needs REBUILD_MS to have passed and either a move of more than
            // RECENTER blocks or the warmup window.
            if (ready && !(due && (moved || warmup))) return  // rate-gated
            // After a build with no samples, retries are spaced by REBUILD_MS; lastBuildMs == 0
            // lets the very first build through.
            if (!ready && !due && lastBuildMs != 0L) return   // empty-build backoff

            build(client, level, cx, player.method_23318(), cz, px, pz)
            // Updated only after build returns; a throw leaves the old timestamp, so the next tick
            // retries.
            lastBuildMs = now
        } catch (t: Throwable) {
            // keep the previous mesh
        }
    }

    /** Force the next [maybeRebuild] to build regardless of the rate gate and
     *  recentering. */
    fun requestRebuild() {
        centerX = Int.MIN_VALUE
        centerZ = Int.MIN_VALUE
        lastBuildMs = 0L
        firstBuildMs = 0L   // re-arm the warmup rebuild window
    }

    private fun build(
        mc: class_310,
        level: class_1937,
        wx: Double,
        wy: Double,
        wz: Double,
        px: Int,
        pz: Int,
    ) {
        val R = radius
        val size = 2 * R + 1
        // Int.MIN_VALUE marks columns that were skipped (no snapshot data or open sky).
        val h = IntArray(size * size) { Int.MIN_VALUE }
        val col = IntArray(size * size)
        val fh = IntArray(size * size) { Int.MIN_VALUE }
        val fcol = IntArray(size * size)
        val wcol = IntArray(size * size)
        val live = BooleanArray(size * size)
        val pos = class_2338.class_2339()
        var any = false
        var minTop = Int.MAX_VALUE
        // Mean surface colour -> the ground plane colour.
        var sr = 0L; var sg = 0L; var sb = 0L; var cnt = 0L

        // Offline snapshot for columns in unloaded chunks.
        MapSnapshot.ensureLoaded()
        val hasSnap = MapSnapshot.available

        // The cut near the player opens only when something sits over the
        // player's column.
        val cutCapY = floor(wy).toInt() + CUT_HEADROOM
        // The heightmap returns the Y above the top block, hence the - 1. The extra + 1 lets a
        // block up to one above the cap count as not covering.
        val playerCovered = level.method_8624(
            class_2902.class_2903.field_13202, px, pz,
        ) - 1 > cutCapY + 1

        for (dz in -R..R) {
            val cz = pz + dz
            for (dx in -R..R) {
                val cx = px + dx
                val topY: Int
                val argb: Int
                val isLive: Boolean
                // The sea mask takes priority over both live chunks and the snapshot.
                if (SeaMask.covers(cx, cz)) {
                    // Sea from the offline mask at its fixed water level.
                    topY = SeaMask.waterY; argb = 0xFF3737DC.toInt(); isLive = false
                    wcol[(dz + R) * size + (dx + R)] = 0xFF3737DC.toInt()
                } else {
                    // Columns in unloaded chunks fall back to the snapshot.
                    if (!level.method_8393(cx shr 4, cz shr 4)) {
                        if (!hasSnap) continue
                        val sh = MapSnapshot.heightAt(cx, cz)
                        if (sh == MapSnapshot.EMPTY_H) continue
                        // Off-mesh: top, side and canopy colours from the
                        // snapshot.
                        val rgb = MapSnapshot.colorAt(cx, cz)
                        topY = sh
                        // A zero snapshot colour means unknown and is drawn as glass tint, not
                        // black.
                        argb = if (rgb == 0) GLASS_TINT else 0xFF000000.toInt() or rgb
                        isLive = false
                        val srgb0 = MapSnapshot.sideColorAt(cx, cz)
                        val sideArgb = if (srgb0 == 0) argb
                            else 0xFF000000.toInt() or srgb0
                        wcol[(dz + R) * size + (dx + R)] = sideArgb
                        val ch = MapSnapshot.canopyHeightAt(cx, cz)
                        // Canopy is kept only when it sits above the ground; otherwise the column
                        // is drawn as plain ground.
                        if (ch != MapSnapshot.EMPTY_H && ch > sh) {
                            fh[(dz + R) * size + (dx + R)] = ch
                            fcol[(dz + R) * size + (dx + R)] =
                                0xFF000000.toInt() or MapSnapshot.canopyColorAt(cx, cz)
                        }
                    } else {
                    var yy = level.method_8624(
                        class_2902.class_2903.field_13202, cx, cz,
                    ) - 1
                    // Cut: only while the player is covered, cap columns
                    // close to the player at the player's plane.
                    if (playerCovered && dx * dx + dz * dz <= CUT_R2 && yy > cutCapY) {
                        yy = cutCapY
                    }
                    // Walk down past air and invisible non-fluid blocks; the
                    // first leaves become the canopy, the first other block
                    // the ground.
                    var leafTop = Int.MIN_VALUE
                    var leafArgb = 0
                    var groundY = Int.MIN_VALUE
                    while (yy >= level.method_31607()) {
                        pos.method_10103(cx, yy, cz)
                        val s = level.method_8320(pos)
                        when {
                            // Invisible render type with no fluid is skipped; water and lava stop
                            // the walk and become ground.
                            s.method_26215() ||
                                (s.method_26217() == class_2464.field_11455 && s.method_26227().method_15769()) -> {
                                yy--
                            }
                            s.method_26204() is class_2397 -> {
                                if (leafTop == Int.MIN_VALUE) {
                                    leafTop = yy
                                    val lm = s.method_26205(level, pos)
                                    // Leaves with no or transparent map colour fall back to the
                                    // same default green MapSnapshot uses.
                                    leafArgb = if (lm === class_3620.field_16008 || lm.field_16021 == 0) 0xFF3E5A2E.toInt()
                                    else lm.method_15820(class_3620.class_6594.field_34760)
                                }
                                yy--   // keep looking for covered ground
                            }
                            else -> { groundY = yy; break }
                        }
                    }
                    if (groundY == Int.MIN_VALUE) {
                        // Reached the bottom of the world without a solid block or leaves; nothing
                        // is drawn.
                        if (leafTop == Int.MIN_VALUE) continue // open sky only
                        // Leaves with nothing solid beneath become the ground themselves, with no
                        // separate canopy.
                        groundY = leafTop; leafTop = Int.MIN_VALUE
                    }
                    topY = groundY
                    pos.method_10103(cx, groundY, cz)
                    val m = level.method_8320(pos).method_26205(level, pos)
                    argb = if (m === class_3620.field_16008 || m.field_16021 == 0) GLASS_TINT
                    else m.method_15820(class_3620.class_6594.field_34760)
                    isLive = true
                    wcol[(dz + R) * size + (dx + R)] = argb
                    if (leafTop != Int.MIN_VALUE && leafTop > groundY) {
                        fh[(dz + R) * size + (dx + R)] = leafTop
                        fcol[(dz + R) * size + (dx + R)] = leafArgb
                    }
                    }  // loaded-chunk branch
                }
                h[(dz + R) * size + (dx + R)] = topY
                col[(dz + R) * size + (dx + R)] = argb
                live[(dz + R) * size + (dx + R)] = isLive
                if (topY < minTop) minTop = topY
                // Only sampled columns reach here, so the mean excludes skipped ones.
                sr += (argb ushr 16) and 0xFF
                sg += (argb ushr 8) and 0xFF
                sb += argb and 0xFF
                cnt++
                any = true
            }
        }

        if (!any) {
            // Nothing sampled: mark not ready; maybeRebuild retries after
            // REBUILD_MS.
            ready = false
            // The previous verts stay in place but ready is false, so callers should not draw
            // them.
            return
        }

        // The mesh itself is built by [HeightFieldMesh].
        val fy = floor(wy).toFloat()
        // minTop is always set once any is true; the fallback only guards the empty case.
        val groundTopWorld = if (minTop != Int.MAX_VALUE) minTop else floor(wy).toInt()
        val gcol = if (cnt > 0) {
            0xFF000000.toInt() or
                ((sr / cnt).toInt() shl 16) or
                ((sg / cnt).toInt() shl 8) or (sb / cnt).toInt()
        } else 0xFF3B4A38.toInt()
        // Plane is placed GROUND / 40 = 6 blocks below the lowest column, relative to the player's
        // block Y.
        val plane = HeightFieldMesh.GroundPlane(
            GROUND.toFloat(), GROUND.toFloat(),
            (groundTopWorld - (GROUND / 40) - fy),
            HeightFieldMesh.shade(gcol, 0.70f),
        )
        // Wall colour: step inward from the wall face to the first visible,
        // non-leaf block (0 when none is found).
        val sampler = HeightFieldMesh.WallSampler { swx, swy, swz, inDx, inDz ->
            var cx = swx
            var cz = swz
            var out = 0
            // Checks the face block plus WALL_INWARD steps inward, so 5 blocks in all.
            for (step in 0..WALL_INWARD) {
                pos.method_10103(cx, swy, cz)
                val s = level.method_8320(pos)
                if (!s.method_26215() && s.method_26217() != class_2464.field_11455 &&
                    s.method_26204() !is class_2397) {
                    val m = s.method_26205(level, pos)
                    out = if (m === class_3620.field_16008 || m.field_16021 == 0) HeightFieldMesh.GLASS_TINT
                        else m.method_15820(class_3620.class_6594.field_34760)
                    break
                }
                cx += inDx; cz += inDz
            }
            out
        }
        val r = HeightFieldMesh.build(
            size, size, 1f, h, col, fh, fcol,
            wcol, live, -R.toFloat(), -R.toFloat(), fy, px - R, pz - R,
            sampler, plane,
        )

        // The fields are published one by one, so a reader may briefly see verts from one build
        // and colors from another; ready is set last.
        verts = r.verts
        colors = r.colors
        vertCount = r.vertCount
        baseX = wx
        baseY = wy
        baseZ = wz
        centerX = px
        centerZ = pz
        originX = px
        originZ = pz
        ready = true
    }

}
