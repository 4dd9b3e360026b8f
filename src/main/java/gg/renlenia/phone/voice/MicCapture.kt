package gg.renlenia.phone.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * Microphone side of voice.
 *
 * Reads 48 kHz mono 16-bit frames from a `TargetDataLine` on a daemon thread.
 *
 * Two consumers share the same 48 kHz/20 ms frames:
 *  - the gate/PTT path encodes to Opus and calls [onOpus] when transmitting;
 *  - when [testMode] is on, it feeds the raw PCM to [onTestPcm] instead, independent of gating.
 */
class MicCapture(
    private val deviceName: () -> String,
    private val gain: () -> Double,
    private val threshold: () -> Double,
    private val pushToTalk: () -> Boolean,
    private val pttHeld: () -> Boolean,
    private val funkHeld: () -> Boolean = { false },
    /** Gate the whole encoder loop on whether voice is actually on, so the
     *  reader is closed when voice is off. */
    private val active: () -> Boolean,
    private val onOpus: (ByteArray) -> Unit,
    private val onTalking: (Boolean) -> Unit,
    /** Read live, so the mic test can be toggled without reopening the line. */
    private val testMode: () -> Boolean = { false },
    /** Raw PCM fed while [testMode] is on. */
    private val onTestPcm: (ShortArray) -> Unit = {},
    private val noiseSuppression: () -> Boolean = { VoiceConfig.noiseSuppression },
) {
    private val format: AudioFormat = AudioFormat(48000f, 16, 1, true, false)

    @Volatile private var running = false
    private var thread: Thread? = null

    private val encoder = MrpOpusEncoder()
    private val volumeManager = VolumeManager()
    private val denoiser = NoiseSuppressor()

    @Volatile var lastLevel: Double = 0.0
        private set
    @Volatile var talking: Boolean = false
        private set

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "mrp-voice-mic").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
    }

    /** Open (or re-open for a new device) the capture line, or null if it failed. */
    private fun openLine(): TargetDataLine? = runCatching {
        val want = deviceName()
        val info = DataLine.Info(TargetDataLine::class.java, format)
        val line = if (want.isNotBlank()) {
            AudioSystem.getMixerInfo()
                .firstOrNull { it.name == want }
                ?.let { (AudioSystem.getMixer(it).getLine(info) as? TargetDataLine) ?: AudioSystem.getLine(info) as TargetDataLine }
                ?: AudioSystem.getLine(info) as TargetDataLine
        } else {
            AudioSystem.getLine(info) as TargetDataLine
        }
        // The 15360-byte buffer holds 8 frames of 1920 bytes, which is 160 ms of audio.
        line.open(format, 15360)
        line.start()
        line
    }.getOrNull()

    private fun loop() {
        var line: TargetDataLine? = null
        var openDevice = ""
        // 1920 bytes is 960 samples of 16-bit mono, one 20 ms frame at 48 kHz (48000 × 0.02 =
        // 960).
        val bytes = ByteArray(1920)
        val shorts = ShortArray(960)
        var hangover = 0
        var lastTalking = false
        var reopenAt = 0L

        while (running) {
            try {
                if (!active()) {
                    // Voice off: drop the reader so we don't pin a core on the mic.
                    line?.let { runCatching { it.stop(); it.close() } }; line = null
                    if (lastTalking) { lastTalking = false; talking = false; runCatching { onTalking(false) } }
                    Thread.sleep(60)
                    continue
                }
                // Comparing the device name on every frame lets a device change in the settings
                // reopen the line without restarting the thread.
                if (line == null || openDevice != deviceName()) {
                    // After a failed open, attempts are spaced at least 2 seconds apart so a
                    // missing device isn't polled in a tight loop.
                    if (System.currentTimeMillis() < reopenAt) { Thread.sleep(40); continue }
                    line?.let { runCatching { it.stop(); it.close() } }
                    line = openLine(); openDevice = deviceName()
                    if (line == null) { reopenAt = System.currentTimeMillis() + 2000; Thread.sleep(200); continue }
                }
                val l = line ?: continue
                // Block for exactly one 20 ms frame of PCM.
                var off = 0
                while (off < bytes.size && running) {
                    val n = l.read(bytes, off, bytes.size - off)
                    if (n <= 0) break
                    off += n
                }
                // A short read means the line returned nothing or the loop was stopped; dropping
                // the line forces a reopen on the next pass, and a partial frame is never encoded.
                if (off < bytes.size) { line = null; continue }  // line died; reopen

                // Little-endian 16-bit bytes to samples.
                for (i in 0 until 960) {
                    // The low byte is masked to stop sign extension, and the high byte keeps its
                    // sign, so 0xFF,0x7F gives 32767 and 0x00,0x80 gives -32768.
                    shorts[i] = ((bytes[i * 2].toInt() and 0xFF) or (bytes[i * 2 + 1].toInt() shl 8)).toShort()
                }
                if (noiseSuppression()) denoiser.process(shorts)
                volumeManager.adjustVolume(shorts, gain() * NORMALIZE_TARGET)
                // Gate on the post-normalization level so the displayed meter and the gate threshold
                // are on the same scale.
                var sumSq = 0.0
                // Samples are scaled to the range [-1, 1), so a full-scale square wave gives an
                // RMS near 1.0.
                for (s in shorts) { val n = s / 32768.0; sumSq += n * n }
                val rms = kotlin.math.sqrt(sumSq / 960)
                lastLevel = rms

                // Mic test: feed the (normalized) PCM straight to the test sink and skip gating/encoding.
                if (testMode()) {
                    // A copy is passed because the shared buffer is overwritten by the next read.
                    runCatching { onTestPcm(shorts.copyOf()) }
                    // Entering test mode clears the talking state so listeners don't see a stuck
                    // transmit indicator.
                    if (lastTalking) { lastTalking = false; talking = false; runCatching { onTalking(false) } }
                    continue
                }

                // Funk keys bypass all activation logic entirely; voice activation keeps
                // transmitting for 25 frames after the level drops below the threshold.
                val transmit = if (funkHeld()) {
                    true
                } else if (pushToTalk()) {
                    pttHeld()
                } else if (rms >= threshold()) {
                    // With 20 ms frames, 25 frames of hangover keep transmitting for 500 ms after
                    // the level drops below the threshold.
                    hangover = 25; true
                } else if (hangover > 0) { hangover--; true } else false

                // onTalking fires only on a change, not once per frame.
                if (transmit != lastTalking) {
                    lastTalking = transmit; talking = transmit; runCatching { onTalking(transmit) }
                }
                if (transmit) {
                    encoder.encode(shorts)?.let { if (it.isNotEmpty()) runCatching { onOpus(it) } }
                }
            } catch (e: InterruptedException) {
                break
            } catch (t: Throwable) {
                // audio hiccup (device reopen, etc.): reopen and keep going
                runCatching { line?.close() }; line = null
                runCatching { Thread.sleep(200) }
            }
        }
        // This runs on every exit path, including interrupt, so the line is released and listeners
        // see talking end.
        runCatching { line?.let { it.stop(); it.close() } }
        if (lastTalking) { talking = false; runCatching { onTalking(false) } }
    }

    companion object {
        /** Multiplier applied to the configured gain before volume adjustment. */
        private const val NORMALIZE_TARGET = 6.0

        fun inputDevices(): List<String> = runCatching {
            val fmt = AudioFormat(48000f, 16, 1, true, false)
            val info = DataLine.Info(TargetDataLine::class.java, fmt)
            // Mixers that throw while being probed count as unsupported instead of emptying the
            // whole list.
            AudioSystem.getMixerInfo().filter { runCatching { AudioSystem.getMixer(it).isLineSupported(info) }.getOrDefault(false) }
                .map { it.name }.distinct()
        }.getOrDefault(emptyList())
    }
}
