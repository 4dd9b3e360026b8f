// Stand-in for a speaker: a SourceDataLine that takes what it is given in real time and appends it
// to the file named by the system property sounddevice.speaker, as raw bytes in the line's format
// (VoicePlayback: 48 kHz 16-bit stereo little-endian); unset, the sound is dropped. Silent buffers are
// left out, so that lines playing nothing (every playback keeps its line open) do not cut into the sound.
package sounddevice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class SpeakerLine extends StandInLine implements SourceDataLine {
    private OutputStream out;

    SpeakerLine(DataLine.Info info) { super(info); }

    @Override void openBacking() throws LineUnavailableException {
        String path = System.getProperty("sounddevice.speaker", "");
        if (path.isEmpty()) return;
        try {
            // Appended, because VoicePlayback closes and reopens the line whenever speakers come and go.
            out = new FileOutputStream(path, true);
        } catch (IOException e) {
            throw new LineUnavailableException("sounddevice.speaker: " + e);
        }
    }

    @Override void closeBacking() {
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
            // Nothing more to write.
        }
        out = null;
    }

    private static boolean silent(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) if (b[i] != 0) return false;
        return true;
    }

    @Override public int write(byte[] b, int off, int len) {
        if (!isRunning()) return 0;
        // Any len is taken here; a Java Sound SourceDataLine throws IllegalArgumentException
        // unless len is whole frames.
        advance(len);
        try {
            if (out != null && !silent(b, off, len)) out.write(b, off, len);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return len;
    }
}
