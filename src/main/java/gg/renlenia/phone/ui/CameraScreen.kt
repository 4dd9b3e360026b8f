package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet

import java.nio.file.Files

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_10799
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_318
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_5498

import org.lwjgl.glfw.GLFW

/**
 * Phone camera screen: live viewfinder built from throttled framebuffer snapshots, zoom, shutter,
 * gallery shortcut and a front/back flip. In call mode it shows the video-call view instead.
 */
class CameraScreen : class_437(class_2561.method_43470("Kamera")) {

    // ── Viewfinder: throttled down-scaled snapshots ──
    private var viewLoc: class_2960? = null
    private var viewTex: class_1043? = null
    private var snapW = 0; private var snapH = 0
    private var snapRequested = false
    private var frames = 0
    private var renderingPinned = false
    private var lastCapMs = 0L            // last snapshot throttle reset
    private var zoom = 1.0                // optical zoom (applied for the capture too)
    private var flashUntil = 0L           // white viewfinder flash after a shot

    // Front camera toggle (third-person front view).
    var selfie = true
    // Call mode: video-call view (peer feed, own feed, hang-up + flip). Set by forCall().
    var callMode = false
    var callPeerUuid = ""
    var callPeerName = ""
    private var hangX0 = 0; private var hangY0 = 0; private var hangX1 = 0; private var hangY1 = 0
    // Grace period: the call view only closes itself on an idle call state after 2.5 s.
    private val openedAt = System.currentTimeMillis()
    private var glCx = 0; private var glCy = 0; private var glR = 0
    private var flCx = 0; private var flCy = 0; private var flR = 0
    private var clX0 = 0; private var clY0 = 0; private var clX1 = 0; private var clY1 = 0
    private var hmX0 = 0; private var hmY0 = 0; private var hmX1 = 0; private var hmY1 = 0
    // Viewfinder rect in screen coords, set in render.
    private var vfX0 = 0; private var vfY0 = 0; private var vfW = 0; private var vfH = 0
    // Control rects, set in render for click hit-testing.
    private var shX0 = 0; private var shY0 = 0; private var shX1 = 0; private var shY1 = 0

    override fun method_25426() {
        snapRequested = false; frames = 0
        applyCam()
        // Opening in selfie mode tells the server the front camera is on; restoreCam sends the
        // matching off message.
        if (selfie) runCatching { PhoneNet.send("{\"t\":\"camera.selfie\",\"on\":true}") }
    }

