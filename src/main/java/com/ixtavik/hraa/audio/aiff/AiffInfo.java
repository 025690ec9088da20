/*
 * Derives the audio properties of an AIFF-family file from its parsed FORM chunk. Sample rate, bit
 * depth, channel count and frame count come from the COMM chunk. Byte rate, total size and length
 * are computed from these values, and the data offset comes from the sound data chunk.
 */
package com.ixtavik.hraa.audio.aiff;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;
import com.ixtavik.hraa.chunk.base.aiff.FormChunk;

public class AiffInfo implements AudioInfo {

    private final FormChunk formChunk;
    private final SampleType format;

    public AiffInfo(FormChunk formChunk) {
        this.formChunk = formChunk;
        // The fourth form-type character picks the sample type: 'F' gives INT, 'C' gives FLOAT,
        // and anything else gives NONE.
        switch(formChunk.getFormType()[3]) {
            case 'F':
                format = SampleType.INT;
                break;
            case 'C':
                format =  SampleType.FLOAT;
                break;
            default:
                format = SampleType.NONE;
                break;
        }
    }

    @Override
    public int getSampleRate() {
        return (int) formChunk.getComm().getSampleRate();
    }

    @Override
    public BitDepth getBitDepth() {
        return BitDepth.fromBits(formChunk.getComm().getSampleSize());
    }

    @Override
    public int getByteRate() {
        // Example: 2 channels × 2 bytes × 44100 Hz gives 176400 bytes per second.
        return getChannelCount() * getBitDepth().getBytes() * getSampleRate();
    }

    @Override
    public int getChannelCount() {
        return formChunk.getComm().getNumChannels();
    }

    @Override
    public SampleType getFormat() {
        return format;
    }

    @Override
    public int getTrackLength() {
        // Integer division truncates to whole seconds, and a zero byte rate throws
        // ArithmeticException.
        return (int) (getTrackSize() / getByteRate());
    }

    @Override
    public long getTrackSize() {
        return formChunk.getComm().getNumSampleFrames()
                * getBitDepth().getBytes()
                * getChannelCount();
    }

    @Override
    public String getTrackName() {
        return "No Name";
    }

    @Override
    public int getAudioDataOffset() {
        return formChunk.getSoundData().getDataPosition();
    }

    @Override
    public AudioFormat getExtension() {
        return AudioFormat.AIFF;
    }
}
