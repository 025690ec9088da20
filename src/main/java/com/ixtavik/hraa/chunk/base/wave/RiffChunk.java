/*
 * Models the top-level RIFF container of a WAVE file: after the header, readAttributes reads the
 * four-character form type. Empty format and data child chunks are created up front and exposed
 * via getters.
 */
package com.ixtavik.hraa.chunk.base.wave;

import com.ixtavik.hraa.chunk.annotation.FieldSize;

import java.nio.ByteBuffer;

/**
 * Class representation for the 'RIFF' wave chunk.
 */
public class RiffChunk extends WaveChunk {

    @FieldSize(size = 4)
    private final char[] formType = new char[4];
    private final FormatChunk format;
    private final DataChunk data;

    public RiffChunk() {
        format = new FormatChunk();
        data = new DataChunk();
    }

    public FormatChunk getFormat() {
        return format;
    }

    public DataChunk getData() {
        return data;
    }

    @Override
    public void readAttributes(ByteBuffer buffer) {
        // Consumes four bytes, one char each, leaving the buffer just past the form type.
        for (int i = 0; i < 4; i++) {
            formType[i] = (char)buffer.get();
        }
    }
}