    override fun method_25420(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {} // no background

    /** Renders the camera UI while pinned (walk-through mode). */
    fun renderPinned(g: class_332, partialTick: Float) {
        renderingPinned = true
        // Coordinates of -1 fall outside every hit rectangle, so no control is drawn in its hover
        // state.
        runCatching { method_25394(g, -1, -1, partialTick) }   // off-screen coords = nothing highlights
        renderingPinned = false
    }

    /** Scroll hook: the zoom lives here so the pinned camera zooms too. */
    fun zoomBy(dy: Double) {
        if (selfie) return                      // the front cam has no zoom
        // Each scroll step multiplies zoom by 1.15 or 0.87 within 1.0..5.0; e.g. 1.0 goes to 1.15
        // and then 1.32.
        zoom = (zoom * (if (dy > 0) 1.15 else 0.87)).coerceIn(1.0, 5.0)
    }

    /** Release the dynamic viewfinder texture. */
    fun releaseView() {
        viewLoc?.let { runCatching { class_310.method_1551().method_1531().method_4615(it) } }
        viewLoc = null; viewTex = null
    }

    /** Front cam = third-person front view, back cam = first person. */
    private fun applyCam() {
        val mc = class_310.method_1551()
        val want = if (selfie) class_5498.field_26666 else class_5498.field_26664
        // The perspective is written only when it differs, because both render paths call this on
        // every frame.
        if (mc.field_1690.method_31044() != want) mc.field_1690.method_31043(want)
    }

    /** Back to first person without touching walkPinned; ends the selfie state and tells the server. */
    fun restoreCam() {
        val mc = class_310.method_1551()
        if (mc.field_1690.method_31044() != class_5498.field_26664) mc.field_1690.method_31043(class_5498.field_26664)
        if (selfie) { selfie = false; runCatching { PhoneNet.send("{\"t\":\"camera.selfie\",\"on\":false}") } }
    }

    override fun method_25421(): Boolean = false

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        frames++

        // ── Call mode: video-call layout (peer + self + hang-up) ──
        if (callMode) {
            runCatching { VideoCapture.tickCapture() }
            applyCam()
            drawCallView(g, mouseX, mouseY)
            return
        }

        applyCam()

        // ── Throttled viewfinder snapshot (~14 fps) ──
        val nowCap = System.currentTimeMillis()
        // The snapshot flag is cleared at most every 70 ms, so a new framebuffer read starts at
        // most about 14 times a second even if the callback has not yet arrived.
        if (nowCap - lastCapMs > 70) { snapRequested = false; lastCapMs = nowCap }
        // The first two frames are skipped so the initial snapshot reads a frame that has already
        // been drawn with the applied camera perspective.
        if (!snapRequested && frames >= 2) {
            snapRequested = true
            requestSnapshot(safeDownscale())
        }

        // ── Device body ──
        val fh = (field_22790 * 0.80).toInt().coerceIn(260, 480)
        val fw = (fh * 0.475).toInt()
        val fx1 = field_22789 - 14
        val fx0 = fx1 - fw
        val fy1 = field_22790 - 14
        val fy0 = fy1 - fh
        // shadow ring + black body
        roundRect(g, fx0 - 3, fy0 - 3, fx1 + 3, fy1 + 3, 0x66000000, 24)
        roundRect(g, fx0, fy0, fx1, fy1, 0xFF0B0B0F.toInt(), 22)
        roundRect(g, fx0 + 2, fy0 + 2, fx1 - 2, fy1 - 2, 0xFF000000.toInt(), 20)

        // ── Corner close widget ──
        val clS = 16
        val clMgX = 10; val clMgY = 10
        clX1 = fx1 - clMgX; clY0 = fy0 + clMgY; clX0 = clX1 - clS; clY1 = clY0 + clS
        // ── Viewfinder ──
        val pad = 5; val ctrlH = 60
        vfX0 = fx0 + pad; vfW = fw - pad * 2
        vfY0 = fy0 + pad; vfH = (fy1 - ctrlH) - vfY0
        g.method_25294(vfX0, vfY0, vfX0 + vfW, vfY0 + vfH, 0xFF000000.toInt())
        val tex = viewTex; val loc = viewLoc
        if (tex != null && loc != null && snapW > 0 && snapH > 0) {
            // The preview uses the same crop function as capture, so the saved photo matches what
            // the viewfinder shows at the current zoom and aspect.
            val crop = cropRect()                 // zoom + display-aspect crop (preview matches capture)
            g.method_25302(class_10799.field_56883, loc, vfX0, vfY0, crop[0].toFloat(), crop[1].toFloat(),
                vfW, vfH, crop[2], crop[3], snapW, snapH)
            // zoom readout (top-left) + photo counter (top-right)
            val zt = "%.1f×".format(zoom)
            val zw = (field_22793.method_1727(zt) * 0.8f).toInt() + 10
            roundRect(g, vfX0 + 6, vfY0 + 6, vfX0 + 6 + zw, vfY0 + 20, 0x99000000.toInt(), 6)
            text(g, vfX0 + 11, vfY0 + 9, zt, 0xFFFFFFFF.toInt(), 0.8f, 0)
            if (!callMode) {
                val ct = "${PhotoGallery.count()}/30"
                text(g, clX0 - 8, vfY0 + 9, ct, 0xFFDDE3EA.toInt(), 0.75f, 2)
            }
        } else {
            text(g, vfX0 + vfW / 2, vfY0 + vfH / 2 - 4, "Sucher lädt …", 0xFF8A93A0.toInt(), 0.85f, 1)
        }
        // close widget (corner) — always visible
        val clHov = mouseX in clX0..clX1 && mouseY in clY0..clY1
        disc(g, (clX0 + clX1) / 2, (clY0 + clY1) / 2, 9, if (clHov) 0x66FFFFFF else 0x55000000)
        val gcx = (clX0 + clX1) / 2 - 3; val gcy = (clY0 + clY1) / 2 - 3   // 2×2 grid glyph
        for (rr in 0..1) for (cc in 0..1) g.method_25294(gcx + cc * 4, gcy + rr * 4, gcx + cc * 4 + 2, gcy + rr * 4 + 2, 0xFFFFFFFF.toInt())
        // white flash overlay
        val now = System.currentTimeMillis()
        if (now < flashUntil) {
            // Alpha fades linearly from 200 to 0 over the 120 ms set in capture; e.g. 60 ms left
            // gives 100.
            val a = (((flashUntil - now) / 120.0f) * 200).toInt().coerceIn(0, 200)
            g.method_25294(vfX0, vfY0, vfX0 + vfW, vfY0 + vfH, (a shl 24) or 0xFFFFFF)
        }

        // ── Control row ──
        val cxb = (fx0 + fx1) / 2
        val homeH = 12; val shutR = 20
        val rowY = (fy1 - homeH) - 20
        // zoom readout (center, small)
        val zt = "%.1f×".format(zoom)
        val zw = (field_22793.method_1727(zt) * 0.75f).toInt() + 12
        roundRect(g, cxb - zw / 2, rowY - 26, cxb + zw / 2, rowY - 12, 0x77000000, 7)
        text(g, cxb, rowY - 23, zt, 0xFFFFD84D.toInt(), 0.75f, 1)

        // shutter
        shX0 = cxb - shutR; shY0 = rowY - shutR; shX1 = cxb + shutR; shY1 = rowY + shutR
        val shHov = mouseX in shX0..shX1 && mouseY in shY0..shY1
        disc(g, cxb, rowY, shutR, 0xFFFFFFFF.toInt())
        disc(g, cxb, rowY, shutR - 3, 0xFF17171E.toInt())
        disc(g, cxb, rowY, shutR - 5, if (shHov) 0xFFEAEAEA.toInt() else 0xFFFFFFFF.toInt())

        // gallery (left): last photo, or a placeholder glyph when empty
        glR = 14
        glCx = fx0 + pad + glR + 4; glCy = rowY
        drawGalleryPreview(g, glCx, glCy, glR)

        // flip (right): selfie toggle
        flR = 14
        flCx = fx1 - pad - flR - 4; flCy = rowY
        val flHov = mouseX in flCx - flR..flCx + flR && mouseY in flCy - flR..flCy + flR
        disc(g, flCx, flCy, flR, if (selfie) 0xFF2E7DFF.toInt() else if (flHov) 0x55FFFFFF else 0x40000000)
        drawFlipIcon(g, flCx, flCy, 0xFFFFFFFF.toInt())

        // home pill (bottom)
        val hw = (fw * 0.30).toInt(); val hy = fy1 - 8
        hmX0 = cxb - hw / 2 - 10; hmX1 = cxb + hw / 2 + 10; hmY0 = hy - 8; hmY1 = hy + 6
        val hmHov = mouseX in hmX0..hmX1 && mouseY in hmY0..hmY1
        roundRect(g, cxb - hw / 2, hy - 4, cxb + hw / 2, hy + 5, if (hmHov) 0x33FFFFFF else 0x1EFFFFFF, 5)
        roundRect(g, cxb - hw / 2 + 3, hy - 1, cxb + hw / 2 - 3, hy + 2, if (hmHov) 0xEEFFFFFF.toInt() else 0xAAFFFFFF.toInt(), 2)
    }

