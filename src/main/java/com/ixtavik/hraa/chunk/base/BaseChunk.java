package com.ixtavik.hraa.chunk.base;

/**
 * Abstract class represents the implementation of a base chunk.
 */
public abstract class BaseChunk implements Chunk {

    private long dataOffset;

    /**
     * Getter for the data offset.
     *
     * @return Offset of data inside the chunk
     */
    public long getDataOffset() {
        return dataOffset;
    }

    public void setDataOffset(long dataOffset) {
        this.dataOffset = dataOffset;
    }
}
