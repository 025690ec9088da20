package com.ixtavik.hraa.chunk.base.aiff;

import com.ixtavik.hraa.chunk.annotation.ChunkType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class representation for the 'COMM' AIFF chunk.
 */
@ChunkType(id = "COMM")
public class CommChunk extends IdentifiedChunk {

    private short numChannels;
    private int numSampleFrames;
    private short sampleSize;
    private double sampleRate;

    public short getNumChannels() {
        return numChannels;
    }

    public int getNumSampleFrames() {
        return numSampleFrames;
    }

    public short getSampleSize() {
        return sampleSize;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    @Override
    public void readAttributes(ByteBuffer buffer) {
        numChannels = buffer.order(ByteOrder.BIG_ENDIAN).getShort();
        numSampleFrames = buffer.order(ByteOrder.BIG_ENDIAN).getInt();
        sampleSize = buffer.order(ByteOrder.BIG_ENDIAN).getShort();
        byte[] bytes = new byte[10];
        for(int i = 0; i < 10; i++) {
            bytes[i] = buffer.get();
        }
        sampleRate = parseExtendedDouble(bytes);
    }

    private double parseExtendedDouble(byte[] bytes) {
        // 80-bit ("extended") floating point value.
        long expon = 0;
        long hiMant = 0;
        long loMant = 0;
        // Pickout and format the exponent. (1 bit sign, 15 bit exponent).
        expon = ((bytes[0] & 0x7F) << 8) | (bytes[1] & 0xFF);

        // Pickout and format the mantissa. (2 x 32 bits mantissa).
        hiMant = ((long)(bytes[2] & 0xFF) << 24) | ((long)(bytes[3] & 0xFF) << 16) | ((long)(bytes[4] & 0xFF) << 8)
                | (bytes[5] & 0XFF);
        loMant = ((long)(bytes[6] & 0xFF) << 24) | ((long)(bytes[7] & 0xFF) << 16) | ((long)(bytes[8] & 0xFF) << 8)
                | (bytes[9] & 0XFF);

        double value;
        // a) If the number is encoded with expon == 0, hiMant == 0 and loMant == 0 the value is 0.
        if (expon == 0 && hiMant == 0 && loMant == 0) {
            value = 0.0;
        } else if (expon == 0x7FFF) {
            // b) The maximal exponent (infinity or NaN) is mapped to Double.MAX_VALUE.
            value = Double.MAX_VALUE;
        } else {
            // c) Now the number is encoded as follows, see also ANSI C99 function ldexp().
            // result = mant * 2^(exp - 16383 - 31 - 32)
            expon -= 16383;
            expon -= 31;
            value = hiMant * Math.pow(2, expon);
            expon -= 32;
            value += loMant * Math.pow(2, expon);
        }

        if ((bytes[0] & 0x80) == 0x80) {
            return -value;
        } else {
            return value;
        }
    }
}
