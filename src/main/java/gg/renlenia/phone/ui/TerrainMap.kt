/*
 * Draws a top-down colour map of the loaded world into a GUI rectangle by keeping one 256×256
 * image of block colours and blitting the visible part of it. render picks a blocks-per-texel step
 * from the window span and lets maybeRebuild decide whether to resample, then hands the cached
 * image to blitWindow. sample walks world columns around a center, writes their colours and
 * records the center, step and whether anything was painted. blitWindow reads those recorded
 * values to turn the requested view into texture coordinates, so both must describe the same
 * image. The texture is created and registered lazily on the first sample.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.render.SeaMask
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_10799
import net.minecraft.class_2338
import net.minecraft.class_2902
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_3620
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/** Terrain map tiles: one shared 256×256 texture, resampled when the view drifts, the zoom changes or the last sample was empty. */
object TerrainMap {
    private val texId: class_2960 = class_2960.method_60655("mrp_phone", "terrain_map")
    /**
     * Side length in texels; sample offsets the origin by 128 steps, half of this, to center the
     * grid.
     */
    private const val CACHE = 256
    private var image: class_1011? = null
    private var texture: class_1043? = null
    private var registered = false
    private var haveData = false
    private var cacheCenterX = Int.MIN_VALUE
    private var cacheCenterZ = Int.MIN_VALUE
    private var cacheBpt = 1
    private var lastBuildMs = 0L
    /**
     * Set when the last sample painted no texel, such as when no chunks are loaded; lets
     * maybeRebuild retry even if the view has not moved.
     */
    private var lastSampleEmpty = false

    private fun maybeRebuild(mc: class_310, wantX: Int, wantZ: Int, bpt: Int) {
        val now = System.currentTimeMillis()
        // A changed step makes the whole image wrong, so it resamples at once with no time gate.
        val first = !haveData || bpt != cacheBpt
        // Drift is in blocks and scales with the step: at bpt 4 the center must move more than 64
        // blocks on one axis.
        val far =
            abs(wantX - cacheCenterX) > RECENTER_DIST * bpt ||
            abs(wantZ - cacheCenterZ) > RECENTER_DIST * bpt
        val timeOk = now - lastBuildMs >= REBUILD_MS
        // Retry an empty snapshot, but no more often than REBUILD_MS.
        val retryEmpty = lastSampleEmpty && timeOk
        // Otherwise a rebuild needs both the time gate and enough drift, or an empty snapshot due
        // for retry.
        if (!first && ((!timeOk || !far) && !retryEmpty)) return
        // Exceptions are swallowed; lastBuildMs only advances on success, so a failed sample is
        // tried again on the next call.
        runCatching { sample(mc, wantX, wantZ, bpt) }
            .onSuccess { lastBuildMs = now }
    }

    private fun sample(mc: class_310, centerX: Int, centerZ: Int, bpt: Int) {
        val level = mc.field_1687 ?: return
        ensureTexture(mc)
        val img = image ?: return
        val tex = texture ?: return
        // World coordinate of texel 0: with center 1000 and bpt 2, texel 0 is block 744 and texel
        // 255 is block 1254.
        val originX = centerX - 128 * bpt
        val originZ = centerZ - 128 * bpt
        val pos = class_2338.class_2339()
        var painted = 0
        for (tz in 0 until CACHE) {
            val wz = originZ + tz * bpt
            for (tx in 0 until CACHE) {
                val wx = originX + tx * bpt
                var abgr = 0
                // Arithmetic shift floors negatives, so block -1 falls in chunk -1.
                val cx = wx shr 4
                val cz = wz shr 4
                // Sea mask columns win and get one fixed colour without reading the world.
                if (SeaMask.covers(wx, wz)) {
                    abgr = argbToAbgr(-13158436)
                } else if (level.method_8393(cx, cz)) {
                    val surfaceY = level.method_8624(class_2902.class_2903.field_13202, wx, wz)
                    // The heightmap gives the first Y above the surface, so the drawn block is one
                    // below it.
                    val topY = surfaceY - 1
                    pos.method_10103(wx, topY, wz)
                    val state = level.method_8320(pos)
                    val mapColor = state.method_26205(level, pos)
                    // Columns whose map colour is empty or has colour index 0 stay transparent.
                    if (mapColor != class_3620.field_16008 && mapColor.field_16021 != 0) {
                        val brightness =
                            if (tz > 0) {
                                val nz = wz - bpt
                                val northTop = level.method_8624(class_2902.class_2903.field_13202, wx, nz) - 1
                                when {
                                    topY > northTop -> class_3620.class_6594.field_34761
                                    topY < northTop -> class_3620.class_6594.field_34759
                                    else -> class_3620.class_6594.field_34760
                                }
                            } else {
                                class_3620.class_6594.field_34760
                            }
                        abgr = argbToAbgr(mapColor.method_15820(brightness))
                    }
                }
                if (abgr != 0) painted++
                img.method_4305(tx, tz, abgr)
            }
        }
        // Uploads the image; the cache fields change only after the whole grid was written.
        tex.method_4524()
        cacheCenterX = centerX
        cacheCenterZ = centerZ
        cacheBpt = bpt
        lastSampleEmpty = painted == 0
        haveData = true
    }

