// Stand-in for a microphone: a TargetDataLine delivering 48 kHz 16-bit mono little-endian samples in
// real time from the system property sounddevice.mic: "tone:<Hz>" gives a sine of that pitch at
// amplitude 4000, any other value is the path of a raw sample file played in a loop; unset, silence.
package sounddevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class MicLine extends StandInLine implements TargetDataLine {
    private static final double TONE_AMPLITUDE = 4000;
    /** The raw file's samples, or null for a tone or silence. */
    private byte[] file;
    /** The tone's pitch in Hz, 0 for silence. */
    private double hz;

    MicLine(DataLine.Info info) { super(info); }

    @Override void openBacking() throws LineUnavailableException {
        String src = System.getProperty("sounddevice.mic", "");
        file = null;
        hz = 0;
        if (src.startsWith("tone:")) {
            hz = Double.parseDouble(src.substring(5));
        } else if (!src.isEmpty()) {
            try {
                byte[] all = Files.readAllBytes(Path.of(src));
                file = Arrays.copyOf(all, all.length & ~1);
            } catch (IOException e) {
                throw new LineUnavailableException("sounddevice.mic: " + e);
            }
        }
    }

    @Override void closeBacking() {}

    @Override public int read(byte[] b, int off, int len) {
        if (!isRunning()) return 0;
        // An odd len is rounded down to whole frames here; a Java Sound TargetDataLine throws
        // IllegalArgumentException instead.
        len &= ~1;
        long at = advance(len);
        for (int i = 0; i < len; i += 2) {
            if (file != null) {
                int p = (int) ((at + i) % file.length);
                b[off + i] = file[p];
                b[off + i + 1] = file[p + 1];
            } else {
                long k = (at + i) / 2;
                short s = (short) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * hz * k / 48000.0));
                b[off + i] = (byte) s;
                b[off + i + 1] = (byte) (s >> 8);
            }
        }
        return len;
    }
}
