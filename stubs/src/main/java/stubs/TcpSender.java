/*
 * STAND-IN for a live sender, not part of MusicScope: another program streams audio to
 * MusicScope's TCP input. This one reads an audio file that Java Sound reads (WAV, AIFF)
 * and sends its samples in real time, in the protocol ConnectionReader reads: a type byte
 * and a little-endian int length, then the payload; 'I' the sample rate as a little-endian
 * double, 'S' interleaved stereo samples as little-endian doubles, 'E' the end.
 *
 * Usage: java -cp stubs/target/classes stubs.TcpSender FILE [HOST [PORT]]   (localhost 4711)
 */
package stubs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class TcpSender {

    private static final int MESSAGE_MILLIS = 10;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: TcpSender FILE [HOST [PORT]]");
            System.exit(2);
        }
        String host = args.length > 1 ? args[1] : "localhost";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 4711;

        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[0]));
             Socket socket = new Socket(host, port)) {
            AudioFormat format = in.getFormat();
            OutputStream out = socket.getOutputStream();
            send(out, 'I', ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(format.getSampleRate()).array());

            int frames = Math.max(1, (int) (format.getSampleRate() * MESSAGE_MILLIS / 1000));
            byte[] buffer = new byte[frames * format.getFrameSize()];
            long next = System.nanoTime();
            int read;
            while ((read = readFully(in, buffer)) > 0) {
                send(out, 'S', toStereoDoubles(buffer, read, format));
                next += MESSAGE_MILLIS * 1_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
            send(out, 'E', new byte[0]);
        }
    }

    private static void send(OutputStream out, char type, byte[] payload) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) type).putInt(payload.length);
        out.write(header.array());
        out.write(payload);
        out.flush();
    }

    private static int readFully(InputStream in, byte[] buffer) throws Exception {
        int total = 0;
        int read;
        while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
            total += read;
        }
        return total;
    }

    private static byte[] toStereoDoubles(byte[] data, int length, AudioFormat format) {
        int channels = format.getChannels();
        int bytes = format.getSampleSizeInBits() / 8;
        int frames = length / format.getFrameSize();
        ByteBuffer out = ByteBuffer.allocate(frames * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int frame = 0; frame < frames; frame++) {
            int start = frame * format.getFrameSize();
            double left = sample(data, start, bytes, format);
            double right = channels > 1 ? sample(data, start + bytes, bytes, format) : left;
            out.putDouble(left).putDouble(right);
        }
        return out.array();
    }

    private static double sample(byte[] data, int start, int bytes, AudioFormat format) {
        ByteBuffer buffer = ByteBuffer.wrap(data, start, bytes)
                .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        if (format.getEncoding().equals(AudioFormat.Encoding.PCM_FLOAT)) {
            return bytes == 8 ? buffer.getDouble() : buffer.getFloat();
        }
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = data[format.isBigEndian() ? start + i : start + bytes - 1 - i] & 0xff;
            value = (value << 8) | b;
        }
        if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            value -= 1L << (8 * bytes - 1);
        } else if ((value & (1L << (8 * bytes - 1))) != 0) {
            value -= 1L << (8 * bytes);
        }
        return value / (double) (1L << (8 * bytes - 1));
    }
}
