// Stand-in for a sound card: one Java Sound mixer with a microphone (MicLine, 48 kHz 16-bit mono) and
// a speaker (SpeakerLine, 48 kHz 16-bit stereo), the formats MicCapture and VoicePlayback ask for.
// Each getLine gives a new line; there are no controls and no synchronisation.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

final class SoundDeviceMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stubs",
            "microphone from -Dsounddevice.mic, speaker to -Dsounddevice.speaker", "1") {};
    static final SoundDeviceMixer INSTANCE = new SoundDeviceMixer();
    private static final DataLine.Info MIC =
            new DataLine.Info(TargetDataLine.class, new AudioFormat(48000f, 16, 1, true, false));
    private static final DataLine.Info SPEAKER =
            new DataLine.Info(SourceDataLine.class, new AudioFormat(48000f, 16, 2, true, false));

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SPEAKER}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] {MIC}; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(MIC) ? getTargetLineInfo() : new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return info.matches(MIC) || info.matches(SPEAKER); }

    @Override public Line getLine(Line.Info info) {
        if (info.matches(MIC)) return new MicLine(MIC);
        if (info.matches(SPEAKER)) return new SpeakerLine(SPEAKER);
        throw new IllegalArgumentException("no such line: " + info);
    }

    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    /**
     * Lines handed out by getLine are not tracked, so both lists stay empty even while those lines
     * are open; a Java Sound mixer lists the lines currently open on it.
     */
    @Override public Line[] getSourceLines() { return new Line[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronisation"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronisation"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // The mixer itself as a line: always open, no controls.
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() {}
    @Override public void close() {}
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}
}
