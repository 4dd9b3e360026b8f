package gg.renlenia.phone.ui

import gg.renlenia.phone.PhoneSounds

import net.minecraft.class_1109
import net.minecraft.class_310
import net.minecraft.class_3414
import net.minecraft.class_3417
import net.minecraft.class_3419

/** Dezente UI-Klänge (Vanilla, leise) und die eigenen Telefon-Töne. */
object Sfx {
    // Zeigt auf den laufenden Klingelton, damit stopRinging ihn gezielt beenden kann.
    @Volatile private var ringInstance: class_1109? = null
    private fun play(event: class_3414, vol: Float, pitch: Float) {
        // Every UI click sound is muted by the UI sound switch.
        if (!Prefs.uiSound) return
        runCatching {
            // method_4757 takes pitch before volume; the arguments are swapped on purpose.
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, pitch, vol))
        }
    }

    /**
     * Volume 0.35 is quiet, and pitch 1.5 gives a short high click.
     */
    fun tap() = play(class_3417.field_15015.comp_349(), 0.35f, 1.5f)
    fun confirm() = play(class_3417.field_14622.comp_349(), 0.5f, 1.6f)
    fun deny() = play(class_3417.field_15008, 0.4f, 1.1f)
    fun reelTick() = play(class_3417.field_15204.comp_349(), 0.25f, 1.4f)
    fun reveal() = play(class_3417.field_14709, 0.5f, 1.5f)

    // Funk an/aus: hoher bzw. tiefer Ton.
    fun radio(on: Boolean) = play(class_3417.field_15204.comp_349(), 0.5f,
        if (on) 1.9f else 0.7f)

    // Gang-Krieg: tiefer, lauterer Ton.
    fun gangWarAlert() = play(class_3417.field_14622.comp_349(), 0.7f, 0.7f)

    // === Anruf/Mitteilung: die eigenen Töne (PhoneSounds), unabhängig vom
    // UI-Ton-Schalter. ===
    private fun playRaw(event: class_3414, vol: Float, pitch: Float) = runCatching {
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, pitch, vol))
    }

    private fun playRing(event: class_3414, vol: Float, pitch: Float) {
        // Only one ring at a time; the incoming ringtone replaces the outgoing ringback.
        stopRinging() // nur EIN Ton zugleich (Ringtone übernimmt vom Ringback)
        val s = class_1109.method_4757(event, pitch, vol)
        // Stored before playing, so stopRinging can reach it even if play throws.
        ringInstance = s
        runCatching { class_310.method_1551().method_1483().method_4873(s) }
    }

    /** Stoppt die Klingel-/Ruftöne sofort. */
    fun stopRinging() {
        val sm = class_310.method_1551().method_1483()
        // Each call is wrapped on its own so that one failure does not skip the stops after it.
        ringInstance?.let { runCatching { sm.method_4870(it) } }
        ringInstance = null
        // Sicherheitsnetz: alle Instanzen von Klingel- und Freiton stoppen
        runCatching { sm.method_4875(PhoneSounds.RINGTONE.comp_3319(), class_3419.field_15250) }
        runCatching { sm.method_4875(PhoneSounds.RINGBACK.comp_3319(), class_3419.field_15250) }
    }

    /** Ausgehender Anruf: Freiton. */
    fun ringback() = playRing(PhoneSounds.RINGBACK, 0.9f, 1.0f)
    /** Eingehender Anruf: Klingelton. */
    fun ringtone() = playRing(PhoneSounds.RINGTONE, 1.0f, 1.0f)
    /**
     * Goes through play, so it follows the UI sound switch rather than the notifications switch.
     */
    fun msgSent() = play(PhoneSounds.MSG_SEND, 0.7f, 1.0f)
    /** Eingehend — respektiert den Ton-Schalter (Toggle „Mitteilungen“). */
    fun msgReceived() {
        // Ignores the UI sound switch; only the notifications switch mutes it.
        if (Prefs.notifications) playRaw(PhoneSounds.MSG_RECEIVE, 0.85f, 1.0f)
    }
    /** Mitteilungs-Ton, ebenfalls hinter dem Ton-Schalter. */
    fun notifyChime() {
        if (Prefs.notifications) playRaw(PhoneSounds.NOTIFY, 0.7f, 1.0f)
    }
}
