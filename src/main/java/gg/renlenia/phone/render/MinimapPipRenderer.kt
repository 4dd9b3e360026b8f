/*
 * Draws a 3D minimap mesh into a rectangular GUI region, chosen per frame from FullCityMap or
 * Minimap3D vertex data, followed by an optional route ribbon and a navigation target post.
 * method_70913 records the GUI scale, and method_70905 reads it to size the owned orthographic
 * projection in physical pixels. method_70905 then builds one pose transform from the state's
 * tilt, zoom, yaw and centre offset, and feeds every quad through it into one vertex consumer. The
 * private helpers emit each quad twice with opposite windings so it shows from both sides, and
 * shade darkens box faces for the figure helpers.
 */
package gg.renlenia.phone.render

import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_10366
import net.minecraft.class_11239
import net.minecraft.class_11246
import net.minecraft.class_11278
import net.minecraft.class_1921
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_4597
import net.minecraft.class_746
import net.minecraft.class_7833
import net.minecraft.class_8080
import org.joml.Matrix4f
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MinimapPipRenderer(bufferSource: class_4597.class_4598) : class_11239<MinimapPipState>(bufferSource) {

    companion object {
        /**
         * Half the depth range of the projection, so geometry between -32768 and 32768 in depth is
         * kept.
         */
        private const val Z_CLIP = 32768f
        // Screen-space sizes in pixels; divided by pxPerBlock to get world sizes.
        private const val MARKER_PX = 60f
        private const val BEACON_PX = 130f
    }

    // Orthographic projection with a wide depth range (-Z_CLIP..Z_CLIP).
    private val projection = class_11278("mrp_phone: minimap3d wide-z", -Z_CLIP, Z_CLIP, true)
    /**
     * Starts at 1 and holds whatever scale the latest method_70913 call passed; method_70905
     * multiplies the GUI extents by it.
     */
    private var lastGuiScale = 1
    private var loggedSelfErr = false

    // Remembers the GUI scale so the projection can be sized in real pixels.
    override fun method_70913(state: MinimapPipState, guiRenderState: class_11246, guiScale: Int) {
        // Stored before delegating, so a later method_70905 sizes the projection with the current
        // scale.
        lastGuiScale = guiScale
        super.method_70913(state, guiRenderState, guiScale)
    }

    override fun method_70903(): Class<MinimapPipState> = MinimapPipState::class.java
    override fun method_70906(): String = "mrp_phone: minimap3d"

    override fun close() {
        super.close()
        // The projection is owned by this renderer, so it is released here after the base class
        // closes.
        projection.close()
    }

    override fun method_70905(state: MinimapPipState, pose: class_4587) {
        try {
            // The full-city mesh needs the state flag, a ready map and at least one whole quad (4
            // vertices); otherwise Minimap3D is used, and if that is also not ready the method
            // returns before touching the pose.
            val useFull = state.fullCity && FullCityMap.ready && FullCityMap.vertCount >= 4
            if (!useFull && (!Minimap3D.ready || Minimap3D.vertCount < 4)) return
            // Output height drives zoom: pxPerBlock = hPx / blocksTall.
            val hPx = (state.comp_4125() - state.comp_4123()).coerceAtLeast(1)
            // Zoom example: a region 200 GUI units tall with blocksTall 50 gives 4 units per
            // block; blocksTall below 4 counts as 4, so 200 tall caps at 50 units per block.
            val pxPerBlock = hPx / state.blocksTall.coerceAtLeast(4.0f)
            val meshVerts = if (useFull) FullCityMap.verts else Minimap3D.verts
            val meshColors = if (useFull) FullCityMap.colors else Minimap3D.colors
            val meshCount = if (useFull) FullCityMap.vertCount else Minimap3D.vertCount

            // Physical size, e.g. a 300-unit-wide region at scale 2 gives a 600-pixel-wide
            // projection.
            val wN = ((state.comp_4124() - state.comp_4122()) * lastGuiScale).toFloat()
            val hN = ((state.comp_4125() - state.comp_4123()) * lastGuiScale).toFloat()
            RenderSystem.setProjectionMatrix(projection.method_71092(wN, hN), class_10366.field_54954)

            // Order matters: the vertical shift is applied in pixel units before scaling, then
            // tilt, mirrored scale and yaw, and the final offset is in world blocks so the view
            // centre lands at the origin.
            pose.method_22903()
            pose.method_46416(0f, -hPx / 2f, 0f)
            pose.method_22907(class_7833.field_40714.rotationDegrees(state.tiltDeg))
            pose.method_22905(-pxPerBlock, -pxPerBlock, pxPerBlock)
            pose.method_22907(class_7833.field_40716.rotationDegrees(state.yawDeg))
            pose.method_46416(-state.offX, 0f, -state.offZ)

            val m = pose.method_23760().method_23761()
            val vc = field_59933.method_73477(class_1921.method_49042())
            val v = meshVerts
            val c = meshColors
            val n = meshCount
            // Cull radius around the view center in world blocks, derived from the visible
            // extent (blocksTall, aspect, tilt); only applied to the full-city mesh.
            val aspect = if (hPx > 1) (state.comp_4124() - state.comp_4122()).toFloat() / hPx.toFloat() else 1.78f
            val stilt = sin(Math.toRadians(state.tiltDeg.toDouble())).toFloat().coerceAtLeast(0.30f)
            val bt = state.blocksTall.coerceAtLeast(4.0f)
            // Example: bt 50, aspect 1.5, tilt 45° gives sqrt(75² + 70.7²) ≈ 103.1, halved to
            // 51.5, plus a 64-block margin makes about 115.5. Tilt near 0 uses 0.30, so bt/stilt
            // grows to about 3.3 × bt.
            val cullR = sqrt((bt * aspect * (bt * aspect)) + (bt / stilt) * (bt / stilt)) * 0.5f + 64f
            // Culling is skipped when the radius already covers the whole city diagonal.
            val doCull = useFull && cullR < FullCityMap.diagonalBlocks
            val ox = state.offX; val oz = state.offZ
            // Each quad takes 12 floats (4 vertices of x,y,z) and 4 colours. The smallest count
            // wins, e.g. 1200 floats, 100 colours and vertCount 96 give 24 quads, so no array is
            // read past its end.
            val quads = minOf(v.size / 12, c.size / 4, n / 4)
            for (q in 0 until quads) {
                val vb = q * 12
                // The first quad is always drawn; the others are tested by their x/z bounding box.
                if (doCull && q != 0) {
                    val x0q = v[vb]; val z0q = v[vb + 2]
                    var mnx = x0q; var mxx = x0q; var mnz = z0q; var mxz = z0q
                    for (k in 1..3) {
                        val xx = v[vb + k * 3]; val zz = v[vb + k * 3 + 2]
                        // The else-if is sound because min and max both start at the first corner.
                        if (xx < mnx) mnx = xx else if (xx > mxx) mxx = xx
                        if (zz < mnz) mnz = zz else if (zz > mxz) mxz = zz
                    }
                    // The quad is skipped only when its box lies wholly outside the square
                    // ox±cullR, oz±cullR, so quads crossing the edge stay.
                    if (mxx < ox - cullR || mnx > ox + cullR || mxz < oz - cullR || mnz > oz + cullR) continue
                }
                val cb = q * 4
                vc.method_22918(m, v[vb], v[vb + 1], v[vb + 2]).method_39415(c[cb])
                vc.method_22918(m, v[vb + 3], v[vb + 4], v[vb + 5]).method_39415(c[cb + 1])
                vc.method_22918(m, v[vb + 6], v[vb + 7], v[vb + 8]).method_39415(c[cb + 2])
                vc.method_22918(m, v[vb + 9], v[vb + 10], v[vb + 11]).method_39415(c[cb + 3])
            }

            // Route ribbon (double-sided).
            run {
                // Flat list of x,y,z points; consecutive points form segments.
                val rt = state.navRoute
                if (rt.size >= 6) {
                    val rcol = state.navColor
                    val hw = 1.15f
                    var s = 0
                    // Segments advance one point (3 floats) at a time, so neighbours share an
                    // endpoint; floats beyond the last whole point are ignored, e.g. size 8 yields
                    // one segment.
                    while (s + 5 < rt.size) {
                        val ax = rt[s]; val ay = rt[s + 1]; val az = rt[s + 2]
                        val bx = rt[s + 3]; val by = rt[s + 4]; val bz = rt[s + 5]
                        val dx = bx - ax; val dz = bz - az
                        val len = sqrt(dx * dx + dz * dz)
                        // Segments with almost no horizontal length, such as a purely vertical
                        // step, are skipped because their normal cannot be formed.
                        if (len > 1e-3f) {
                            // Horizontal perpendicular scaled to the half-width. Example:
                            // a=(0,_,0), b=(10,_,0) gives nx=0, nz=1.15, so the ribbon is 2.3
                            // blocks wide.
                            val nx = -dz / len * hw; val nz = dx / len * hw
                            // The same four corners follow in reverse, so the ribbon is seen from
                            // above and below.
                            vc.method_22918(m, ax + nx, ay, az + nz).method_39415(rcol)
                            vc.method_22918(m, bx + nx, by, bz + nz).method_39415(rcol)
                            vc.method_22918(m, bx - nx, by, bz - nz).method_39415(rcol)
                            vc.method_22918(m, ax - nx, ay, az - nz).method_39415(rcol)
                            vc.method_22918(m, ax - nx, ay, az - nz).method_39415(rcol)
                            vc.method_22918(m, bx - nx, by, bz - nz).method_39415(rcol)
                            vc.method_22918(m, bx + nx, by, bz + nz).method_39415(rcol)
                            vc.method_22918(m, ax + nx, ay, az + nz).method_39415(rcol)
                        }
                        s += 3
                    }
                }
            }

            // Navigation target: a thin post from navY0 to navY1.
            if (state.navActive) {
                val mx = state.navMx; val mz = state.navMz
                val y0 = state.navY0; val y1 = state.navY1; val hw = 0.55f
                val col = state.navColor
                // 2 crossed double-sided quads from base to top
                quad(vc, m, col, mx - hw, y0, mz, mx + hw, y0, mz, mx + hw, y1, mz, mx - hw, y1, mz)
                quad(vc, m, col, mx, y0, mz - hw, mx, y0, mz + hw, mx, y1, mz + hw, mx, y1, mz - hw)
            }

            // Pops the pose pushed before the transform, leaving it as the caller gave it.
            pose.method_22909()
        } catch (e: Throwable) {
            // Rendering errors are ignored.
        }
    }

    /**
     * Emits a,b,c,d and then d,c,b,a; both windings make the quad double-sided, and every call
     * adds a multiple of four vertices.
     */
    private fun quad(vc: class_4588, m: Matrix4f, col: Int, ax: Float, ay: Float, az: Float,
                     bx: Float, by: Float, bz: Float, cx: Float, cy: Float, cz: Float,
                     dx: Float, dy: Float, dz: Float) {
        vc.method_22918(m, ax, ay, az).method_39415(col)
        vc.method_22918(m, bx, by, bz).method_39415(col)
        vc.method_22918(m, cx, cy, cz).method_39415(col)
        vc.method_22918(m, dx, dy, dz).method_39415(col)
        vc.method_22918(m, dx, dy, dz).method_39415(col)
        vc.method_22918(m, cx, cy, cz).method_39415(col)
        vc.method_22918(m, bx, by, bz).method_39415(col)
        vc.method_22918(m, ax, ay, az).method_39415(col)
    }

    /**
     * Same crossed pair as the navigation target: one quad spans x at fixed z, the other spans z
     * at fixed x, each followed by its reversed copy.
     */
    private fun post(vc: class_4588, m: Matrix4f, cx: Float, y0: Float, y1: Float,
                     cz: Float, hw: Float, col: Int) {
        // 2 crossed double-sided quads
        vc.method_22918(m, cx - hw, y0, cz).method_39415(col)
        vc.method_22918(m, cx + hw, y0, cz).method_39415(col)
        vc.method_22918(m, cx + hw, y1, cz).method_39415(col)
        vc.method_22918(m, cx - hw, y1, cz).method_39415(col)
        vc.method_22918(m, cx - hw, y1, cz).method_39415(col)
        vc.method_22918(m, cx + hw, y1, cz).method_39415(col)
        vc.method_22918(m, cx + hw, y0, cz).method_39415(col)
        vc.method_22918(m, cx - hw, y0, cz).method_39415(col)
        vc.method_22918(m, cx, y0, cz - hw).method_39415(col)
        vc.method_22918(m, cx, y0, cz + hw).method_39415(col)
        vc.method_22918(m, cx, y1, cz + hw).method_39415(col)
        vc.method_22918(m, cx, y1, cz - hw).method_39415(col)
        vc.method_22918(m, cx, y1, cz - hw).method_39415(col)
        vc.method_22918(m, cx, y1, cz + hw).method_39415(col)
        vc.method_22918(m, cx, y0, cz + hw).method_39415(col)
        vc.method_22918(m, cx, y0, cz - hw).method_39415(col)
    }

    // Draws the local player as a small box figure at (selfMx, selfY0, selfMz), facing the
    // body yaw, with legs and arms swinging by the current walk animation.
    private fun renderSelfFigure(vc: class_4588, m: Matrix4f, state: MinimapPipState, pxPerBlock: Float) {
        val mc = class_310.method_1551()
        val player: class_746 = mc.field_1724 ?: return
        // Keeps the figure about MARKER_PX on screen. At 4 units per block it is 15 blocks tall;
        // at 100 units the raw 0.6 is raised to 1.2.
        val h = (MARKER_PX / pxPerBlock).coerceIn(1.2f, 44f)
        val pt = mc.method_61966().method_60637(false)
        // Body yaw in degrees, turned into radians after flipping by 180; its cos and sin rotate
        // every figure point.
        val yaw = Math.toRadians(180.0 - player.field_6283)
        val cyw = cos(yaw).toFloat()
        val syw = sin(yaw).toFloat()
        val wa: class_8080 = player.field_42108
        val limbSwing = wa.method_48572(pt)
        val limbAmt = wa.method_48570(pt).coerceIn(0f, 1f)
        // Swing angle in degrees, limited to +-42.
        val swing = (cos(limbSwing * 0.6662).toFloat() * 1.4f * limbAmt * 57.295776f).coerceIn(-42f, 42f)
        val ox = state.selfMx
        val oy = state.selfY0
        val oz = state.selfMz
        // ARGB ints; shade keeps their top byte as alpha.
        val skin = -1590897
        val shirt = -12682136
        val pants = -13881539
        // Figure units: y runs 0 to 1 from feet to top of head, so h is the whole height in
        // blocks. Legs end at 0.375 (hip pivot) and the torso at 0.75 (shoulder pivot).
        val legTop = 0.375f
        val torsoTop = 0.75f
        // legs
        selfBox(cyw, syw, ox, h, oy, oz, vc, m, -0.125f, 0f, -0.0625f, 0f, legTop, 0.0625f, pants, swing, legTop)
        // The legs get opposite swings, and each arm swings against the leg on its side.
        selfBox(cyw, syw, ox, h, oy, oz, vc, m, 0f, 0f, -0.0625f, 0.125f, legTop, 0.0625f, pants, -swing, legTop)
        // torso
        selfBox(cyw, syw, ox, h, oy, oz, vc, m, -0.125f, legTop, -0.0625f, 0.125f, torsoTop, 0.0625f, shirt, 0f, 0f)
        // arms
        selfBox(cyw, syw, ox, h, oy, oz, vc, m, -0.1875f, legTop, -0.0625f, -0.125f, torsoTop, 0.0625f, shirt, -swing, torsoTop)
        selfBox(cyw, syw, ox, h, oy, oz, vc, m, 0.125f, legTop, -0.0625f, 0.1875f, torsoTop, 0.0625f, shirt, swing, torsoTop)
        // head
        selfBox(cyw, syw, ox, h, oy, oz, vc, m, -0.125f, torsoTop, -0.125f, 0.125f, 1f, 0.125f, skin, 0f, 0f)
    }

    // Maps a figure-local point (lx, ly, lz) to world space: pitch by sw degrees about
    // y = pv (skipped when sw is 0), yaw by (cyw, syw), then scale by h around (ox, oy, oz).
    private fun selfPoint(cyw: Float, syw: Float, ox: Float, h: Float, oy: Float,
                          oz: Float, lx: Float, ly: Float, lz: Float,
                          sw: Float, pv: Float): FloatArray {
        // Pitch about the x axis through y=pv, z=0. Example: sw 90 and pv 0.375 move a foot point
        // (y 0, z 0) to y 0.375, z -0.375.
        var yy = ly; var zz = lz
        if (sw != 0f) {
            val r = Math.toRadians(sw.toDouble())
            val c = cos(r).toFloat(); val s = sin(r).toFloat()
            val dy = ly - pv
            yy = pv + dy * c - zz * s
            zz = dy * s + zz * c
        }
        // Yaw about the vertical axis; x and z are both rotated, y is untouched.
        val wx = lx * cyw - zz * syw
        val wz = lx * syw + zz * cyw
        return floatArrayOf(ox + wx * h, oy + yy * h, oz + wz * h)
    }

    private fun selfQuad(vc: class_4588, m: Matrix4f, a: FloatArray, b: FloatArray,
                         c: FloatArray, d: FloatArray, col: Int) {
        vc.method_22918(m, a[0], a[1], a[2]).method_39415(col)
        vc.method_22918(m, b[0], b[1], b[2]).method_39415(col)
        vc.method_22918(m, c[0], c[1], c[2]).method_39415(col)
        vc.method_22918(m, d[0], d[1], d[2]).method_39415(col)
        vc.method_22918(m, d[0], d[1], d[2]).method_39415(col)
        vc.method_22918(m, c[0], c[1], c[2]).method_39415(col)
        vc.method_22918(m, b[0], b[1], b[2]).method_39415(col)
        vc.method_22918(m, a[0], a[1], a[2]).method_39415(col)
    }

    // Draws a shaded box; every corner goes through selfPoint with the same swing and pivot.
    private fun selfBox(cyw: Float, syw: Float, ox: Float, h: Float, oy: Float,
                        oz: Float, vc: class_4588, m: Matrix4f, x0: Float, y0: Float,
                        z0: Float, x1: Float, y1: Float, z1: Float, col: Int,
                        sw: Float, pv: Float) {
        // a–d are the z0 corners and e–hh the z1 corners, listed in the same order so faces can be
        // assembled from them.
        val a = selfPoint(cyw, syw, ox, h, oy, oz, x0, y0, z0, sw, pv)
        val b = selfPoint(cyw, syw, ox, h, oy, oz, x1, y0, z0, sw, pv)
        val c = selfPoint(cyw, syw, ox, h, oy, oz, x1, y1, z0, sw, pv)
        val d = selfPoint(cyw, syw, ox, h, oy, oz, x0, y1, z0, sw, pv)
        val e = selfPoint(cyw, syw, ox, h, oy, oz, x0, y0, z1, sw, pv)
        val f = selfPoint(cyw, syw, ox, h, oy, oz, x1, y0, z1, sw, pv)
        val g = selfPoint(cyw, syw, ox, h, oy, oz, x1, y1, z1, sw, pv)
        val hh = selfPoint(cyw, syw, ox, h, oy, oz, x0, y1, z1, sw, pv)
        // Each face differs only in brightness; the top keeps the full colour and the others are
        // scaled 0.68–0.92.
        selfQuad(vc, m, d, c, g, hh, col)                 // top (bright)
        selfQuad(vc, m, a, e, f, b, shade(col, 0.72f))    // bottom
        selfQuad(vc, m, e, hh, g, f, shade(col, 0.92f))   // front
        selfQuad(vc, m, a, b, c, d, shade(col, 0.68f))    // back
        selfQuad(vc, m, a, d, hh, e, shade(col, 0.80f))   // left
        selfQuad(vc, m, b, f, g, c, shade(col, 0.80f))    // right
    }

    // Multiply RGB by f, keep alpha.
    private fun shade(c: Int, f: Float): Int {
        // Unsigned shifts keep each channel in 0–255 even for negative ints. Example: RGB channels
        // 128, 64, 32 at f 0.5 become 64, 32, 16 with alpha unchanged, and results above 255 are
        // clamped.
        val a = (c ushr 24) and 0xFF
        val r =(((c ushr 16) and 0xFF) * f).toInt().coerceIn(0, 255)
        val g = (((c ushr 8) and 0xFF) * f).toInt().coerceIn(0, 255)
        val b = ((c and 0xFF) * f).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