    /** Gallery button: newest photo as thumbnail, or a placeholder glyph when empty. */
    private fun drawGalleryPreview(g: class_332, cx: Int, cy: Int, r: Int) {
        // The first entry of the gallery list is drawn as the thumbnail; width and height are
        // raised to at least 1 to keep the blit sizes positive.
        val last = PhotoGallery.all().firstOrNull()
        val x0 = cx - r; val y0 = cy - r; val d = r * 2
        roundRect(g, x0 - 1, y0 - 1, cx + r + 1, cy + r + 1, 0xFFFFFFFF.toInt(), 6)
        roundRect(g, x0, y0, cx + r, cy + r, 0xFF15151A.toInt(), 5)
        if (last != null) {
            val tw = last.w.coerceAtLeast(1); val th = last.h.coerceAtLeast(1)
            g.method_25302(class_10799.field_56883, last.texId, x0, y0, 0f, 0f, d, d, tw, th, tw, th)
        } else {
            text(g, cx, cy - 3, "▦", 0xFF6A7180.toInt(), 0.85f, 1)
        }
    }

    private fun drawFlipIcon(g: class_332, cx: Int, cy: Int, c: Int) {
        g.method_25294(cx - 5, cy - 4, cx + 5, cy - 3, c); g.method_25294(cx - 5, cy + 3, cx + 5, cy + 4, c)
        g.method_25294(cx - 5, cy - 4, cx - 4, cy, c); g.method_25294(cx + 4, cy, cx + 5, cy + 4, c)
        triLeftFill(g, cx - 5, cy - 4, 3, c); triRightFill(g, cx + 5, cy + 4, 3, c)
    }

