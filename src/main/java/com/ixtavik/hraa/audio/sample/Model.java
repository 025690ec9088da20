package com.ixtavik.hraa.audio.sample;

/**
 * One frame of audio: the left and right samples as -1..1 values and,
 * when read from a source, the PCM bytes they were decoded from.
 */
public class Model {

    private final byte[] data;
    private final double[] leftSamples;
    private final double[] rightSamples;
    private final int sampleCount;

    public Model(byte[] data, double[] left, double[] right) {
        this.data = data;
        this.leftSamples = left;
        this.rightSamples = right;
        this.sampleCount = left.length;
    }

    public Model(double[] left, double[] right, int sampleCount) {
        this.data = null;
        this.leftSamples = left;
        this.rightSamples = right;
        this.sampleCount = sampleCount;
    }

    public byte[] getData() {
        return data;
    }

    public double[] getLeftSamples() {
        return leftSamples;
    }

    public double[] getRightSamples() {
        return rightSamples;
    }

    public int getSampleCount() {
        return sampleCount;
    }
}
