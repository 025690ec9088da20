/*
 * Reads WAV files for the source manager. The no-argument instance registered as a codec has no
 * file and acts as a factory: open makes a second instance on the file, checks the header it
 * parsed, and returns that instance or null. getInfo parses the RIFF chunks lazily and caches the
 * result. read copies raw bytes from the data chunk, keeping its own position between the data
 * offset and that offset plus the track size. Each use of the file is synchronized on the file
 * object, so one call's seek and read stay together.
 */
package com.ixtavik.hraa.audio.wav;

import com.ixtavik.hraa.audio.AudioFileReader;
import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.AudioInfoData;
import com.ixtavik.hraa.audio.FileExtensions;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;
import com.ixtavik.hraa.chunk.ChunkReader;
import com.ixtavik.hraa.chunk.base.wave.FormatChunk;
import com.ixtavik.hraa.chunk.base.wave.RiffChunk;
import com.ixtavik.hraa.chunk.base.wave.WaveChunk;

import java.io.IOException;
import java.io.RandomAccessFile;

@FileExtensions(extensions = "wav")
public class WavReader implements AudioFileReader {

    private final RandomAccessFile file;
    private AudioInfo info;

    /**
     * Absolute file offset of the next byte to read; it starts at the data chunk's offset and only
     * moves forward, by the bytes each read returns.
     */
    private long filePosition;

    public WavReader() {
        this(null);
    }

    public WavReader(RandomAccessFile file) {
        this.file = file;
        info = null;
        // Parsing happens here; if the header cannot be parsed, filePosition stays at 0 and
        // getInfo keeps returning null.
        if (file != null && getInfo() != null) {
            filePosition = getInfo().getAudioDataOffset();
        }
    }

    @Override
    public AudioFileReader open(String filePath) throws Exception {
        boolean loadable = true;
        // A missing or unreadable file makes RandomAccessFile throw, and that exception leaves
        // open unchanged.
        WavReader reader = new WavReader(new RandomAccessFile(filePath, "r"));
        AudioInfo fileMetaData = reader.getInfo();
        if (fileMetaData != null) {
            // Only mono or stereo files with data, a positive sample rate and a known depth other
            // than 1 or 8 bits are accepted; an 8-bit stereo file at 44100 Hz, for example, is
            // closed and null is returned.
            loadable &= fileMetaData.getChannelCount() == 1 || fileMetaData.getChannelCount() == 2;
            loadable &= fileMetaData.getTrackSize() > 0;
            loadable &= fileMetaData.getSampleRate() > 0;
            loadable &= fileMetaData.getBitDepth() != null;
            loadable &= fileMetaData.getBitDepth() != BitDepth.BIT_1;
            loadable &= fileMetaData.getBitDepth() != BitDepth.BIT_8;
        } else {
            loadable = false;
        }
        if (!loadable)
            reader.close();
        return loadable ? reader : null;
    }

    /**
     * WAV samples are little-endian, as the modules read them: the bytes are handed on as they are.
     */
    @Override
    public int read(byte[] data, int offset, int length) {
        if (file == null) {
            return -1;
        }
        // Example: data offset 44, track size 1000 and position 944 leave 100 bytes, so a request
        // for 4096 reads at most 100 and the next call returns -1.
        long remaining = getInfo().getAudioDataOffset() + getInfo().getTrackSize() - filePosition;
        if (remaining <= 0) {
            return -1;
        }
        try {
            synchronized (file) {
                // The position is kept in the field and sought on every call, so reads continue
                // from the right place even after getInfo or anything else has moved the file
                // pointer.
                file.seek(filePosition);
                int read = file.read(data, offset, (int) Math.min(length, remaining));
                // A short read is normal; -1 from the file leaves the position unchanged and is
                // passed on.
                if (read > 0) {
                    filePosition += read;
                }
                return read;
            }
        } catch (IOException ex) {
            return -1;
        }
    }

    @Override
    public final AudioInfo getInfo() {
        // A parse failure returns null without caching, so a later call tries to parse again.
        if (info == null && file != null) {
            synchronized (file) {
                RiffChunk riffChunk = new RiffChunk();
                try {
                    ChunkReader<WaveChunk, RiffChunk> riffReader = new ChunkReader<>(WaveChunk.class, RiffChunk.class);
                    riffReader.parseRootChunk(riffChunk, file);
                } catch (IOException ex) {
                    return null;
                }
                FormatChunk format = riffChunk.getFormat();
                SampleType sampleType;
                // Format code 1 is integer PCM and 3 is IEEE float; any other code is recorded as
                // NONE, which open does not reject.
                switch (format.getAudioFormat()) {
                    case 1:
                        sampleType = SampleType.INT;
                        break;
                    case 3:
                        sampleType = SampleType.FLOAT;
                        break;
                    default:
                        sampleType = SampleType.NONE;
                        break;
                }
                long trackSize = riffChunk.getData().getSize();
                int byteRate = format.getByteRate();
                // The duration is whole seconds, trackSize / byteRate: 1,764,000 bytes at 176,400
                // bytes per second gives 10. A zero byte rate gives 0 instead of dividing by zero.
                info = new AudioInfoData(format.getSampleRate(), BitDepth.fromBits(format.getBitsPerSample()),
                        byteRate, format.getNumChannels(), sampleType,
                        byteRate > 0 ? (int) (trackSize / byteRate) : 0, trackSize,
                        "No Name", (int) riffChunk.getData().getDataOffset(), AudioFormat.WAV);
            }
        }

        return info;
    }

    @Override
    public AudioInfo getStreamInfo() {
        // The bytes are passed on unchanged, so the stream format is the file format.
        return getInfo();
    }

    @Override
    public void close() {
        try {
            // An error on close is ignored.
            file.close();
        } catch (IOException ex) {}
    }
}