    private fun triLeftFill(g: class_332, x: Int, y: Int, s: Int, c: Int) { for (i in 0..s) g.method_25294(x - i, y - i, x - i + 1, y + i + 1, c) }
    private fun triRightFill(g: class_332, x: Int, y: Int, s: Int, c: Int) { for (i in 0..s) g.method_25294(x + i - 1, y - i, x + i, y + i + 1, c) }

    /** Downscale factor 2 when the framebuffer size is even, else 1. */
    private fun safeDownscale(): Int {
        val rt = class_310.method_1551().method_1522()
        // Downscaling by 2 is only requested when both framebuffer dimensions are positive and
        // even; otherwise the full-resolution read is used.
        return if (rt.field_1482 > 0 && rt.field_1481 > 0 && rt.field_1482 % 2 == 0 && rt.field_1481 % 2 == 0) 2 else 1
    }

    /** Center-crop rect (image px) for the display aspect and zoom: [x, y, w, h]. */
    private fun cropRectFor(w: Int, h: Int, dispAspect: Double, z: Double): IntArray {
        var baseW = (h * dispAspect).toInt(); var baseH = h
        // When the image is narrower than the display aspect, the crop is width-limited instead;
        // e.g. w=400, h=300, aspect 2.0 gives base 400×200 rather than 600×300.
        if (baseW > w) { baseW = w; baseH = (w / dispAspect).toInt() }     // image too narrow for aspect
        // Zoom shrinks the crop around the centre; the 8 px floor keeps the blit source non-empty,
        // and the upper bound keeps it inside the image.
        val cw = (baseW / z).toInt().coerceIn(8, w)
        val ch = (baseH / z).toInt().coerceIn(8, h)
        val cx = ((w - cw) / 2).coerceIn(0, w - cw)
        val cy = ((h - ch) / 2).coerceIn(0, h - ch)
        return intArrayOf(cx, cy, cw, ch)
    }
    private fun cropRect(): IntArray = cropRectFor(snapW, snapH, vfW.toDouble() / vfH.coerceAtLeast(1), zoom)

