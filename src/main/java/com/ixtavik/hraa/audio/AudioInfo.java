package com.ixtavik.hraa.audio;

import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;

/**
 * Describes the properties of an audio track.
 */
public interface AudioInfo {

    int getSampleRate();

    BitDepth getBitDepth();

    int getByteRate();

    int getChannelCount();

    SampleType getFormat();

    int getTrackLength();

    long getTrackSize();

    String getTrackName();

    /**
     * Get the offset of the audio data into the data chain.
     *
     * There might be metadata before that information.
     *
     * @return  offset of the audio data
     */
    int getAudioDataOffset();

    AudioFormat getExtension();
}
