/*
 * Models an AIFF top-level chunk: the id and size header is read by IdentifiedChunk, then
 * readAttributes reads the four-character form type. COMM and sound data child chunks are built
 * empty in the constructor and exposed through getters.
 */
package com.ixtavik.hraa.chunk.base.aiff;

import com.ixtavik.hraa.chunk.annotation.FieldSize;

import java.nio.ByteBuffer;

/**
 * Class representation for the 'FORM' AIFF chunk.
 */
public class FormChunk extends IdentifiedChunk {

    @FieldSize(size = 4)
    private final char[] formType = new char[4];
    private final CommChunk comm;
    private final SoundDataChunk soundData;

    public FormChunk() {
        comm = new CommChunk();
        soundData = new SoundDataChunk();
    }

    public char[] getFormType() {
        return formType;
    }

    public CommChunk getComm() {
        return comm;
    }

    public SoundDataChunk getSoundData() {
        return soundData;
    }

    @Override
    public void readAttributes(ByteBuffer buffer) {
        // Consumes exactly four bytes, one char per byte, leaving the buffer positioned just after
        // the form type.
        for (int i = 0; i < 4; i++) {
            formType[i] = (char)buffer.get();
        }
    }
}