    private fun requestSnapshot(downscale: Int) {
        val mc = class_310.method_1551()
        val consume: (class_1011) -> Unit = { img ->
            mc.execute {   // client thread: upload the frame as the viewfinder texture
                runCatching {
                    val tex = class_1043({ "mrp_phone_camera_view" }, img)
                    val loc = class_2960.method_60655("mrp_phone", "camera/view")
                    // Each snapshot registers under the same identifier, so the texture manager
                    // replaces the previous viewfinder texture instead of accumulating new ones.
                    mc.method_1531().method_4616(loc, tex)
                    viewTex = tex; viewLoc = loc
                    snapW = img.method_4307(); snapH = img.method_4323()
                }.onFailure { // upload failed → free the image
                    runCatching { img.close() }
                }
            }
        }
        // If the downscaled read throws, the full-resolution read is attempted with the same
        // callback.
        runCatching {   // downscaled first, full-res fallback on failure
            if (downscale > 1) class_318.method_71641(mc.method_1522(), downscale, consume)
            else class_318.method_1663(mc.method_1522(), consume)
        }.onFailure {
            runCatching { class_318.method_1663(mc.method_1522(), consume) }
        }
    }

    /** Capture = snapshot of the composed frame, center-crop to the displayed aspect + zoom,
     *  scale to 540 px wide and save as PNG to the gallery. */
    private fun capture() {
        flashUntil = System.currentTimeMillis() + 120
        val mc = class_310.method_1551()
        // Aspect and zoom are copied before the asynchronous read, so a later zoom or layout
        // change cannot alter this shot; coerceAtLeast(1) avoids a divide by zero before the first
        // layout.
        val dispAspect = vfW.toDouble() / vfH.coerceAtLeast(1)
        val z = zoom
        runCatching {
            class_318.method_1663(mc.method_1522()) { img ->
                mc.execute {   // client thread: crop + scale + PNG encode
                    // Kept outside runCatching so the scaled image can be closed even when
                    // cropping, encoding or the gallery add fails.
                    var target: class_1011? = null
                    runCatching {
                        val crop = cropRectFor(img.method_4307(), img.method_4323(), dispAspect, z)
                        val (cx, cy, cw, ch) = crop
                        val outW = 540                    // output width
                        // Output height follows the crop's aspect at 540 px wide, clamped to
                        // 540..1600, so a landscape crop is stretched to at least square; e.g. a
                        // 400×300 crop gives 405, raised to 540.
                        val outH = ((outW.toDouble() * ch / cw.coerceAtLeast(1)).toInt()).coerceIn(outW, 1600)
                        target = class_1011(outW, outH, false)
                        // Copies the crop rectangle from the source into the target, scaled to the
                        // target's size.
                        img.method_4300(cx, cy, cw, ch, target!!)
                        PhotoGallery.add(encodePng(target!!))
                    }
                    // always free both images
                    runCatching { target?.close() }
                    runCatching { img.close() }
                }
            }
        }
    }

    private fun encodePng(img: class_1011): ByteArray {
        // The PNG is written to a temporary file and read back; the finally block deletes the file
        // on both success and failure.
        val tmp = Files.createTempFile("mrpcam", ".png")
        try {
            img.method_4314(tmp)
            return Files.readAllBytes(tmp)
        } finally {
            runCatching { Files.deleteIfExists(tmp) }
        }
    }

