package gg.renlenia.phone.voice

import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.SourceDataLine
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Mixes the decoded voice of all speakers into one stereo output line, with
 * spatial panning for proximity speakers and radio/phone comms effects.
 */
class VoicePlayback {

    private val format = AudioFormat(48_000f, 16, 2, true, false) // stereo

    @Volatile private var running = false
    private var thread: Thread? = null
    private var line: SourceDataLine? = null
    /** Master playback volume. */
    @Volatile var master: Double = 1.0

    private class Speaker {
        val decoder = MrpOpusDecoder()
        /** PCM frames queued by [pushOpus] and drained by the mixer. */
        val queue = ArrayDeque<ShortArray>()
        @Volatile var gain: Double = 1.0
        @Volatile var pan: Double = 0.0
        @Volatile var dx = 0.0; @Volatile var dy = 0.0; @Volatile var dz = 0.0   // ear-space offset
        @Volatile var muffle = false
        @Volatile var occluded = false
        /** Comms effect selector (FX_*); radio adds squelch bursts at start and stop. */
        @Volatile var fx = 0
        /** Per-player mixer trim + local mute, applied on top of the distance gain. */
        @Volatile var volume = 1.0
        @Volatile var muted = false
        // Per-speaker effect-chain state (mixer thread only).
        var lpL = 0.0; var lpR = 0.0   // muffle lowpass / comms lowpass
        var ocL = 0.0; var ocR = 0.0   // occlusion lowpass cascade
        var hpL = 0.0; var hpR = 0.0   // comms highpass
        var bpL = 0.0; var bpR = 0.0   // back-cue lowpass, sources behind only
        var squelchIn = 0              // samples left of the squelch burst (first arrival)
        var squelchOut = 0             // samples left of the closing squelch burst
        var closing = false            // stopped sending: render the tail burst, then drop
        var radioWasActive = false     // radio ever received → a stop earns a closing burst
        var sqHp = 0.0                 // squelch noise highpass state
        val tail = ShortArray(ITD_MAX)  // end of the previous frame, for the ITD delay
        var curLd = 0; var curRd = 0   // smoothed delays (slew ≤2 smp/frame)
        var started = false            // pre-buffer filled, playback may begin
        var lastPcm: ShortArray? = null  // last decoded frame, repeated for loss concealment
        var plcCount = 0               // consecutive concealment frames
        /** Time of the last decoded packet in [pushOpus], 0 until the first one. */
        @Volatile var lastFrameMs = 0L
    }
    private val speakers = ConcurrentHashMap<String, Speaker>()
    private val rnd = Random()
    /** Mixer-side limiter gain; only touched from loop() → plain var. */
    private var limGain = 1.0

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "mrp-voice-out").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.interrupt(); thread = null
        speakers.clear()
    }

    /** Feeds one Opus packet from a speaker. */
    fun pushOpus(uuid: String, opus: ByteArray) {
        val sp = speakers.getOrPut(uuid) { Speaker() }
        // A packet the decoder rejects leaves lastFrameMs untouched, so it does not count as
        // receiving.
        val pcm = sp.decoder.decode(opus) ?: return
        sp.lastFrameMs = System.currentTimeMillis()
        synchronized(sp.queue) {
            sp.queue.addLast(pcm)
            // Cap the queue depth, dropping the oldest frames.
            while (sp.queue.size > JITTER_MAX) sp.queue.removeFirst()
            // JITTER_START = 3 frames of 20 ms gives the 60 ms pre-buffer; started is never reset,
            // so later gaps play through concealment instead of re-buffering.
            if (!sp.started && sp.queue.size >= JITTER_START) sp.started = true  // ≥60 ms pre-buffer at start
        }
    }

    /**
     * The local mic, mixed as just another speaker: center pan, no effects.
     */
    fun pushSelfPcm(pcm: ShortArray) {
        val sp = speakers.getOrPut(SELF) { Speaker().apply { gain = 1.0 } }
        synchronized(sp.queue) {
            sp.queue.addLast(pcm)
            while (sp.queue.size > JITTER_MAX) sp.queue.removeFirst()
            if (!sp.started && sp.queue.size >= 2) sp.started = true  // shorter pre-buffer for the local mic
        }
    }

    /**
     * Updates a speaker's placement and effect; creates it even before the
     * first frame. fx: "" proximity / "radio" / "phone".
     */
    fun updateSpeaker(
        uuid: String,
        gain: Double,
        dx: Double,
        dy: Double,
        dz: Double,
        muffle: Boolean,
        fx: String = "",
    ) {
        val sp = speakers.getOrPut(uuid) { Speaker() }
        // A fresh update cancels any pending closing burst.
        if (sp.closing) {
            sp.closing = false
            sp.squelchOut = 0
        }
        // Gain is clamped to 0..1 so the 1.4 power in the mixer stays in range.
        sp.gain = gain.coerceIn(0.0, 1.0)
        sp.dx = dx; sp.dy = dy; sp.dz = dz
        sp.muffle = muffle
        sp.fx = when (fx) {
            "radio" -> FX_RADIO
            "phone" -> FX_PHONE
            else -> FX_NONE
        }
    }

    /**
     * Last ear-space vectors of the proximity (fx-less) speakers, without
     * the local mic.
     */
    fun proximitySpeakerVectors(): Map<String, DoubleArray> {
        val out = HashMap<String, DoubleArray>()
        for ((uuid, sp) in speakers) {
            if (uuid != SELF && sp.fx == FX_NONE) out[uuid] = doubleArrayOf(sp.dx, sp.dy, sp.dz)
        }
        return out
    }

    /** Occlusion adds a second lowpass stage on top of the muffle. */
    fun setOccluded(uuid: String, occluded: Boolean) {
        speakers[uuid]?.occluded = occluded
    }

    /** Camera yaw in degrees, or [serverYaw] when the client camera isn't available. */
    private fun currentYaw(): Double = (try {
        // Any failure reading the client camera yields null and falls back to serverYaw.
        val cam = net.minecraft.class_310.method_1551().field_1773.method_19418()
        cam.method_19330().toDouble()
    } catch (e: Throwable) { null }) ?: serverYaw

    @Volatile var serverYaw: Double = 0.0   // fallback when the camera yaw isn't available

    /** Receiver-side volume trim + local mute for one known sender. */
    fun setPlayerMix(uuid: String, volume: Double, muted: Boolean) {
        speakers[uuid]?.let {
            it.volume = volume
            it.muted = muted
        }
    }

    /**
     * Removes a speaker. A radio speaker that was heard closes with a
     * squelch burst first; everything else is dropped at once.
     */
    fun removeSpeaker(uuid: String) {
        val sp = speakers[uuid]
        // Only a heard radio speaker gets a closing burst; a second call while closing removes it
        // at once.
        if (sp != null && sp.fx == FX_RADIO && sp.radioWasActive && !sp.closing) {
            sp.closing = true
            sp.squelchOut = SQUELCH_OUT
        } else {
            speakers.remove(uuid)
        }
    }

    fun clearSpeakers() { speakers.clear() }

    /** All speaker keys still known, receiving or closing. */
    fun activeSpeakers(): Set<String> = speakers.keys.toSet()

    /** Age of the last received frame in ms, or -1 if none / unknown. */
    fun recvAgeMs(uuidString: String): Long {
        if (uuidString == SELF) return -1
        val speaker = speakers[uuidString] ?: return -1
        val last = speaker.lastFrameMs
        if (last == 0L) return -1
        return System.currentTimeMillis() - last
    }

    /** Was any audio of [uuidString] received within the last [tailMs]? */
    fun isReceivingFrom(uuidString: String, tailMs: Long): Boolean {
        if (uuidString == SELF) return false
        val speaker = speakers[uuidString] ?: return false
        val last = speaker.lastFrameMs
        if (last == 0L) return false
        return System.currentTimeMillis() - last <= tailMs
    }

    /** The device `line` was actually opened with. */
    private var openOutputDevice = ""

    private fun ensureLine(): Boolean {
        if (line != null) {
            // Reopen only when the configured device changed.
            if (VoiceConfig.outputDevice == openOutputDevice) return true
            runCatching { line?.stop(); line?.close() }
            line = null
        }
        return runCatching {
            val name = VoiceConfig.outputDevice
            val info = javax.sound.sampled.DataLine.Info(SourceDataLine::class.java, format)
            // Use the named device if it exists, otherwise the default line.
            val sdl = if (name.isNotBlank()) {
                javax.sound.sampled.AudioSystem.getMixerInfo()
                    .firstOrNull { it.name == name }
                    ?.let { javax.sound.sampled.AudioSystem.getMixer(it).getLine(info) as? SourceDataLine }
                    ?: javax.sound.sampled.AudioSystem.getLine(info) as SourceDataLine
            } else javax.sound.sampled.AudioSystem.getLine(info) as SourceDataLine
            // 30720 bytes = 8 × 3840-byte mixer frames (960 samples × 2 channels × 2 bytes), about
            // 160 ms of buffering.
            sdl.open(format, 30720)          // 8 mixer frames
            sdl.start()
            line = sdl
            // Recorded only after a successful open, so a failed attempt is retried next
            // iteration.
            openOutputDevice = name
            true
        }.getOrElse { false }
    }

    private fun loop() {
        // 960 samples per channel = 20 ms stereo frame
        val stereoFrame = ShortArray(1920)
        val outBytes = ByteArray(stereoFrame.size * 2)
        val mix = DoubleArray(1920)
        while (running) {
            try {
                // The line is only kept open while there are speakers.
                if (speakers.isEmpty()) {
                    // Closing the line while nobody speaks releases the device; ensureLine reopens
                    // it on the next speaker.
                    if (line != null) runCatching { line?.stop(); line?.close() }
                    line = null
                    Thread.sleep(50); continue
                }
                // ensureLine also reopens when the configured output device changed.
                if (!ensureLine()) { Thread.sleep(200); continue }

                mix.fill(0.0)
                val m = master
                val yaw = Math.toRadians(currentYaw())
                // With yaw in radians, right and forward are unit vectors in the horizontal plane
                // used for pan and the back test.
                val rx = -cos(yaw); val rz = -sin(yaw)      // listener right
                val fx = -sin(yaw); val fz = cos(yaw)       // listener forward

                val toRemove = ArrayList<String>(0)
                for ((uuid, sp) in speakers) {
                    var plcGain = 1.0
                    var frame = synchronized(sp.queue) {
                        // A speaker yields nothing until its pre-buffer filled; after that, an
                        // empty queue falls through to concealment.
                        if (!sp.started) null else sp.queue.removeFirstOrNull()
                    }
                    if (frame != null) {
                        sp.lastPcm = frame
                        // Any real frame resets the concealment fade.
                        sp.plcCount = 0
                    } else if (!sp.closing) {
                        // Missing frame: repeat the last one at a fading gain.
                        val last = sp.lastPcm
                        // With two fade steps, a gap repeats the last frame at 0.6 then 0.3 and is
                        // silent from the third missing frame on.
                        if (last != null && sp.plcCount < PLC_FADE.size) {
                            frame = last
                            plcGain = PLC_FADE[sp.plcCount]
                            sp.plcCount++
                        }
                    }
                    // First radio audio starts with a squelch burst.
                    if (sp.fx == FX_RADIO && frame != null && !sp.radioWasActive) {
                        sp.radioWasActive = true
                        sp.squelchIn = SQUELCH_IN
                    }
                    // Frames that were never started or ran out of concealment produce nothing,
                    // but a closing speaker still renders its burst.
                    if (frame == null) {
                        // Stopped sending: render the closing burst, then forget.
                        if (sp.closing && renderSquelchClose(sp, mix, m)) toRemove.add(uuid)
                        continue
                    }
                    if (sp.muted) continue
                    // The 1.4 exponent steepens the falloff: a gain of 0.5 plays at about 0.38.
                    val distGain = Math.pow(sp.gain, 1.4)
                    val eff = distGain * sp.volume * m * VOICE_BOOST * plcGain
                    // Skipping near-silent speakers also skips their filter and tail updates for
                    // this frame.
                    if (eff <= 0.0001) continue

                    val dist = hypot(sp.dx, sp.dz)
                    // pan2 is the cosine between the source direction and listener right; below
                    // 0.05 blocks the direction is treated as centered to avoid noisy angles.
                    val pan2 = if (dist > 0.05) ((sp.dx * rx + sp.dz * rz) / dist).coerceIn(-1.0, 1.0) else 0.0
                    // Sources behind the listener get a slight lowpass.
                    val back = dist > 0.05 && (sp.dx * fx + sp.dz * fz) / dist < -0.15
                    // Equal-power sin/cos shares with a small floor.
                    val angle = (pan2 + 1.0) * (Math.PI / 4.0)
                    // At center, angle = π/4, so each side gets (0.707 · 0.94 + 0.06) ≈ 0.72 of
                    // eff; fully panned, the far ear still keeps 0.06.
                    val lGain = (cos(angle) * 0.94 + 0.06) * eff
                    val rGain = (sin(angle) * 0.94 + 0.06) * eff

                    // Whole-sample interaural delay, each step clamped ±2.
                    val wantL = if (pan2 >= 0.0) (pan2 * ITD_MAX).toInt() else 0
                    val wantR = if (pan2 < 0.0) (-pan2 * ITD_MAX).toInt() else 0
                    // Delays move by at most 2 samples per 20 ms frame, so a full swing from 0 to
                    // 32 takes 16 frames (320 ms) instead of a jump that would click.
                    sp.curLd += (wantL - sp.curLd).coerceIn(-2, 2)
                    sp.curRd += (wantR - sp.curRd).coerceIn(-2, 2)
                    // Clamped again so the tail index ITD_MAX - mLd + i stays inside 0 until
                    // ITD_MAX.
                    val mLd = sp.curLd.coerceIn(0, ITD_MAX)
                    val mRd = sp.curRd.coerceIn(0, ITD_MAX)

                    val muf = sp.muffle || sp.occluded
                    val ocl = sp.occluded
                    val fx1 = sp.fx

                    for (i in 0 until 960) {
                        // When the delay reaches back before this frame, samples come from the
                        // previous frame's last ITD_MAX samples in tail; at mLd = 32 and i = 0
                        // that is tail[0], the sample 32 before frame[0].
                        var lv = (if (i >= mLd) frame[i - mLd] else sp.tail[ITD_MAX - mLd + i]) * lGain
                        var rv = (if (i >= mRd) frame[i - mRd] else sp.tail[ITD_MAX - mRd + i]) * rGain
                        when (fx1) {
                            FX_RADIO -> {
                                // Highpass by subtracting a one-pole lowpass, then a lowpass,
                                // gives a narrow band before the tanh shaper; hp and lp state
                                // persist across frames per speaker.
                                sp.hpL += AHP * (lv - sp.hpL); val xl = lv - sp.hpL
                                sp.hpR += AHP * (rv - sp.hpR); val xr = rv - sp.hpR
                                sp.lpL += ALP_RADIO * (xl - sp.lpL)
                                sp.lpR += ALP_RADIO * (xr - sp.lpR)
                                lv = radioShape(sp.lpL)
                                rv = radioShape(sp.lpR)
                            }
                            FX_PHONE -> {
                                sp.hpL += AHP_PHONE * (lv - sp.hpL); val xl = lv - sp.hpL
                                sp.hpR += AHP_PHONE * (rv - sp.hpR); val xr = rv - sp.hpR
                                sp.lpL += ALP_PHONE * (xl - sp.lpL)
                                sp.lpR += ALP_PHONE * (xr - sp.lpR)
                                lv = phoneShape(sp.lpL)
                                rv = phoneShape(sp.lpR)
                            }
                            else -> {
                                // Back source: lowpass blended 70% in.
                                if (back) {
                                    sp.bpL += 0.28 * (lv - sp.bpL); lv = sp.bpL * 0.7 + lv * 0.3
                                    sp.bpR += 0.28 * (rv - sp.bpR); rv = sp.bpR * 0.7 + rv * 0.3
                                }
                                if (muf) {
                                    // lpL is shared with the comms filters, so switching fx
                                    // carries filter state over for a few samples.
                                    sp.lpL += 0.16 * (lv - sp.lpL); lv = sp.lpL
                                    sp.lpR += 0.16 * (rv - sp.lpR); rv = sp.lpR
                                    // occlusion adds a second lowpass stage
                                    if (ocl) {
                                        sp.ocL += 0.16 * (lv - sp.ocL); lv = sp.ocL
                                        sp.ocR += 0.16 * (rv - sp.ocR); rv = sp.ocR
                                    }
                                }
                            }
                        }
                        // Squelch burst: highpassed white noise, fading out.
                        if (sp.squelchIn > 0) {
                            var nz = rnd.nextDouble() * 2 - 1
                            // A one-pole lowpass subtracted from the noise leaves only its high
                            // part; sqHp is shared with the closing burst.
                            sp.sqHp += 0.5 * (nz - sp.sqHp); nz -= sp.sqHp
                            // The burst fades linearly: 2200 samples at 48 kHz is about 46 ms.
                            val sq = nz * SQUELCH_AMP * m * (sp.squelchIn.toDouble() / SQUELCH_IN)
                            lv += sq
                            rv += sq
                            sp.squelchIn--
                        }
                        mix[i * 2] += lv
                        mix[i * 2 + 1] += rv
                    }
                    // end of this frame for the next delayed read
                    System.arraycopy(frame, 960 - ITD_MAX, sp.tail, 0, ITD_MAX)
                }
                toRemove.forEach { speakers.remove(it) }

                // Soft limiter: one gain for the whole mix, fast attack, slow
                // release; hard clip at the ceiling as a safety.
                var peak = 0.0
                for (v in mix) { val a = abs(v); if (a > peak) peak = a }
                val want = if (peak > CEIL) CEIL / peak else 1.0
                // Attack moves 40% of the way per frame toward a lower target, release only 3%, so
                // a single peak pulls the gain down fast and it recovers over many frames.
                limGain += if (want < limGain) (want - limGain) * 0.4 else (want - limGain) * 0.03
                // limGain may settle at exactly 1.0 but is capped here as a guard.
                val g = if (limGain > 1.0) 1.0 else limGain  // only attenuate, never boost
                for (si in mix.indices) {
                    var v = mix[si] * g
                    // Clipping after the limiter covers the frame whose peak arrived before the
                    // gain caught up.
                    if (v > CEIL) v = CEIL else if (v < -CEIL) v = -CEIL
                    stereoFrame[si] = v.toInt().toShort()
                    // Little-endian, matching the signed 16-bit false-big-endian format.
                    outBytes[si * 2] = (stereoFrame[si].toInt() and 0xFF).toByte()
                    outBytes[si * 2 + 1] = ((stereoFrame[si].toInt() shr 8) and 0xFF).toByte()
                }
                // write blocks until the line accepts the frame, which paces the loop at one 20 ms
                // frame per iteration.
                line!!.write(outBytes, 0, outBytes.size)
            } catch (e: InterruptedException) {
                // Interrupt from stop() ends the loop, and the line is drained and closed below.
                break   // stop() interrupted → leave the loop, do NOT restart
            } catch (e: Throwable) {
                // Drop the line and retry after a pause.
                runCatching { line?.close() }
                line = null; runCatching { Thread.sleep(200) }
            }
        }
        runCatching { line?.drain(); line?.stop(); line?.close() }
        line = null
    }

    /** tanh shaper, normalized so full scale maps to 0.85 of full scale. */
    private fun radioShape(x: Double): Double {
        val n = x / 32768.0
        // Dividing by tanh(RADIO_DRIVE) maps full scale to exactly 0.85 · 32768.
        return kotlin.math.tanh(n * RADIO_DRIVE) / kotlin.math.tanh(RADIO_DRIVE) * 32768.0 * 0.85
    }

    private fun phoneShape(x: Double): Double {
        val n = x / 32768.0
        // Phone output at full scale reaches 1.15 · 32768, beyond 16 bits; the limiter and clip
        // bring it back.
        return kotlin.math.tanh(n * PHONE_DRIVE) / kotlin.math.tanh(PHONE_DRIVE) * 32768.0 * 1.15
    }

    /**
     * Renders one mixer frame of a closing speaker's squelch burst; true
     * once the burst is finished.
     */
    private fun renderSquelchClose(sp: Speaker, mix: DoubleArray, m: Double): Boolean {
        val amp = SQUELCH_AMP * m * 0.9
        var i = 0
        while (i < 960 && sp.squelchOut > 0) {
            var nz = rnd.nextDouble() * 2 - 1
            sp.sqHp += 0.5 * (nz - sp.sqHp)
            nz -= sp.sqHp
            val sq = nz * amp * (sp.squelchOut.toDouble() / SQUELCH_OUT)
            mix[i * 2] += sq
            mix[i * 2 + 1] += sq
            sp.squelchOut--
            i++
        }
        // Returns true also when squelchOut was already 0, so a closing speaker without burst is
        // removed.
        return sp.squelchOut <= 0
    }

    companion object {
        /** Key of the local-mic pseudo-speaker; not a UUID string, so it
         *  can never collide with a real player. */
        const val SELF = "__self__"
        /** Frames queued before a remote speaker starts playing. */
        private const val JITTER_START = 3
        /** Queue cap; older frames are dropped beyond it. */
        private const val JITTER_MAX = 25
        private const val VOICE_BOOST = 1.2
        /** Maximum interaural delay in samples. */
        private const val ITD_MAX = 32
        /** Limiter ceiling in sample units. */
        private const val CEIL = 20676.0
        /** Gain per consecutive concealment frame. */
        private val PLC_FADE = doubleArrayOf(0.6, 0.3)
        const val FX_NONE = 0
        const val FX_RADIO = 1
        const val FX_PHONE = 2
        private const val AHP = 0.045
        private const val AHP_PHONE = 0.115
        private const val ALP_RADIO = 0.26
        private const val ALP_PHONE = 0.205
        private const val RADIO_DRIVE = 2.6
        private const val PHONE_DRIVE = 2.7
        /**
         * 2200 / 48000 ≈ 46 ms; SQUELCH_OUT 4200 / 48000 ≈ 88 ms.
         */
        private const val SQUELCH_IN = 2200    // samples, ~46 ms
        private const val SQUELCH_OUT = 4200   // samples, ~88 ms
        private const val SQUELCH_AMP = 8200.0

        /** Names of the output devices that can play our format. */
        fun outputDevices(): List<String> = runCatching {
            val info = javax.sound.sampled.DataLine.Info(
                SourceDataLine::class.java, AudioFormat(48_000f, 16, 2, true, false),
            )
            val mixers = javax.sound.sampled.AudioSystem.getMixerInfo().filter {
                runCatching { javax.sound.sampled.AudioSystem.getMixer(it).isLineSupported(info) }.getOrDefault(false)
            }
            mixers.map { it.name }.distinct()
        }.getOrDefault(emptyList())
    }
}
