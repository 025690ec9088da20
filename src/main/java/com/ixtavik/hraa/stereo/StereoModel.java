/*
 * Carries one stereo meter result to the views. The arrays are held as the caller passed them, and
 * size, not the array length, tells readers how many entries are valid. Nothing here changes after
 * construction.
 */
package com.ixtavik.hraa.stereo;

/**
 * The result of the stereo meter: the mid and side traces and the smoothed correlation.
 */
public class StereoModel {

    private final int size;
    private final double[] sideSignal;
    private final double[] midSignal;
    private final double correlation;

    public StereoModel(int size, double[] timeAxis, double[] sideSignal, double[] midSignal,
                       double correlation, double[] sideHistory) {
        this.size = size;
        this.sideSignal = sideSignal;
        this.midSignal = midSignal;
        this.correlation = correlation;
    }

    public int getSize() {
        return size;
    }

    public double[] getSideSignal() {
        return sideSignal;
    }

    public double[] getMidSignal() {
        return midSignal;
    }

    public double getCorrelation() {
        return correlation;
    }
}
