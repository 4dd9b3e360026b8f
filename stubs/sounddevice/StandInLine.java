// Stand-in for a sound card's data line: what MicLine and SpeakerLine share. Data passes at the
// format's real-time rate (a read or write blocks until its bytes are due), like a device clock.
// No controls, no listeners, nothing buffered to drain or flush.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class StandInLine implements DataLine {
    private final DataLine.Info info;
    private AudioFormat format;
    private int bufferSize;
    private volatile boolean open;
    private volatile boolean running;
    /** Bytes passed since open, and the time byte 0 was due. */
    private long position;
    private long startNanos;

    StandInLine(DataLine.Info info) { this.info = info; }

    /** Opens the file or source behind the line. */
    abstract void openBacking() throws LineUnavailableException;

    abstract void closeBacking();

    /** Blocks until len more bytes are due, counts them and returns the position they start at. */
    long advance(int len) {
        long due = startNanos + nanosFor(position + len);
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long at = position;
        position += len;
        return at;
    }

    private long nanosFor(long bytes) {
        return (long) (bytes * 1e9 / (format.getFrameRate() * format.getFrameSize()));
    }

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        this.format = format;
        this.bufferSize = bufferSize;
        openBacking();
        position = 0;
        open = true;
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, (int) (format.getFrameRate() * format.getFrameSize() / 5));
    }

    @Override public void open() throws LineUnavailableException { open(info.getFormats()[0]); }

    @Override public void close() {
        if (open) closeBacking();
        open = false;
        running = false;
    }

    @Override public boolean isOpen() { return open; }

    @Override public void start() {
        if (!open || running) return;
        startNanos = System.nanoTime() - nanosFor(position);
        running = true;
    }

    @Override public void stop() { running = false; }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public void drain() {}
    @Override public void flush() {}
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferSize; }
    /**
     * Always 0 here, unlike Java Sound, where it gives the bytes that can pass without blocking.
     */
    @Override public int available() { return 0; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getLongFramePosition() { return position / format.getFrameSize(); }
    @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    /**
     * Listeners are ignored here; Java Sound sends them OPEN, START, STOP and CLOSE events.
     */
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}
}