    // ── Call-mode UI: video-call view inside the device frame ──
    private fun drawCallView(g: class_332, mouseX: Int, mouseY: Int) {
        // Call finished or never started → close, but only after the grace period.
        if (PhoneData.callState == "none" && System.currentTimeMillis() - openedAt > 2500) {
            method_25419(); return
        }
        val w = field_22789; val h = field_22790
        // The full-screen dim is skipped while pinned so the world stays visible behind the
        // walk-through call view.
        if (!renderingPinned) g.method_25294(0, 0, w, h, 0xCC05070C.toInt())           // no dim when pinned
        val geo = PhoneFrame.geometry(w, h)
        val fx0 = geo[0]; val fy0 = geo[1]; val fw = geo[2]; val fh = geo[3]
        PhoneFrame.draw(g, fx0, fy0, fw, fh)
        // screen area (inside frame)
        val sx0 = fx0 + 2; val sy0 = fy0 + PhoneFrame.statusH(fh); val sx1 = fx0 + fw - 2
        val ctrlH = ((fh * 0.13f).toInt()).coerceIn(40, 72)
        val sy1 = fy0 + fh - ctrlH
        // The peer feed is clipped to the screen area so a cover-scaled frame cannot spill over
        // the frame or the controls.
        g.method_44379(sx0, sy0, sx1, sy1)
        // peer feed (cover)
        val pf = VideoFrameStore.peer(callPeerUuid)
        if (pf != null) blitFrameCover(g, sx0, sy0, sx1, sy1, pf)
        else { g.method_25294(sx0, sy0, sx1, sy1, 0xFF0A1020.toInt()); if (!VideoCallPeer.render(g, sx0, sy0, sx1, sy1, callPeerUuid)) text(g, (sx0 + sx1) / 2, (sy0 + sy1) / 2 - 4, "verbindet…", 0xFF8A93A0.toInt(), 0.85f, 1) }
        g.method_44380()
        // label + status (top, inside screen)
        g.method_25294(sx0, sy0, sx1, sy0 + 18, 0x66000000)
        val st = PhoneData.callState
        // Elapsed call time is shown as mm:ss and clamped to zero; e.g. 125 s shows 02:05.
        val status = when (st) { "active" -> { val d = ((System.currentTimeMillis() - PhoneData.callSince) / 1000).coerceAtLeast(0); "%02d:%02d".format(d / 60, d % 60)
            }; "dial" -> "Wird angerufen…"; "ring" -> "Videoanruf…"; else -> "Verbinde…" }
        val label = if (callPeerName.isBlank()) "Anruf" else callPeerName
        text(g, (sx0 + sx1) / 2, sy0 + 5, "● $label · $status", 0xFFFFFFFF.toInt(), 0.72f, 1)
        // own feed preview (top-right)
        val iw = (fw * 0.30f).toInt().coerceAtLeast(20); val ih = (iw * 1.3f).toInt()
        val ixe = sx1 - 6; val ixs = ixe - iw; val iys = sy0 + 6; val iye = iys + ih
        g.method_25294(ixs - 1, iys - 1, ixe + 1, iye + 1, 0xFF000000.toInt())
        val sf = VideoFrameStore.self()
        if (sf != null) blitFrameCover(g, ixs, iys, ixe, iye, sf) else g.method_25294(ixs, iys, ixe, iye, 0xFF16233F.toInt())
        // controls strip: hang-up button in the bottom control area + flip widget on the right
        val cy = (sy1 + (fy0 + fh)) / 2
        val hbw = (fw * 0.50f).toInt(); val hbx = fx0 + (fw - hbw) / 2 - 14
        hangX0 = hbx; hangY0 = cy - 11; hangX1 = hbx + hbw; hangY1 = cy + 11
        val hov = mouseX in hangX0..hangX1 && mouseY in hangY0..hangY1
        PhoneFrame.roundRect(g, hangX0, hangY0, hangX1, hangY1, if (hov) 0xFFFF5B65.toInt() else 0xFFE0353F.toInt(), 10)
        text(g, (hangX0 + hangX1) / 2, cy - 4, "Auflegen", 0xFFFFFFFF.toInt(), 0.85f, 1)
        // flip widget (small circle right of the button)
        flR = 11; flCx = hangX1 + 8 + flR; flCy = cy
        val flHov = mouseX in flCx - flR..flCx + flR && mouseY in flCy - flR..flCy + flR
        disc(g, flCx, flCy, flR, if (selfie) 0xFF2E7DFF.toInt() else if (flHov) 0x55FFFFFF else 0x40000000)
        drawFlipIcon(g, flCx, flCy, 0xFFFFFFFF.toInt())
    }

