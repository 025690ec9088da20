/*
 * Holds the ten properties of an audio track as plain fields and returns them unchanged through
 * the AudioInfo getters. Values come either from the full constructor or from another AudioInfo
 * through the copy constructor. After construction only the byte rate, channel count and track
 * size can be changed.
 */
package com.ixtavik.hraa.audio;

import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;

/**
 * Captures the properties of an audio track.
 */
public class AudioInfoData implements AudioInfo {

    private int sampleRate;
    private BitDepth bitDepth;
    private int byteRate;
    private int channelCount;
    private SampleType format;
    private int trackLength;
    private long trackSize;
    private String trackName;
    private int audioDataOffset;
    private AudioFormat extension;

    public AudioInfoData(int sampleRate, BitDepth bitDepth, int byteRate,
                         int channelCount, SampleType format, int trackLength,
                         long trackSize, String trackName, int audioDataOffset,
                         AudioFormat extension) {
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
        this.byteRate = byteRate;
        this.channelCount = channelCount;
        this.format = format;
        this.trackLength = trackLength;
        this.trackSize = trackSize;
        this.trackName = trackName;
        this.audioDataOffset = audioDataOffset;
        this.extension = extension;
    }

    /**
     * Takes a snapshot of another AudioInfo by calling each of its getters once. Later setter
     * calls on this object do not reach the source object, and later changes in the source are not
     * seen here.
     */
    public AudioInfoData(AudioInfo model) {
        this(model.getSampleRate(), model.getBitDepth(), model.getByteRate(),
                model.getChannelCount(), model.getFormat(), model.getTrackLength(),
                model.getTrackSize(), model.getTrackName(), model.getAudioDataOffset(),
                model.getExtension());
    }

    @Override
    public int getSampleRate() { return sampleRate; }

    @Override
    public BitDepth getBitDepth() { return bitDepth; }

    @Override
    public int getByteRate() { return byteRate; }

    @Override
    public int getChannelCount() { return channelCount; }

    @Override
    public SampleType getFormat() { return format; }

    @Override
    public int getTrackLength() { return trackLength; }

    @Override
    public long getTrackSize() { return trackSize; }

    @Override
    public String getTrackName() { return trackName; }

    @Override
    public int getAudioDataOffset() {return audioDataOffset; }

    @Override
    public AudioFormat getExtension() { return extension; }

    /**
     * Byte rate, channel count and track size are the only properties with setters, so a copy can
     * have these adjusted while every other value stays as it was built.
     */
    public void setByteRate(int byteRate) {
        this.byteRate = byteRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    /**
     * Takes a long, matching the getter, so sizes beyond the int range are kept as given.
     */
    public void setTrackSize(long trackSize) {
        this.trackSize = trackSize;
    }
}
