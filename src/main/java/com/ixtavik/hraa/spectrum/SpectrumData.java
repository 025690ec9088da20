/*
 * Wraps a spectrum array by reference; the copy constructor shares that same array rather than
 * duplicating it.
 */
package com.ixtavik.hraa.spectrum;

/**
 * A holder for an already computed spectrum.
 */
public class SpectrumData {

    private final double[] amplitude;

    public SpectrumData(double[] amp) {
        amplitude = amp;
    }

    public SpectrumData(SpectrumData spectrumModel) {
        this(spectrumModel.getAmplitude());
    }

    public double[] getAmplitude() {
        return amplitude;
    }

}