    /** Camera toggle during a call: selfie ↔ back. Switching to the front cam resets the zoom. */
    private fun toggleCallCamera() {
        selfie = !selfie; if (selfie) zoom = 1.0
        applyCam(); snapRequested = false; frames = 0
        runCatching { PhoneNet.send("{\"t\":\"camera.selfie\",\"on\":$selfie}") }
    }

    /** Cover blit: scale to fill the box, center-crop, scissored to the box (no distortion). */
    private fun blitFrameCover(g: class_332, ax0: Int, ay0: Int, ax1: Int, ay1: Int, f: VideoFrameStore.Frame) {
        if (f.w <= 0 || f.h <= 0) return
        val dw = ax1 - ax0; val dh = ay1 - ay0
        // Takes the larger scale factor so the frame fills the box in both directions; the
        // overflow is centred and clipped by the scissor.
        val s = maxOf(dw.toFloat() / f.w, dh.toFloat() / f.h)
        val rw = (f.w * s).toInt().coerceAtLeast(1); val rh = (f.h * s).toInt().coerceAtLeast(1)
        val rx = ax0 + (dw - rw) / 2; val ry = ay0 + (dh - rh) / 2
        g.method_44379(ax0, ay0, ax1, ay1)
        runCatching {
            g.method_25302(class_10799.field_56883, f.loc, rx, ry, 0f, 0f, rw, rh, f.w, f.h, f.w, f.h)
        }
        g.method_44380()
    }

