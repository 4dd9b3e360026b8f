/*
 * Exposes voice settings as properties and functions that read from and write to Prefs on every
 * access, and the object holds no fields of its own. Numeric settings are clamped on both read and
 * write, so an out-of-range value already stored is corrected when read. Keybinds are kept as
 * doubles and truncated to Int on read. Per-player volume and mute use keys built from the UUID
 * string.
 */
package gg.renlenia.phone.voice

import gg.renlenia.phone.ui.Prefs

/**
 * Voice preferences, persisted through Prefs.
 */
object VoiceConfig {
    var enabled: Boolean
        get() = Prefs.getBool("voice.enabled", true)
        set(v) = Prefs.setBoolKey("voice.enabled", v)
    var pushToTalk: Boolean
        get() = Prefs.getBool("voice.ptt", true)
        set(v) = Prefs.setBoolKey("voice.ptt", v)
    /**
     * Clamped to 0..1 both ways; a stored 1.4 reads as 1.0, and setting -0.2 stores 0.0.
     */
    var activationThreshold: Double
        get() = Prefs.getDouble("voice.vad", 0.06).coerceIn(0.0, 1.0)
        set(v) = Prefs.setDouble("voice.vad", v.coerceIn(0.0, 1.0))
    /**
     * Gain range is 0..3, so the mic can be boosted up to three times; setting 5.0 stores 3.0.
     */
    var micVolume: Double
        get() = Prefs.getDouble("voice.micVol", 1.0).coerceIn(0.0, 3.0)
        set(v) = Prefs.setDouble("voice.micVol", v.coerceIn(0.0, 3.0))
    /**
     * Range is 0..2, the same cap used for per-player volume.
     */
    var outVolume: Double
        get() = Prefs.getDouble("voice.outVol", 1.0).coerceIn(0.0, 2.0)
        set(v) = Prefs.setDouble("voice.outVol", v.coerceIn(0.0, 2.0))
    var noiseSuppression: Boolean
        get() = Prefs.getBool("voice.denoise", true)
        set(v) = Prefs.setBoolKey("voice.denoise", v)
    var micDevice: String
        get() = Prefs.getStr("voice.micDev", "")
        set(v) = Prefs.setStr("voice.micDev", v)
    var outputDevice: String
        get() = Prefs.getStr("voice.outDev", "")
        set(v) = Prefs.setStr("voice.outDev", v)

    // Runtime states, persisted so they survive a restart.
    var selfMuted: Boolean
        get() = Prefs.getBool("voice.muted", false)
        set(v) = Prefs.setBoolKey("voice.muted", v)
    var deafened: Boolean
        get() = Prefs.getBool("voice.deafened", false)
        set(v) = Prefs.setBoolKey("voice.deafened", v)

    // Per-intent keybinds (GLFW codes). PTT defaults to key "V";
    // deafen is unbound by default (-1 = unbound).
    var pttKey: Int
        get() = Prefs.getDouble("voice.pttKey", 86.0).toInt()   // GLFW 86 = V
        set(v) = Prefs.setDouble("voice.pttKey", v.toDouble())
    /** When true, [pttKey] is a mouse button, not a keyboard key. */
    var pttMouse: Boolean
        get() = Prefs.getBool("voice.pttMouse", false)
        set(v) = Prefs.setBoolKey("voice.pttMouse", v)
    /**
     * Stored as a Double and truncated by toInt, so a stored 78.0 reads back as 78.
     */
    var muteKey: Int
        get() = Prefs.getDouble("voice.muteKey", 78.0).toInt()  // GLFW 78 = N
        set(v) = Prefs.setDouble("voice.muteKey", v.toDouble())
    var muteMouse: Boolean
        get() = Prefs.getBool("voice.muteMouse", false)
        set(v) = Prefs.setBoolKey("voice.muteMouse", v)
    var deafenKey: Int
        get() = Prefs.getDouble("voice.deafenKey", -1.0).toInt()
        set(v) = Prefs.setDouble("voice.deafenKey", v.toDouble())
    var deafenMouse: Boolean
        get() = Prefs.getBool("voice.deafenMouse", false)
        set(v) = Prefs.setBoolKey("voice.deafenMouse", v)

    /** Whether to send video. */
    var videoEnabled: Boolean
        get() = Prefs.getBool("voice.video", true)
        set(v) = Prefs.setBoolKey("voice.video", v)

    // Per-player volume / mute, keyed by UUID (default 1.0 / unmuted).
    fun playerVolume(uuid: String): Double =
        Prefs.getDouble("voice.pv.$uuid", 1.0).coerceIn(0.0, 2.0)
    /**
     * The key embeds the raw uuid string, so two different spellings of the same UUID get separate
     * entries; a value of 2.5 is stored as 2.0.
     */
    fun setPlayerVolume(uuid: String, v: Double) =
        Prefs.setDouble("voice.pv.$uuid", v.coerceIn(0.0, 2.0))
    /**
     * Players with no stored entry read as not muted.
     */
    fun playerMuted(uuid: String): Boolean = Prefs.getBool("voice.pm.$uuid", false)
    fun setPlayerMuted(uuid: String, v: Boolean) = Prefs.setBoolKey("voice.pm.$uuid", v)
}
