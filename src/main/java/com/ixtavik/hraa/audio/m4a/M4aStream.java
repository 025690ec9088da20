/*
 * Decodes the first AAC audio track of an MP4 file into PCM bytes and serves them through read.
 * The constructor parses the container, builds the decoder and starts a background thread. That
 * thread decodes frame by frame and puts each frame's samples into a bounded queue. read drains
 * the queue and splits chunks across calls when they do not fit the caller's buffer. It stops at
 * the expected track size, or when the thread has ended and the queue is empty. stop interrupts
 * the thread and closes the file.
 */
package com.ixtavik.hraa.audio.m4a;

import com.ixtavik.hraa.audio.AudioInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;
import net.sourceforge.jaad.mp4.MP4Container;
import net.sourceforge.jaad.mp4.api.AudioTrack;
import net.sourceforge.jaad.mp4.api.Frame;
import net.sourceforge.jaad.mp4.api.Movie;

/**
 * Decodes the AAC track of an MP4 container on a background thread
 * and hands out the decoded PCM data.
 */
public class M4aStream {

    /**
     * Holds at most ten decoded frames; when it is full the decoder thread blocks in put until
     * read takes a chunk, which bounds memory use.
     */
    private final BlockingQueue<PcmChunk> chunkQueue = new ArrayBlockingQueue<>(10);
    private final RandomAccessFile file;
    private final Decoder decoder;
    private final MP4Container container;
    private final Movie movie;
    private AudioInfo info;
    private final AudioTrack track;
    /**
     * Leftover bytes of a chunk that did not fit the last buffer; the next read serves them first.
     */
    private byte[] pending = null;
    private long decodedBytes; // Needed to know, if the decoder is done decoding
    private long position;
    /**
     * Expected PCM size in bytes taken from the info; once decodedBytes reaches it, reads stop
     * without waiting for the thread.
     */
    private final long totalSize;
    private final DecodeTask decodeTask = new DecodeTask();
    private Thread decodeThread = null;

    public M4aStream(String filePath) throws FileNotFoundException, IOException {
        file = new RandomAccessFile(filePath, "r");
        try {
            container = new MP4Container(file);
            movie = container.getMovie();
            // Only the first AAC track is used. If there is none, get(0) throws, the catch below
            // closes the file, and the exception reaches the caller.
            track = (AudioTrack) movie.getTracks(AudioTrack.AudioCodec.AAC).get(0);
            decoder = new Decoder(track.getDecoderSpecificInfo());
            info = new DurationAudioInfo(track.getSampleSize(),
                    track.getChannelCount(),
                    track.getSampleRate(),
                    movie.getDuration());
            totalSize = info.getTrackSize();
        } catch (IOException | RuntimeException ex) {
            file.close();
            throw ex;
        }
        // Decoding starts only after every final field is set, since the thread uses track,
        // decoder and chunkQueue right away.
        startThread();
    }

    public AudioInfo getInfo() {
        return info;
    }

    private void startThread() {
        // A new thread is created only when none exists or the previous one has ended, so two
        // decoders never run on the same track at once.
        if (decodeThread == null || !decodeThread.isAlive()) {
            decodeThread = new Thread(decodeTask);
            decodeThread.setName("AAC Decoder");

            decodeThread.setPriority(Thread.MAX_PRIORITY);

            decodeThread.start();
        }
    }

    public int read(byte[] data, int offset, int length) {
        int readBytes = 0;
        // Data is collected in a temporary array of the requested length and then copied whole.
        // The caller's array must therefore have room for length bytes from offset, and when fewer
        // bytes are decoded the rest of that range is written as zeros.
        byte[] range = new byte[length];
        try {
            readBytes = fillBuffer(range);
            System.arraycopy(range, 0, data, offset, length);
        } catch (InterruptedException ex) {
            // An interrupted wait is reported as -1, the same as the end of the stream.
            readBytes = -1;
        }
        position += readBytes;
        return readBytes;
    }

    private int fillBuffer(byte[] data) throws InterruptedException {
        int readByte = 0;
        while (readByte < data.length) {
            if (pending == null) {
                // Decoding counts as done when the bytes taken from the queue reach the expected
                // size, or when the thread has ended and nothing is queued; either way the loop
                // stops with what it has.
                if (totalSize <= decodedBytes) {
                    break;
                } else if(!decodeThread.isAlive() && chunkQueue.isEmpty()) {
                    break;
                } else {
                    // the decoder may end without a further chunk: look at it again while waiting
                    PcmChunk chunk = chunkQueue.poll(10, TimeUnit.MILLISECONDS);
                    // On timeout the loop goes back and checks again whether the thread is still
                    // alive.
                    if (chunk == null) {
                        continue;
                    }
                    pending = new byte[chunk.getLength()];
                    // Bytes are counted when they leave the queue, not when they are decoded, so
                    // the comparison with totalSize reflects what this side has taken.
                    decodedBytes += chunk.getLength();
                    System.arraycopy(chunk.getData(), 0, pending, 0, chunk.getLength());
                }
            }

            if (pending.length <= data.length - readByte) {
                System.arraycopy(pending, 0, data, readByte, pending.length);
                readByte += pending.length;
                pending = null;
            } else {
                // Keep the part of the chunk that does not fit for the next call
                int size = data.length - readByte;
                // For example, with a 4096-byte buffer holding 3000 bytes and a 2048-byte chunk,
                // 1096 bytes are copied and the remaining 952 stay pending.
                byte[] store = new byte[pending.length - size];
                System.arraycopy(pending, 0, data, readByte, size);
                System.arraycopy(pending, size, store, 0, store.length);
                pending = store;
                readByte += data.length - readByte;
            }
        }
        // nothing left once decoding has finished: the end of the stream
        return readByte == 0 && data.length > 0 ? -1 : readByte;
    }

    /**
     * Interrupting makes the decoder leave its loop or its blocking put; the file is closed
     * whether or not a thread was running.
     */
    void stop() {
        if (decodeThread != null && decodeThread.isAlive())
            decodeThread.interrupt();
        decodeThread = null;
        try {
            file.close();
        } catch (IOException ex) {}
    }

    /**
     * Wraps one frame's PCM bytes; the array is kept as given, without copying.
     */
    private class PcmChunk {

        private final byte[] pcm;

        public PcmChunk(byte[] pcmBytes) {
            pcm = pcmBytes;
        }

        public byte[] getData() {
            return pcm;
        }

        public int getLength() {
            return pcm.length;
        }

    }

    /**
     * Runs on the decoder thread. It ends when the track has no more frames, when the thread is
     * interrupted, or on an IOException or InterruptedException, which are logged.
     */
    private class DecodeTask implements Runnable {

        private Frame frame;

        @Override
        public void run() {
            try {
                while (track.hasMoreFrames() && !Thread.currentThread().isInterrupted()) {
                    SampleBuffer sampleBuffer = new SampleBuffer();
                    // Samples are requested in little-endian byte order.
                    sampleBuffer.setBigEndian(false);
                    frame = track.readNextFrame();
                    decoder.decodeFrame(frame.getData(), sampleBuffer);
                    // put blocks while the queue is full, so decoding runs at most ten frames
                    // ahead of the reader.
                    chunkQueue.put(new PcmChunk(sampleBuffer.getData()));
                }
            } catch (IOException | InterruptedException ex) {
                Logger.getLogger(M4aStream.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
}
