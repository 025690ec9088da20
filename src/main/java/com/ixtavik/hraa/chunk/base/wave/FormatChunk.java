/*
 * Parses the WAVE format chunk body into six little-endian fields, read in file order right after
 * the header. The @ChunkType annotation binds this class to the "fmt " id.
 */
package com.ixtavik.hraa.chunk.base.wave;

import com.ixtavik.hraa.chunk.annotation.ChunkType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class representation for the 'fmt ' wave chunk.
 */
@ChunkType(id = "fmt ")
public class FormatChunk extends WaveChunk {

    private short audioFormat;
    private short numChannels;
    private int sampleRate;
    private int byteRate;
    private short blockAlign;
    private short bitsPerSample;

    public short getAudioFormat() {
        return audioFormat;
    }

    public short getNumChannels() {
        return numChannels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getByteRate() {
        return byteRate;
    }

    public short getBitsPerSample() {
        return bitsPerSample;
    }

    @Override
    public void readAttributes(ByteBuffer buffer) {
        // The six reads consume 2+2+4+4+2+2 = 16 bytes from the current position. Each order()
        // call sets the shared buffer to little-endian in place, so any later reader sees that
        // order unless it resets it.
        audioFormat = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
        numChannels = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
        sampleRate = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
        byteRate = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
        blockAlign = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
        bitsPerSample = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }
}
