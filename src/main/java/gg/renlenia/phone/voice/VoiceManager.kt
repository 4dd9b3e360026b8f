package gg.renlenia.phone.voice

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.ui.VideoFrameStore
import gg.renlenia.phone.ui.VoiceHud
import java.util.UUID
import net.minecraft.class_239
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_3959

object VoiceManager {
    private val playback = VoicePlayback()
    private var client: VoiceClient? = null
    private var mic: MicCapture? = null
    @Volatile private var started = false
    @Volatile private var connectedState = false
    @Volatile private var talkingState = false
    @Volatile var pttHeld = false
    /** Funk key held: captures even while self-muted. */
    @Volatile var funkHeld = false
    /** Test mode: mic + self-speaker on, capture regardless of
     *  connected/deafened state. */
    @Volatile private var testMode = false
    @Volatile private var connecting = false
    @Volatile private var lastAttempt = 0L
    @Volatile private var district = "main"
    private var requestSession: () -> Unit = {}

    val connected: Boolean get() = connectedState
    val talking: Boolean get() = talkingState
    private fun selfUuid(): UUID? = try {
        class_310.method_1551().field_1724?.method_5667()
    } catch (_: Throwable) { null }

    /**
     * The callback is replaced on every call, but the client, mic and playback are built only
     * once.
     */
    fun init(requestSession: () -> Unit) {
        this.requestSession = requestSession
        if (started) return
        started = true
        client = VoiceClient(::selfUuid, playback,
            { ok -> onConnected(ok) }, { m -> applyServerMute(m) },
            { uuid, jpeg -> VideoFrameStore.onPeerFrame(uuid, jpeg) })
        mic = MicCapture(
            deviceName = { VoiceConfig.micDevice },
            gain = { VoiceConfig.micVolume },
            threshold = { VoiceConfig.activationThreshold },
            pushToTalk = { VoiceConfig.pushToTalk },
            pttHeld = { pttHeld },
            funkHeld = { funkHeld },
            // Capture only while voice is enabled. Test mode always captures;
            // otherwise it needs a live connection, no deafen, and no self-mute
            // unless the funk key is held.
            active = {
                if (!VoiceConfig.enabled) false
                else if (testMode) true
                else connectedState && !VoiceConfig.deafened && (funkHeld || !VoiceConfig.selfMuted)
            },
            onOpus = { f -> client?.sendMicOpus(f) },
            onTalking = { t ->
                talkingState = t
                if (connectedState) client?.sendMicState(VoiceConfig.selfMuted, t)
            },
            testMode = { testMode },
            onTestPcm = { pcm -> playback.pushSelfPcm(pcm) })
        // Playback starts before the mic, so test-mode PCM has a running sink.
        playback.start()
        mic!!.start()
        VoiceHud.register()
    }

    private fun onConnected(ok: Boolean) {
        connectedState = ok
        // A lost connection clears talking and drops every speaker; connecting stays set until the
        // 6 s timeout in tick().
        if (!ok) { talkingState = false; playback.clearSpeakers() }
        else connecting = false
    }

    /** Applies a new voice session token and connects if voice is enabled. */
    fun onVoiceSession(token: String, wsUrl: String, district: String) {
        // The district and the connecting reset are applied even when the connect below is
        // skipped.
        this.district = district
        connecting = false
        if (!VoiceConfig.enabled || !PhoneData.enabled || token.isBlank() || wsUrl.isBlank()) return
        client?.connect(wsUrl, token)
    }

    /** Called every client tick. */
    fun tick() {
        if (!started) return
        // Deafen zeroes the master output.
        playback.master = if (VoiceConfig.deafened) 0.0 else VoiceConfig.outVolume
        val want = VoiceConfig.enabled && PhoneData.enabled && selfUuid() != null
        // Voice switched off: drop any live session.
        if (!VoiceConfig.enabled && connectedState) {
            // Returns early, so no reconnect attempt is made in the same tick.
            client?.close(); connectedState = false; return
        }
        if (want && !connectedState) {
            val now = System.currentTimeMillis()
            // An attempt with no answer after 6 s is abandoned, so a lost reply cannot block
            // reconnecting forever.
            if (connecting && now - lastAttempt > 6000) connecting = false
            // Requests are at least 4 s apart; a throwing requestSession still counts as an
            // attempt.
            if (!connecting && now - lastAttempt > 4000) { lastAttempt = now; connecting = true; try { requestSession() } catch (_: Throwable) {} }
        }
        // Occlude per-speaker based on whether the player can see that speaker.
        if (connectedState) updateOcclusion()
    }