    private fun hangUp() { method_25419() }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt()
        if (callMode) {
            // only the two call controls are clickable; everything else is a no-op
            if (mx in hangX0..hangX1 && my in hangY0..hangY1) { hangUp(); return true }
            if (mx in flCx - flR..flCx + flR && my in flCy - flR..flCy + flR) { toggleCallCamera(); return true }
            return true
        }
        // Right-click closes before any hit-testing, so it works anywhere on screen.
        if (event.method_74245() == 1) { method_25419(); return true }              // right-click = close
        if (mx in clX0..clX1 && my in clY0..clY1) { method_25419(); return true }           // corner = close
        if (mx in flCx - flR..flCx + flR && my in flCy - flR..flCy + flR) {           // flip = selfie toggle
            // Switching to the front camera resets zoom, because zoomBy ignores input while the
            // front camera is active.
            selfie = !selfie; if (selfie) zoom = 1.0; applyCam()
            // Resetting the flag and the frame count forces a fresh snapshot two frames later,
            // once the new perspective has been drawn.
            snapRequested = false; frames = 0
            runCatching { PhoneNet.send("{\"t\":\"camera.selfie\",\"on\":$selfie}") }
            return true
        }
        if (mx in glCx - glR..glCx + glR && my in glCy - glR..glCy + glR) {           // gallery
            // The camera is restored before the screen is switched, so the gallery opens in first
            // person with the selfie state cleared on the server.
            restoreCam(); PhoneScreen.suspendedRoute = arrayListOf("home", "app:gallery")
            class_310.method_1551().method_1507(PhoneScreen()); return true
        }
        if (mx in hmX0..hmX1 && my in hmY0..hmY1) {                                   // home pill
            restoreCam(); class_310.method_1551().method_1507(PhoneScreen()); return true
        }
        // left click anywhere else takes a photo
        if (event.method_74245() == 0) { capture(); return true }
        return super.method_25402(event, doubleClick)
    }

    override fun method_25401(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        zoomBy(scrollY)
        return true
    }

    override fun method_25404(event: class_11908): Boolean {
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {            // Escape closes
            method_25419(); return true
        }
        return super.method_25404(event)
    }

    override fun method_25419() {
        if (callMode) {
            // Call end is sent only while a call state other than "none" remains, so closing after
            // the peer hung up sends nothing.
            if (PhoneData.callState != "none") { runCatching { PhoneNet.send("{\"t\":\"call.end\"}") }; PhoneData.callState = "none" }
            VideoFrameStore.clear(); walkPinned = false
            // The pinned reference is cleared only when it points to this instance, so another
            // pinned camera is not dropped.
            if (pinnedInstance === this) pinnedInstance = null   // no dangling pinned call cam
        }
        super.method_25419()
    }

    /** Keeps the camera state while pinned; otherwise restores the camera and frees the view texture. */
    override fun method_25432() {
        // While this instance is pinned, removal keeps the selfie perspective and the viewfinder
        // texture alive for rendering outside the screen.
        if (walkPinned && pinnedInstance === this) { super.method_25432(); return }   // pinned to the world
        restoreCam()
        viewLoc?.let { runCatching { class_310.method_1551().method_1531().method_4615(it) } }   // free the GPU view
        viewLoc = null; viewTex = null
        super.method_25432()
    }

    // ── helpers ──
    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        for (dy in -r..r) {
            // Half-width of the disc row at vertical offset dy follows the circle equation; e.g.
            // r=20, dy=12 gives 16.
            val dx = Math.sqrt((r * r - dy * dy).toDouble()).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c)
        }
    }
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
        // The corner radius is clamped to half the smaller side so the inner strips never invert.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        // The rectangle is drawn as three overlapping fills: a full-height centre and two side
        // strips inset by r, which leave the corners cut square.
        g.method_25294(x0 + r, y0, x1 - r, y1, color)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, color)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, color)
    }
    private fun text(g: class_332, x: Int, y: Int, t: String, color: Int, s: Float, align: Int) {
        val m = g.method_51448()
        m.pushMatrix(); m.scale(s, s)
        val w = field_22793.method_1727(t)
        // Alignment 1 centres and 2 right-aligns; the anchor is divided by the scale because the
        // text is drawn inside the scaled matrix.
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), color, false)
        m.popMatrix()
    }

    companion object {
        /** Walk-through mode: the camera stays pinned instead of closing. */
        @Volatile var walkPinned = false
        /** The pinned camera instance. */
        @Volatile var pinnedInstance: CameraScreen? = null

        @JvmStatic fun isPinned(): Boolean = walkPinned && pinnedInstance != null

        /** Takes a photo with the pinned camera (not in call mode). */
        @JvmStatic fun pinnedSnap() { pinnedInstance?.let { if (!it.callMode) it.capture() } }

        /** Zooms the pinned camera. */
        @JvmStatic fun pinnedZoom(dy: Double) { pinnedInstance?.zoomBy(dy) }

        /** Unpins and tears down the pinned camera; a pinned call camera is left alone. */
        @JvmStatic fun pinnedClose() {
            val inst = pinnedInstance
            // A pinned call camera is left alone, so walk-through teardown cannot end the call
            // view.
            if (inst != null && inst.callMode) return
            walkPinned = false; pinnedInstance = null
            // The texture is released before the camera is restored; restoreCam also sends selfie
            // off when the selfie state was active.
            inst?.releaseView()
            inst?.restoreCam()
        }

        /** Video-call camera screen factory. */
        @JvmStatic fun forCall(uuid: String, name: String): CameraScreen {
            val s = CameraScreen()
            s.callMode = true; s.callPeerUuid = uuid; s.callPeerName = name
            return s
        }

        /** True while a call camera is open or pinned. */
        @JvmStatic fun callSelfieActive(): Boolean =
            class_310.method_1551().field_1755.let { it is CameraScreen && it.callMode } ||
            pinnedInstance.let { walkPinned && it != null && it.callMode }
    }
}
