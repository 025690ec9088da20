/*
 * Reads the sample data of an AIFF file and hands it out in little-endian byte order. On first
 * use, getInfo parses the header through a ChunkReader. The resulting info gives the audio data
 * offset where reading starts and the track size that limits how much is read. open acts as a
 * factory: it builds a new reader on the path, checks the parsed info, and returns the reader only
 * if the file is usable. Parsing and reading share the file handle, so both lock on it, and read
 * seeks back to its own saved position.
 */
package com.ixtavik.hraa.audio.aiff;

import com.ixtavik.hraa.audio.AudioFileReader;
import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.FileExtensions;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.chunk.ChunkReader;
import com.ixtavik.hraa.chunk.base.aiff.FormChunk;
import com.ixtavik.hraa.chunk.base.aiff.IdentifiedChunk;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

@FileExtensions(extensions = {"aif", "aiff"})
public class AiffReader implements AudioFileReader {

    private final RandomAccessFile file;
    private AiffInfo info;
    private ChunkReader<IdentifiedChunk, FormChunk> formReader;

    // Absolute file position of the next audio byte to read; it begins at the audio data offset
    // and advances after every read.
    private long filePosition;
    // Count of audio bytes delivered so far, compared against the track size to decide whether any
    // data is left.
    private int bytesRead;

    // The no-argument form leaves the file null, so getInfo returns null and read returns -1; such
    // an instance only serves to call open.
    public AiffReader() {
        this(null);
    }

    public AiffReader(RandomAccessFile file) {
        this.file = file;
        info = null;
        bytesRead = 0;
        // Parsing the header here fixes the start position; if parsing fails, filePosition stays
        // at zero.
        if (file != null && getInfo() != null) {
            filePosition = getInfo().getAudioDataOffset();
        }
    }

    @Override
    public AudioFileReader open(String filePath) throws Exception {
        boolean loadable = true;
        AiffReader reader = new AiffReader(new RandomAccessFile(filePath, "r"));
        AudioInfo fileMetaData = reader.getInfo();
        if (fileMetaData != null) {
            // The stream must be mono or stereo, nonempty, have a positive sample rate and byte
            // rate, and use neither 1-bit nor 8-bit samples; any failing check rejects the file.
            loadable &= fileMetaData.getChannelCount() == 1 || fileMetaData.getChannelCount() == 2;
            loadable &= fileMetaData.getTrackSize() > 0;
            loadable &= fileMetaData.getSampleRate() > 0;
            loadable &= fileMetaData.getByteRate() > 0;
            loadable &= fileMetaData.getBitDepth() != BitDepth.BIT_1;
            loadable &= fileMetaData.getBitDepth() != BitDepth.BIT_8;
        } else {
            loadable = false;
        }
        // A rejected reader is closed so its file handle is released, and the caller receives null
        // instead of a reader.
        if (!loadable)
            reader.close();
        return loadable ? reader : null;
    }

    @Override
    public int read(byte[] data, int offset, int length) {
        int readLength = length;
        // Stays -1 when the file is missing, the track is used up, or an IOException occurs before
        // any bytes are read; callers see this as the end of data.
        int read = -1;
        try {
            if (file != null && getInfo().getTrackSize() > bytesRead) {
                synchronized (file) {
                    // Parsing in getInfo moves the shared file pointer, so the saved position is
                    // restored before reading.
                    if (file.getFilePointer() != filePosition)
                        file.seek(filePosition);
                    // Clamps the read to what is left of the track. For example, track size 1000,
                    // offset 54 and position 854 leave 200 bytes, so a request for 512 reads only
                    // 200.
                    if (remainingBytes() < length) {
                        readLength = (int) remainingBytes();
                    }

                    // AIFF samples are big-endian; the byte order of each sample is reversed here
                    byte[] bytes = new byte[readLength];
                    read = file.read(bytes, 0, readLength);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

                    switch(getInfo().getBitDepth()) {
                        case BIT_8: data = byteBuffer.array();
                            break;
                        case BIT_16:
                            // Each 16-bit sample arrives high byte first and is written low byte
                            // first, so bytes {0x12, 0x34} land as {0x34, 0x12} in data.
                            for(int i = 0; i < bytes.length; i += BitDepth.BIT_16.getBytes()) {
                                data[offset + i + 1] = byteBuffer.get();
                                data[offset + i] = byteBuffer.get();
                            }
                            break;
                        case BIT_24:
                            for(int i = 0; i < bytes.length; i += BitDepth.BIT_24.getBytes()) {
                                data[offset + i + 2] = byteBuffer.get();
                                data[offset + i + 1] = byteBuffer.get();
                                data[offset + i] = byteBuffer.get();
                            }
                            break;
                        case BIT_32:
                            for(int i = 0; i < bytes.length; i += BitDepth.BIT_32.getBytes()) {
                                data[offset + i + 3] = byteBuffer.get();
                                data[offset + i + 2] = byteBuffer.get();
                                data[offset + i + 1] = byteBuffer.get();
                                data[offset + i] = byteBuffer.get();
                            }
                            break;
                    }
                    // Saving the pointer after the read lets the next call continue from here even
                    // if the file pointer is moved in between.
                    filePosition = file.getFilePointer();
                }
            }
            // Only successful reads count, so a -1 from end of file or a skipped read leaves the
            // total unchanged.
            if (read > 0)
                bytesRead += read;
        } catch(IOException ex) {}
        return read;
    }

    @Override
    public final AudioInfo getInfo() {
        // The header is parsed once and cached in info. On an IOException null is returned and
        // info stays unset, so the next call parses again.
        if(info == null && file != null) {
            synchronized (file) {
                FormChunk formChunk = new FormChunk();
                try {
                    formReader = new ChunkReader<>(IdentifiedChunk.class, FormChunk.class);
                    formReader.parseRootChunk(formChunk, file);
                } catch(IOException ex) {
                    return null;
                }
                info = new AiffInfo(formChunk);
            }
        }

        return info;
    }

    @Override
    public AudioInfo getStreamInfo() {
        return getInfo();
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException ex) {}
    }

    // Bytes of the track not yet read: the track size minus how far filePosition has moved past
    // the audio data offset.
    private long remainingBytes() {
        return (getInfo().getTrackSize() - filePosition + getInfo().getAudioDataOffset());
    }
}
