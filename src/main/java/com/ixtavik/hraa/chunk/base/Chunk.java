package com.ixtavik.hraa.chunk.base;

import java.nio.ByteBuffer;

/**
 * Interface for a chunk entity.
 */
interface Chunk {

    /**
     * Method to read header data from the chunk.
     *
     * @param buffer Buffer to read from
     */
    void readHeader(ByteBuffer buffer);

    /**
     * Method to read chunk specific attributes from the chunk.
     *
     * @param buffer Buffer to read from
     */
    void readAttributes(ByteBuffer buffer);

    /**
     * Getter for chunk size.
     *
     * @return Chunk size
     */
    long getSize();

    /**
     * Getter for chunk id.
     *
     * @return Chunk id
     */
    char[] getId();
}
