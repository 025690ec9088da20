/*
 * Mixes each block of stereo samples to mono into a circular buffer, applies a window to the
 * latest windowSize samples, runs an in-place radix-2 FFT and returns magnitudes averaged with the
 * previous spectrum. reset() picks windowSize from the log-scale flag (2048 off, 8192 on),
 * recomputes the window, sets the floor from the bit depth in the shared metadata and clears both
 * buffers. It runs at construction, on file open and on every log toggle. The returned
 * SpectrumData holds the live spectrum array, so later calls change the values seen through
 * earlier results.
 */
package com.ixtavik.hraa.spectrum;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.AbstractModule;
import com.ixtavik.hraa.analysis.module.SharedState;
import com.ixtavik.hraa.analysis.module.SubjectAnnotation;
import com.ixtavik.hraa.gui.controls.options.LogToggleListener;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.PlaybackStateListener;
import com.ixtavik.hraa.system.FileOpenListener;

/**
 * Computes basic Fast Fourier Transform - based spectrum.
 */
@SubjectAnnotation(subject = ModuleHub.Subject.Spectrum)
public class SpectrumAnalyzer extends AbstractModule implements LogToggleListener, PlaybackStateListener, FileOpenListener {

    private int windowSize = 8192;  // the window size
    private int logSize; // log2 of window size
    /**
     * Values of the window function applied to the samples before the FFT.
     */
    private final double[] window = new double[windowSize];
    /**
     * Smoothed magnitudes, sized for the largest window; each computation updates only the first
     * windowSize/2 bins.
     */
    private final double[] spectrum = new double[windowSize];
    /**
     * Circular mono buffer; after each block, writeIndex points at the oldest sample.
     */
    private final double[] samples = new double[windowSize];
    /**
     * Lower bound for every magnitude bin; it depends on bit depth.
     */
    private double floor;
    /**
     * Divisor applied to the FFT output, set to windowSize / 8.
     */
    private double scale;
    private int writeIndex;
    private SpectrumData lastModel;
    private boolean logScale = false;
    SharedState sharedState;

    /**
     * sharedState must be assigned before reset(), because reset reads the audio metadata from it.
     */
    public SpectrumAnalyzer() {
        // get state containers on startup
        sharedState = getSharedState();

        // initialize the state
        reset();
    }

    /**
     * Compute the values of the windowing function.
     */
    private void computeWindow() {
        for (int k = 0; k < windowSize; k++) {
            final double factor = 2. * Math.PI * k / (windowSize - 1);
            window[k] = 0.271051400693420 - 0.433297939234480 * Math.cos(factor) + 0.218122999543110 * Math.cos(2 * factor)
                    - 0.065925446388030 * Math.cos(3 * factor) + 0.010811742098370 * Math.cos(4 * factor) - 0.000776584825220 * Math.cos(5 * factor)
                    + 0.000013887217350 * Math.cos(6 * factor);
        }
    }

    /**
     * Reset the spectrum.
     */
    public final void reset() {

        if (!logScale) {
            windowSize = 2048;
        } else {
            windowSize = 8192;
        }
        // Number of butterfly stages: 2048 gives 11 and 8192 gives 13.
        logSize = (int) (Math.log10(windowSize) / Math.log10(2));
        scale = windowSize / 8; // windowing function scale factor
        computeWindow();

        AudioInfo metaInformation = sharedState.getMetaInformation();

        // 16-bit audio gets the higher floor, 10^-4.8, and any other depth gets 10^-7.2.
        if (metaInformation.getBitDepth().getBits() == 16) {
            floor = Math.pow(10, -4.8);
        } else {
            floor = Math.pow(10, -7.2);
        }

        // Starting every bin at the floor means the first average mixes new magnitudes with the
        // floor.
        for (int i = 0; i < windowSize; i++) {
            spectrum[i] = floor;
            samples[i] = 0;
        }
        writeIndex = 0;
    }

