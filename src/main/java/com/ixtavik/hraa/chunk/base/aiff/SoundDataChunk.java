/*
 * Reads the SSND chunk's big-endian offset and block size fields and derives the absolute file
 * position where sound samples begin.
 */
package com.ixtavik.hraa.chunk.base.aiff;

import com.ixtavik.hraa.chunk.annotation.ChunkType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class representation for the 'SSND' AIFF chunk.
 */
@ChunkType(id = "SSND", maxLength = 8)
public class SoundDataChunk extends IdentifiedChunk {

    private int offset;
    private int blockSize;
    private long dataPosition;

    public int getDataPosition() {
        return (int) dataPosition;
    }

    @Override
    public void readAttributes(ByteBuffer buffer) {
        offset = buffer.order(ByteOrder.BIG_ENDIAN).getInt();
        blockSize = buffer.order(ByteOrder.BIG_ENDIAN).getInt();
        // Position is 8 after the two ints, so with data offset 100 and offset 0, samples begin at
        // byte 108.
        dataPosition = getDataOffset() + buffer.position() + offset;
    }
}