    private fun ensureTexture(mc: class_310) {
        if (texture != null) return
        val img = class_1011(CACHE, CACHE, false)
        val tex = class_1043({ "mrp_terrain" }, img)
        mc.method_1531().method_4616(texId, tex)
        image = img
        texture = tex
        registered = true
    }

    private fun blitWindow(
        g: class_332, tex: class_1043,
        x0: Int, y0: Int, x1: Int, y1: Int,
        centerX: Double, centerZ: Double, scale: Double
    ): Boolean {
        // Uses the step of the image actually held, not the one render just computed, so an old
        // image still lines up with the world.
        val bpt = cacheBpt.coerceAtLeast(1)
        val originX = (cacheCenterX - 128 * bpt).toDouble()
        val originZ = (cacheCenterZ - 128 * bpt).toDouble()
        // Map the window to fractional texel coordinates, clipping at the texture edges.
        val winW = (x1 - x0) / scale
        val winH = (y1 - y0) / scale
        val pxPerTexel = scale * bpt
        var uLeft = (centerX - winW / 2.0 - originX) / bpt
        var vTop = (centerZ - winH / 2.0 - originZ) / bpt
        var uRight = uLeft + winW / bpt
        var vBot = vTop + winH / bpt
        var dx0 = x0.toDouble()
        var dy0 = y0.toDouble()
        var dx1 = x1.toDouble()
        var dy1 = y1.toDouble()
        // Clipping n texels off the source moves the destination edge by n × scale × bpt pixels,
        // keeping the image aligned and leaving the uncovered strip blank.
        if (uLeft < 0) {
            dx0 += -uLeft * pxPerTexel
            uLeft = 0.0
        }
        if (vTop < 0) {
            dy0 += -vTop * pxPerTexel
            vTop = 0.0
        }
        if (uRight > CACHE) {
            dx1 -= (uRight - CACHE) * pxPerTexel
            uRight = CACHE.toDouble()
        }
        if (vBot > CACHE) {
            dy1 -= (vBot - CACHE) * pxPerTexel
            vBot = CACHE.toDouble()
        }
        val destW = dx1 - dx0
        val destH = dy1 - dy0
        val regW = uRight - uLeft
        val regH = vBot - vTop
        // A region under one pixel or one texel is skipped but still reported as drawn.
        if (destW < 1 || destH < 1 || regW < 1 || regH < 1) return true
        g.method_25302(
            class_10799.field_56883, texId,
            dx0.toInt(), dy0.toInt(),
            uLeft.toFloat(), vTop.toFloat(),
            destW.toInt(), destH.toInt(),
            regW.toInt().coerceAtLeast(1), regH.toInt().coerceAtLeast(1),
            CACHE, CACHE
        )
        return true
    }

    private fun argbToAbgr(argb: Int): Int {
        val a = (argb ushr 24) and 0xFF
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        // Swaps red and blue only: 0xFF112233 becomes 0xFF332211.
        return (a shl 24) or (b shl 16) or (g shl 8) or r
    }

    fun render(
        g: class_332,
        x0: Int, y0: Int, x1: Int, y1: Int,
        centerX: Double, centerZ: Double, scale: Double
    ): Boolean {
        val mc = class_310.method_1551()
        if (mc.field_1687 == null) return false
        if (x1 <= x0 || y1 <= y0 || scale <= 0) return false
        // The 256 texels cover the larger span with 35% margin: 100 px at scale 0.5 spans 200
        // blocks, 270/256 rounds up to step 2; capped at 16.
        val spanBlocks = max((x1 - x0) / scale, (y1 - y0) / scale)
        val bpt = ceil((spanBlocks * 1.35) / CACHE).toInt().coerceIn(1, 16)
        // Sampling uses whole blocks; blitWindow keeps the fractional center, so scrolling stays
        // smooth between rebuilds.
        maybeRebuild(mc, Math.round(centerX).toInt(), Math.round(centerZ).toInt(), bpt)
        if (!haveData) return false
        val tex = texture ?: return false
        if (!registered) return false
        // False means nothing was drawn: no world, an empty window, no sample yet, or drawing
        // threw.
        return runCatching {
            blitWindow(g, tex, x0, y0, x1, y1, centerX, centerZ, scale)
        }.getOrDefault(false)
    }

    /**
     * In texels; maybeRebuild multiplies it by the step to get blocks.
     */
    private const val RECENTER_DIST = 16
    private const val REBUILD_MS = 800L
}