    /** Cast one ray per proximity speaker from the eye; if a block is in the
     *  way, that speaker is marked occluded. */
    private fun updateOcclusion() {
        // Each vector is the speaker offset from the listener's eye, added to the eye position to
        // get the ray target.
        val vecs = playback.proximitySpeakerVectors()
        if (vecs.isEmpty()) return
        val mc = class_310.method_1551()
        val pl = mc.field_1724 ?: return
        val lvl = mc.field_1687 ?: return
        val eye = pl.method_33571()
        for ((uuid, v) in vecs) {
            val occ = try {
                val target = class_243(eye.field_1352 + v[0], eye.field_1351 + v[1], eye.field_1350 + v[2])
                val res = lvl.method_17742(class_3959(
                    eye, target,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, pl))
                // Any hit other than a miss counts as occluded; a raycast error leaves the speaker
                // unoccluded.
                res.method_17783() != class_239.class_240.field_1333
            } catch (_: Throwable) { false }
            playback.setOccluded(uuid, occ)
        }
    }

    fun toggleSelfMute() {
        val m = !VoiceConfig.selfMuted
        VoiceConfig.selfMuted = m
        if (m) talkingState = false
        // A toggle always reports talking false; the next onTalking callback sends the live value.
        if (connectedState) client?.sendMicState(m, false)
    }

    /** Deafening also reports the mic as muted; undeafening reports the
     *  current self-mute state again. */
    fun toggleDeafen() {
        val d = !VoiceConfig.deafened
        VoiceConfig.deafened = d
        if (d) {
            talkingState = false
            // Deafen reports muted without changing the stored selfMuted, so undeafening can
            // restore it.
            if (connectedState) client?.sendMicState(true, false)
        } else {
            if (connectedState) client?.sendMicState(VoiceConfig.selfMuted, false)
        }
    }
    val isDeafened: Boolean get() = VoiceConfig.deafened

    /** Server pushed a self-mute change: sync the local mute state, and only
     *  clear talking on a mute. */
    private fun applyServerMute(muted: Boolean) {
        // The server value is persisted, so it survives a restart like a local toggle.
        VoiceConfig.selfMuted = muted
        if (muted) talkingState = false
    }
    fun isConnected(): Boolean = connectedState
    /** Send one JPEG video frame while connected. */
    fun sendVideo(jpeg: ByteArray) { if (connectedState) client?.sendVideoFrame(jpeg) }
    /**
     * Unlike talking, this also hides speech while muted or deafened, including funk-key speech
     * captured while muted.
     */
    fun isSpeaking(): Boolean = talkingState && !VoiceConfig.selfMuted && !VoiceConfig.deafened
    /** Speakers currently active in playback. */
    fun audibleSpeakers(): Set<String> = playback.activeSpeakers()

    /** Is a peer's voice being received recently. [tailMs] keeps it "on"
     *  briefly past each packet. */
    fun isReceivingFrom(uuid: String, tailMs: Long): Boolean = playback.isReceivingFrom(uuid, tailMs)

    fun recvAgeMs(uuid: String): Long = playback.recvAgeMs(uuid)

    /** Test session: capture mic into your own speaker so you can hear
     *  yourself without a second player. */
    var isTestMode: Boolean
        get() = testMode
        set(on) {
            testMode = on
            // Drops the self-speaker that test-mode PCM is played through.
            if (!on) playback.removeSpeaker("__self__")
        }
    /** Last measured mic level. */
    fun micLevel(): Double = mic?.lastLevel ?: 0.0

    fun shutdown() {
        // Clearing started lets a later init() pass its guard, but the objects are rebuilt only if
        // client is recreated there.
        client?.close(); mic?.stop(); playback.stop(); started = false; connectedState = false
    }
}
