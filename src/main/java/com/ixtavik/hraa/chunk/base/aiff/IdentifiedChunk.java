/*
 * Reads the eight-byte header shared by AIFF chunks, a four-byte id followed by a 32-bit size, and
 * serves both through the BaseChunk getters.
 */
package com.ixtavik.hraa.chunk.base.aiff;

import com.ixtavik.hraa.chunk.annotation.FieldSize;
import com.ixtavik.hraa.chunk.base.BaseChunk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base AIFF chunk with a big-endian id and size header.
 */
public abstract class IdentifiedChunk extends BaseChunk {

    @FieldSize(size = 4)
    private char[] id = new char[4];
    @FieldSize(size = 4)
    private int size;

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public char[] getId() {
        return id;
    }

    @Override
    public void readHeader(ByteBuffer buffer) {
        for (int i = 0; i < 4; i++) {
            id[i] = (char)buffer.get();
        }
        // order() switches the buffer's byte order in place, so later reads on the same buffer
        // stay big-endian until someone resets it.
        size = buffer.order(ByteOrder.BIG_ENDIAN).getInt();
    }
}
