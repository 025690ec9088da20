/*
 * Manages a single open audio decoder and delivers its output as stereo PCM, whatever the source
 * has one or two channels. Callers register readers by extension, open a path or a resettable
 * input, then pull raw bytes with read or millisecond blocks with readMillis. readMillis goes
 * through read, which widens mono to stereo, and then through decodeSamples and readSample, which
 * turn interleaved bytes into normalized doubles split into left and right arrays. Most methods
 * depend on the shared currentDecoder field, so a source must be open before reading or decoding.
 */
package com.ixtavik.hraa.audio;

import com.ixtavik.hraa.audio.exception.AudioException;
import com.ixtavik.hraa.audio.format.AudioEncoding;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.CodecInfo;
import com.ixtavik.hraa.audio.format.PathUtils;
import com.ixtavik.hraa.audio.sample.Model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AudioSourceManager {
    
    // Gain applied to samples decoded from DSD sources
    private static final double DSD_SCALE = Math.pow(10, 3./10);
    
    /**
     * Keys are matched against lowercased extensions, so only lowercase registered names can ever
     * be found.
     */
    private final HashMap<String, AudioFileReader> codecsByExtension;
    /**
     * Null whenever nothing is open, including after a failed open; every open closes the previous
     * decoder first.
     */
    private AudioReader currentDecoder = null;
    
    public AudioSourceManager() {
        
        codecsByExtension = new HashMap<>(0);
    }
    
    public boolean open(Object input) throws AudioException {
        
        // Any input that is neither a String nor a ResettableAudioReader, including null, gives
        // false without touching the current decoder.
        if (input instanceof String)
        {
            return this.openFile((String) input);
        }
        else if (input instanceof ResettableAudioReader)
        {
            return this.openInput((ResettableAudioReader) input);
        }
        
        return false;
    }
    
    public boolean openFile(String filePath) throws AudioException {
        
        if (filePath != null)
        {
            String fileExtension = PathUtils.getFileExtension(filePath).toLowerCase();
            
            // An unknown extension throws before the current decoder is closed, so the previously
            // open source stays usable.
            if (codecsByExtension.containsKey(fileExtension))
            {
                try
                {
                    if ( currentDecoder != null ) currentDecoder.close();
                    currentDecoder = codecsByExtension.get(fileExtension).open(filePath);

                    // a reader that refuses the file returns null
                    return currentDecoder != null;
                }
                catch (Exception ex)
                {
                    // A failure in closing the old decoder or in opening the new one ends up here,
                    // leaving nothing open and returning false.
                    currentDecoder = null;
                    Logger.getLogger(AudioSourceManager.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            else
                throw new AudioException("Audio file extension not supported: " + fileExtension);
        }
        
        return false;
    }
    
    public boolean openInput(ResettableAudioReader input) throws AudioException {
        
        if (input != null)
        {
            try
            {
                if ( currentDecoder != null ) currentDecoder.close();
                // The reader returned by reset becomes the current decoder, not the input object
                // itself.
                currentDecoder = input.reset();

                return true;
            }
            catch (Exception ex)
            {
                currentDecoder = null;
                Logger.getLogger(AudioSourceManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else 
            throw new AudioException("Audio input codec not supported");
        
        return false;
    }
    
    public void close() {
        
        if ( currentDecoder != null ) currentDecoder.close();
        currentDecoder = null;
    }
    
    public AudioInfo getMetaInformation() {
        
        if (currentDecoder != null) return currentDecoder.getInfo();
        return null;
    }
    
    public AudioInfo getPcmFormat() {
        
        if (currentDecoder != null)
        {
            // Channel counts other than 1 or 2 fall through and return null, which also makes
            // readMillis return null.
            switch ( getMetaInformation().getChannelCount() )
            {
                case 1:
                    // Mono sources are delivered as stereo
                    AudioInfoData result = new AudioInfoData(currentDecoder.getStreamInfo());
                    // Doubling the channel count, byte rate and track size describes the stream
                    // after each mono sample is duplicated; for example, a byte rate of 88200
                    // becomes 176400.
                    result.setChannelCount(2);
                    result.setByteRate( result.getByteRate() * 2 );
                    result.setTrackSize( result.getTrackSize() * 2L );
                    
                    return result;
                case 2:
                    return currentDecoder.getStreamInfo();
            }
        }
        
        return null;
    }
    
    public int read(byte[] destination, int offset, int length) {
        
        if (currentDecoder != null)
        {
            switch ( currentDecoder.getInfo().getChannelCount() )
            {
                case 1:
                    // For mono sources the destination must hold twice length bytes, because the
                    // expansion writes each sample twice and the returned count is doubled.
                    final int monoLength = currentDecoder.read(destination, offset, length);
                    expandMonoToStereo(destination, monoLength);
                    return monoLength * 2;
                case 2:
                    return currentDecoder.read(destination, offset, length);
            }
        }
        
        return 0;
    }
    
    public Model readMillis(int millis) {
        
        final AudioInfo pcmFormat = getPcmFormat();
        
        if ( currentDecoder != null && pcmFormat != null )
        {
            final int channels = getMetaInformation().getChannelCount();
            // The byte count is sized for the source channel count, so a mono source reads half as
            // many bytes as a stereo one for the same duration.
            final int numberOfByte = millisToBytes(millis, pcmFormat.getSampleRate(), pcmFormat.getBitDepth(), channels);
            // The mono buffer is doubled so the in-place stereo expansion has room.
            final byte[] stereoBuffer = new byte[( channels == 2 ? numberOfByte : numberOfByte * 2 )];
            
            final int read;
            
            if ( (read = this.read(stereoBuffer, 0, numberOfByte) ) > 0 )
            {
                final byte[] outputBuffer = Arrays.copyOfRange(stereoBuffer, 0, read);
                // The copy is always decoded as two channels because read has already widened mono
                // data.
                final double[] samples = decodeSamples(outputBuffer, pcmFormat.getBitDepth(), 2);
                final int samplesPerChannel = this.bytesToFrameCount(read, pcmFormat.getBitDepth(), 2);
                
                double[] leftSamples = new double[samplesPerChannel];
                double[] rightSamples = new double[samplesPerChannel];

                int x = 0;
                // Samples alternate left and right, so even indexes fill the left array and odd
                // indexes fill the right.
                for (int i = 0; i < samples.length; i+=2, x++)
                {
                    leftSamples[x] = samples[i];
                    rightSamples[x] = samples[i+1];
                }
                
                return new Model(outputBuffer, leftSamples, rightSamples);
            }
        }

        return null;
    }
    
    public synchronized boolean registerCodec(AudioFileReader audioCodec) {
        
        String[] extensions = CodecInfo.getCodecNames(audioCodec);
        int counter = 0;
        
        for (String extension : extensions)
        {
            // The first codec registered for an extension keeps it, and the result is true only if
            // at least one new extension was added.
            if (!codecsByExtension.containsKey(extension))
            {
                codecsByExtension.put(extension, audioCodec);
                counter++;
            }
        }
        
        return counter > 0;
    }
    
    public double[] decodeSamples(byte[] data, BitDepth bitPerSample, int audioChannels) {
        
        // The array is sized as frames times two, matching the two-channel stereo data this class
        // produces.
        final int numSamples = this.bytesToFrameCount(data.length, bitPerSample, audioChannels) * 2;
        final double[] samples = new double[numSamples];
        
        for (int i = 0, sampleIndex = 0; i < data.length && sampleIndex < samples.length; i+=bitPerSample.getBytes(), sampleIndex++)
        {
            samples[sampleIndex] = readSample(data, i, bitPerSample);
            // This check reads currentDecoder, so decoding needs an open source.
            if ( currentDecoder.getInfo().getExtension().getEncoding() == AudioEncoding.DSD )
                samples[sampleIndex] *= DSD_SCALE;
        }
        
        return samples;
    }
    
    public int bytesToFrameCount(int byteDataLength, BitDepth bitPerSample, int audioChannels) {
        
        if ( byteDataLength > 0 && bitPerSample != null && audioChannels > 0 )
            return byteDataLength / (bitPerSample.getBytes() * audioChannels);
        
        return 0;
    }
    
    public int millisToBytes(int millis, int sampleRate, BitDepth bitPerSample, int audioChannels) {
        
        double samplesPerMill = sampleRate / 1000D;
        int sampleBytes = audioChannels * bitPerSample.getBytes();
        double bytesPerMilli = samplesPerMill * sampleBytes;
        // Truncation can leave a partial frame: 44100 Hz, 3-byte samples, 2 channels and 3 ms give
        // 264.6 × 3 = 793.8, truncated to 793.
        int out = (int) (bytesPerMilli * millis);

        // Round up to a whole frame
        return out + (out % sampleBytes > 0 ? sampleBytes - (out % sampleBytes) : 0);
    }
    
    public double readSample(byte[] data, int start, BitDepth bitPerSample) {
        
        double out = 0d;

        // Multi-byte samples are read little-endian starting at start; the caller must ensure
        // enough bytes remain.
        switch (bitPerSample)
        {
            case BIT_16:
                byte[] int16_buffer = Arrays.copyOfRange(data, start, start + bitPerSample.getBytes());
                out = bitPerSample.toNormalized( ByteBuffer.wrap(int16_buffer).order(ByteOrder.LITTLE_ENDIAN).getShort() );
                break;
                
            case BIT_24:
                // Bytes are combined low to high; the top byte is not masked, so its sign extends
                // and yields a signed 24-bit value, e.g. 00 00 80 gives -8388608.
                int int24_buffer = (data[start + 2] << 8 | (data[start + 1] & 0xff)) << 8 | (data[start] & 0xff);
                out = bitPerSample.toNormalized(int24_buffer);
                break;
                
            case BIT_32:
                byte[] int32_buffer = Arrays.copyOfRange(data, start, start + bitPerSample.getBytes());
                // The 32-bit case chooses integer or float by the open stream's format, so an open
                // decoder is required here.
                switch ( getPcmFormat().getFormat() )
                {
                    case INT:
                        out = bitPerSample.toNormalized( ByteBuffer.wrap(int32_buffer).order(ByteOrder.LITTLE_ENDIAN).getInt() );
                        break;
                    case FLOAT:
                        out = ByteBuffer.wrap(int32_buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        break;
                }
                break;
                
            case BIT_64:
                byte[] int64_buffer = Arrays.copyOfRange(data, start, start + bitPerSample.getBytes());
                switch ( getPcmFormat().getFormat() )
                {
                    case FLOAT:
                        out = ByteBuffer.wrap(int64_buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble();
                        break;
                }
                break;
        }

        return out;
    }
    
    // Duplicates each mono sample into a left and right sample in place
    private void expandMonoToStereo(byte[] monoData, int monoLength) {
        
        final int bytes = getMetaInformation().getBitDepth().getBytes();
        // Reading from a copy is needed because writes at index i*2 run ahead of reads at i; with
        // 2-byte samples, the sample at bytes 2..3 goes to 4..5 and 6..7, overwriting source bytes
        // not yet read.
        byte[] monoBuffer = monoData.clone();
        
        for (int i = 0; i < monoLength; i+=bytes)
        {
            for (int j = 0; j < bytes; j++)
            {
                monoData[( i * 2 ) + j] = monoBuffer[i + j];
                monoData[( i * 2 ) + bytes + j] = monoBuffer[i + j];
            }
        }
    }
}