    /**
     * Perform computation of spectrum.
     */
    public SpectrumData computeSpectrum()
            throws Exception {

        // name the thread after the module
        Thread.currentThread().setName(this.getClass().getSimpleName());

        /* cooley-tukey method */
        final int dir = 1;
        final double[] x = new double[windowSize];
        final double[] y = new double[windowSize];

        // get the signals - unencapsulate them
        Model sampleModel = sharedState.getSampleModel();

        // get the mean for all samples
        int nsamples = sampleModel.getSampleCount();
        // Only the first windowSize samples of a larger block are used.
        if (nsamples > windowSize) {
            nsamples = windowSize;
        }

        for (int i = 0; i < nsamples; i++) {
            samples[writeIndex] = ((sampleModel.getLeftSamples()[i] + sampleModel.getRightSamples()[i]) / 2d);
            writeIndex++;
            if (writeIndex >= windowSize) {
                writeIndex = 0;
            }
        }

        // Reading from writeIndex orders samples oldest to newest; the imaginary part starts at
        // zero.
        int readPointer = writeIndex;
        for (int k = 0; k < windowSize; k++) {
            x[k] = window[k] * samples[readPointer];
            y[k] = 0;
            readPointer++;
            if (readPointer >= windowSize) {
                readPointer = 0;
            }
        }

        final int n = windowSize;
        final int m = logSize;
        int j = 0;

        // bit reversal
        final int n2 = n >> 1;
        // j tracks the bit-reversed value of i, and swapping only when i < j swaps each pair once;
        // for n = 8, i = 1 pairs with j = 4 and i = 3 with j = 6.
        for (int i = 0; i < n - 1; i++) {
            if (i < j) {
                double temp = x[i];
                final double temp2 = y[i];
                x[i] = x[j];
                y[i] = y[j];
                x[j] = temp;
                y[j] = temp2;
            }
            int n1 = n2;
            while (n1 <= j) {
                j -= n1;
                n1 >>= 1;
            }
            j += n1;
        }
        double z;
        // (c1, c2) is the cosine and sine of the per-stage twiddle step, starting at angle pi.
        double c2 = 0.0;
        double c1 = -1.0;
        int l2 = 1;
        // Each stage doubles the butterfly span l2 (2, 4, 8, ...) and combines pairs l1 apart.
        for (int l = 0; l < m; l++) {
            final int l1 = l2;
            l2 <<= 1;
            double u1 = 1.0;
            double u2 = 0.0;
            for (j = 0; j < l1; j++) {
                for (int i = j; i < n; i += l2) {
                    final int i1 = i + l1;
                    final double t1 = u1 * x[i1] - u2 * y[i1];
                    final double t2 = u1 * y[i1] + u2 * x[i1];
                    x[i1] = x[i] - t1;
                    y[i1] = y[i] - t2;
                    x[i] += t1;
                    y[i] += t2;
                }
                // Rotates the twiddle factor u by one step through a complex multiply.
                z = u1 * c1 - u2 * c2;
                u2 = u1 * c2 + u2 * c1;
                u1 = z;
            }
            // Half-angle formulas halve the step for the next stage; with dir 1 the sine is
            // negated.
            c2 = Math.sqrt((1.0 - c1) / 2.0);
            if (dir == 1) {
                c2 = -c2;
            }
            c1 = Math.sqrt((1.0 + c1) / 2.0);
        }

        // magnitudes, averaged with the previous spectrum and limited by the floor
        for (int i = 0; i < (windowSize / 2); i++) {
            double xa = x[i];
            xa = xa / scale;
            double ya = y[i];
            ya = ya / scale;


            // The new magnitude is averaged equally with the old one, so 0.2 then 0.4 gives 0.3.
            spectrum[i] = (spectrum[i] + (Math.sqrt(xa * xa + ya * ya))) / 2;

            if (spectrum[i] < floor) {
                spectrum[i] = floor;
            }
        }

        // The shared spectrum array is wrapped as is.
        lastModel = new SpectrumData(spectrum);
        return lastModel;
    }

    @Override
    public void onFileOpened(String filePath) {
        reset();
    }

    @Override
    public void onStateChanged(PlaybackState status) {
    }

    /**
     * reset() is needed because windowSize, scale and the window all depend on the flag.
     */
    @Override

    public void setLogScale(boolean logSwitch) {
        logScale = logSwitch;
        reset();
    }

    @Override
    public Object compute() throws Exception {
        return computeSpectrum();
    }
}
