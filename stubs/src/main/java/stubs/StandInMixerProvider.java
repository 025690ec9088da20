/*
 * STAND-IN for a sound card, not part of MusicScope. Machines without one get this
 * javax.sound.sampled MixerProvider (registered in META-INF/services): its one mixer
 * hands out SourceDataLines that take PCM and consume it at the format's byte rate,
 * blocking like a card with a half-second buffer. It makes no sound.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "MusicScope stubs",
            "Consumes PCM at its byte rate, silently", "1.0") { };

    private final StandInMixer mixer = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || INFO.equals(info)) {
            return mixer;
        }
        throw new IllegalArgumentException("Not this provider's mixer: " + info);
    }

    static boolean isPcm(AudioFormat format) {
        AudioFormat.Encoding encoding = format.getEncoding();
        return encoding.equals(AudioFormat.Encoding.PCM_SIGNED) || encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)
                || encoding.equals(AudioFormat.Encoding.PCM_FLOAT);
    }

    static final class StandInMixer implements Mixer {

        private static final Line.Info SOURCE_INFO = new Line.Info(SourceDataLine.class);

        @Override
        public boolean isLineSupported(Line.Info info) {
            if (!SourceDataLine.class.isAssignableFrom(info.getLineClass())) {
                return false;
            }
            if (info instanceof DataLine.Info) {
                for (AudioFormat format : ((DataLine.Info) info).getFormats()) {
                    if (!isPcm(format)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Only PCM source lines: " + info);
            }
            return new StandInLine();
        }

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE_INFO}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Always empty, even with lines open, while a Java Sound mixer lists the source lines
         * currently open on it.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronisation"); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        /**
         * Reports open even after close(), unlike a Java Sound mixer, which reports false once
         * closed.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /**
     * The bytes written count as played at the format's byte rate from start(); a write
     * blocks while the half-second buffer is full. An empty buffer holds the clock.
     */
    static final class StandInLine implements SourceDataLine {

        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long written;
        private long playedBefore;
        private long startNanos;

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            written = 0;
            playedBefore = 0;
            open = true;
        }

        @Override
        public void open(AudioFormat format) {
            open(format, (int) (format.getFrameRate() / 2) * format.getFrameSize());
        }

        @Override
        public void open() {
            open(new AudioFormat(44100, 16, 2, true, false));
        }

        private double byteRate() {
            return format.getFrameRate() * format.getFrameSize();
        }

        private synchronized long played() {
            if (!running) {
                return playedBefore;
            }
            long bytes = playedBefore + (long) ((System.nanoTime() - startNanos) * byteRate() / 1e9);
            if (bytes >= written) {
                // the buffer ran empty: the clock waits for new bytes
                playedBefore = written;
                startNanos = System.nanoTime();
                return written;
            }
            return bytes;
        }

        @Override
        public int write(byte[] data, int offset, int length) {
            int frameSize = format.getFrameSize();
            // A length that is not a whole number of frames is cut down silently here, where Java
            // Sound's write throws IllegalArgumentException.
            int total = length - length % frameSize;
            int done = 0;
            while (done < total && open) {
                int space = (int) (bufferSize - (written - played()));
                space -= space % frameSize;
                if (space <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }
                int chunk = Math.min(space, total - done);
                synchronized (this) {
                    written += chunk;
                }
                done += chunk;
            }
            return done;
        }

        @Override
        public synchronized void start() {
            if (!running) {
                startNanos = System.nanoTime();
                running = true;
            }
        }

        @Override
        public synchronized void stop() {
            playedBefore = played();
            running = false;
        }

        @Override
        public void drain() {
            // On a stopped line this returns at once, whereas Java Sound's drain blocks until the
            // line runs again and its queue empties.
            while (running && played() < written) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override public synchronized void flush() { written = played(); }
        @Override public synchronized void close() { open = false; running = false; }
        @Override public boolean isOpen() { return open; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public int available() { return (int) (bufferSize - (written - played())); }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { return played() / format.getFrameSize(); }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are discarded, so no open, close, start or stop LineEvents are ever sent,
         * unlike Java Sound lines, which notify them.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
