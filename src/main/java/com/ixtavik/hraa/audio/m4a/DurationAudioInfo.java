/*
 * Holds audio properties given at construction and derives the byte rate and an estimated track
 * size from the duration. The sample type is NONE and the data offset is zero.
 */
package com.ixtavik.hraa.audio.m4a;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;

class DurationAudioInfo implements AudioInfo {

    private final BitDepth bitDepth;
    private final int channelCount;
    private final int sampleRate;
    private final double duration;

    /**
     * Arguments are stored as given, with no range checks, and the sample size is mapped to a
     * BitDepth at once.
     */
    public DurationAudioInfo(int sampleSize, int channels, int sampleRate, double trackDuration) {
        bitDepth = BitDepth.fromBits(sampleSize);
        channelCount = channels;
        this.sampleRate = sampleRate;
        duration = trackDuration;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public BitDepth getBitDepth() {
        return bitDepth;
    }

    @Override
    public int getByteRate() {
        return getChannelCount() * getBitDepth().getBytes() * getSampleRate();
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public SampleType getFormat() {
        return SampleType.NONE;
    }

    @Override
    public int getTrackLength() {
        // Fractional duration is dropped, so 10.9 becomes 10.
        return (int) duration;
    }

    @Override
    public long getTrackSize() {
        // The size is estimated rather than counted: 10.5 × 176400 bytes per second gives 1852200,
        // with any fraction truncated.
        return (long) (duration * getByteRate());
    }

    @Override
    public String getTrackName() {
        return "No Name";
    }

    @Override
    public int getAudioDataOffset() {
        return 0;
    }

    @Override
    public AudioFormat getExtension() {
        return AudioFormat.AAC;
    }
}
