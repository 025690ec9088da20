package com.ixtavik.hraa.chunk.base.wave;

import com.ixtavik.hraa.chunk.annotation.ChunkType;

import java.nio.ByteBuffer;

/**
 * Class representation for the 'data' wave chunk.
 */
@ChunkType(id = "data", parseAttributes = false)
public class DataChunk extends WaveChunk {

    @Override
    public void readAttributes(ByteBuffer buffer) { }
}
