/*
 * Grabs game frames during a video call, at most one every 125 ms and only one at a time, and
 * turns each into a small JPEG that is sent to the call and also shown locally. tickCapture checks
 * that a call is active and the timing rules, then asks class_318 to read the frame, reduced by
 * the factor from downscaleFor when that factor is above 1. onCaptured gets the image and, on the
 * client executor, crops a centered 3:4 region, copies it into a 144x192 image, encodes it and
 * sends it. It then hands that image to VideoFrameStore as the self frame. The inFlight flag is
 * shared by both paths and is always cleared at the end of onCaptured or when starting a capture
 * fails.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.voice.VoiceConfig
import gg.renlenia.phone.voice.VoiceManager
import net.minecraft.class_1011
import net.minecraft.class_310
import net.minecraft.class_318

object VideoCapture {

    private const val INTERVAL_MS = 125L   // ~8 frames/second

    // Short portrait output frame. Crop screen to 3:4 before scaling so only the
    // upright portion of the scene is encoded.
    private const val OUT_W = 144
    private const val OUT_H = 192
    private const val QUALITY = 0.50f

    @Volatile private var lastMs = 0L
    /**
     * Stays true between starting a capture and its callback finishing; while it is true,
     * tickCapture starts no new capture.
     */
    @Volatile private var inFlight = false

    private fun active(): Boolean =
        VoiceConfig.videoEnabled && PhoneData.callVideo && PhoneData.callState != "none"

    /**
     * Non-blocking, throttled screenshot of the live game frame.
     */
    fun tickCapture() {
        if (!active()) return
        val now = System.currentTimeMillis()
        // A capture still pending after 2000 ms is treated as lost, so capturing can start again
        // even if the callback never came.
        if (inFlight && now - lastMs > 2000) inFlight = false
        if (inFlight || now - lastMs < INTERVAL_MS) return
        val mc = class_310.method_1551()
        if (mc.field_1687 == null || mc.field_1724 == null) return
        // lastMs is set before the attempt, so a failed start still waits a full interval before
        // the next try.
        lastMs = now; inFlight = true
        try {
            val rt = mc.method_1522()
            val ds = downscaleFor(rt.field_1482, rt.field_1481)
            val consumer: java.util.function.Consumer<class_1011> = java.util.function.Consumer { img -> onCaptured(img) }
            if (ds > 1) class_318.method_71641(rt, ds, consumer)
            else class_318.method_1663(rt, consumer)
        } catch (_: Throwable) { inFlight = false }
    }

    private fun onCaptured(img: class_1011) {
        val mc = class_310.method_1551()
        // All the work runs through mc.execute, so the reset of inFlight and the setSelf handoff
        // happen on the client thread, which setSelf requires.
        mc.execute {
            var target: class_1011? = null
            try {
                val (cx, cy, cw, ch) = cropPortrait(img.method_4307(), img.method_4323())
                target = class_1011(OUT_W, OUT_H, false)
                img.method_4300(cx, cy, cw, ch, target)
                val jpg = VideoCodec.encodeJpeg(target, QUALITY)
                // A frame that is empty or larger than 60000 bytes is not sent, but it is still
                // stored as the local preview.
                if (jpg != null && jpg.size in 1..60000) {
                    VoiceManager.sendVideo(jpg)
                }
                VideoFrameStore.setSelf(target)
                // After the handoff the store owns target, so it is set to null to keep the catch
                // block from closing it.
                target = null
            } catch (_: Throwable) {
                try { target?.close() } catch (_: Throwable) {}
            } finally {
                try { img.close() } catch (_: Throwable) {}
                inFlight = false
            }
        }
    }

    private fun downscaleFor(w: Int, h: Int): Int {
        // Largest divisor from 8/6/4/3/2 that splits both sides evenly and keeps
        // at least 200px each; otherwise 2 if both sides are even, else 1 (full res).
        if (w <= 0 || h <= 0) return 1
        // For example, 1920x1080: 8 gives 240x135 and 6 gives 320x180, both under 200, so 4
        // (480x270) is returned.
        for (d in intArrayOf(8, 6, 4, 3, 2)) {
            if (w % d == 0 && h % d == 0 && w / d >= 200 && h / d >= 200) return d
        }
        return if (w % 2 == 0 && h % 2 == 0) 2 else 1
    }

    /** Centered 3:4 portrait crop rect {x, y, cropW, cropH}. */
    private fun cropPortrait(w: Int, h: Int): IntArray {
        val aspect = OUT_W.toDouble() / OUT_H.toDouble() // 0.75
        // For example, 480x270: cw=202, ch=270, cx=139, cy=0. For 200x400, cw=300 is too wide, so
        // cw=200, ch=266, cy=67.
        var cw = (h * aspect).toInt()
        var ch = h
        if (cw > w) { cw = w; ch = (w / aspect).toInt() }
        cw = cw.coerceIn(1, w); ch = ch.coerceIn(1, h)
        val cx = ((w - cw) / 2).coerceIn(0, w - cw)
        val cy = ((h - ch) / 2).coerceIn(0, h - ch)
        return intArrayOf(cx, cy, cw, ch)
    }
}
