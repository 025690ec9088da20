/*
 * Reads m4a audio by delegating to an M4aStream opened from a file path. The no-argument instance
 * holds no stream and serves only to call open, which returns a new reader. On such an instance,
 * read returns -1 and both info methods return null.
 */
package com.ixtavik.hraa.audio.m4a;

import com.ixtavik.hraa.audio.AudioFileReader;
import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.FileExtensions;

import java.io.IOException;

@FileExtensions(extensions = "m4a")
public class M4aReader implements AudioFileReader {

    private final M4aStream stream;

    public M4aReader() {
        stream = null;
    }

    public M4aReader(String filePath) throws IOException {
        stream = new M4aStream(filePath);
    }

    @Override
    public AudioFileReader open(String filePath) throws Exception{
        return new M4aReader(filePath);
    }

    @Override
    public int read(byte[] data, int offset, int length) {
        if(stream != null)
            return stream.read(data, offset, length);
        return -1;
    }

    @Override
    public AudioInfo getInfo() {
        // Both info methods report the same stream info.
        return getStreamInfo();
    }

    @Override
    public AudioInfo getStreamInfo() {
        if(stream != null)
            return stream.getInfo();
        return null;
    }

    @Override
    public void close() {
        stream.stop();
    }
}
