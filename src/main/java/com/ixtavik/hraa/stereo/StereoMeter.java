package com.ixtavik.hraa.stereo;

import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.AbstractModule;
import com.ixtavik.hraa.analysis.module.SharedState;
import com.ixtavik.hraa.analysis.module.SubjectAnnotation;
import com.ixtavik.hraa.system.FileOpenListener;
import com.ixtavik.hraa.system.ResetListener;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.PlaybackStateListener;

@SubjectAnnotation(subject = ModuleHub.Subject.StereoMeter)
/**
 * This is an implementation of M-S algorithm for stereo meters.
 */
public class StereoMeter extends AbstractModule implements FileOpenListener, PlaybackStateListener, ResetListener {

    private static final double INV_SQRT2 = 1d / Math.sqrt(2); // energy preserving scaler

    private static final double SCALE_CORR = 0.004;  // correlation smoothing step
    private static final int BUFFER_SIZE = 5000; // max buffer
    private static final int MS_CORR_SIZE = 100; // to keep delay arm of 100 elements

    /**
     * These arrays and the indices below are static, so they are shared by every instance, and
     * clearing any one meter clears them for all.
     */
    private static final double[] sideSignal = new double[BUFFER_SIZE]; // MS Side
    private static final double[] midSignal = new double[BUFFER_SIZE]; // MS Mid
    private static final double[] timeAxis = new double[BUFFER_SIZE]; // time axis

    private final double[] leftBuffer = new double[BUFFER_SIZE]; // left arm
    private final double[] rightBuffer = new double[BUFFER_SIZE]; // right
    private final double[] sideHistory = new double[MS_CORR_SIZE];     // MS side correlation arm
    private final double[] sideHistoryOrdered = new double[MS_CORR_SIZE];

    // rolling indices
    private static int writeIndex = 0; // write index
    private static int readIndex; // read index
    private static int historyIndex = 0; // stereo correlation meter rolling

    private static double correlation = 0d;

    public StereoMeter() {
        clearBuffers();
    }


    private void clearBuffers() {
        // historyIndex is not reset, but the history is zeroed, so its position does not matter.
        correlation = 0;
        writeIndex = 0;
        for (int i = 0; i < BUFFER_SIZE; i++) {
            sideSignal[i] = 0;
            midSignal[i] = 0;
            leftBuffer[i] = 0;
            rightBuffer[i] = 0;
        }
        for (int i = 0; i < MS_CORR_SIZE; i++) {
            sideHistory[i] = 0;
            sideHistoryOrdered[i] = 0;
        }
    }

       /**
     * Reset the meter.
     */
    public void reset() {
        clearBuffers();
    }

   /**
     * Computes the side and mid signals, the side history and the smoothed
     * stereo correlation for the meter.
     */
    public StereoModel computeMeter()
            throws Exception {

        // name the thread after the module
        Thread.currentThread().setName(this.getClass().getSimpleName());

        double l, r;
        double sideSum = 0d;
        double timeStep;
        double time = 0;
        double corrSum = 0;

        // get state container
        SharedState sharedState = getSharedState();

        // get the signals - unencapsulate them
        Model sampleModel = sharedState.getSampleModel();

        // too few samples, nothing to compute
        if (sampleModel.getSampleCount() < 500) {
            // Callers must handle null for blocks of fewer than 500 samples.
            return null;
        }

        final int data_length = sampleModel.getLeftSamples().length;
        // Decimates to about 500 points per block, e.g. 2000 samples give step 4 and 500 entries,
        // and 1999 gives step 3 and 667 entries.
        final int step = data_length / 500;

        for (int i = 0; i < data_length; i += step) {
            leftBuffer[writeIndex] = sampleModel.getLeftSamples()[i];
            rightBuffer[writeIndex] = sampleModel.getRightSamples()[i];
            writeIndex++;
            if (writeIndex >= BUFFER_SIZE) {
                writeIndex = 0;
            }
        }

        // After the writes, writeIndex points at the oldest entry in the ring.
        readIndex = writeIndex;  // start reading at the oldest sample

        // fixed time step, not derived from the sample rate
        timeStep = 0.0002;

        for (int i = 0; i < BUFFER_SIZE; i++) {

            // calculate mid, side
            sideSignal[i] = -INV_SQRT2 * (leftBuffer[readIndex] - rightBuffer[readIndex]);
            // Both signals are negated and scaled by 1/√2: mid = -(L+R)/√2, side = (R-L)/√2.
            midSignal[i] = -INV_SQRT2 * (leftBuffer[readIndex] + rightBuffer[readIndex]);

            readIndex++;
            if (readIndex >= BUFFER_SIZE) {
                readIndex = 0;
            }

            // calculate time
            time += timeStep;
            timeAxis[i] = time;

        }

        // mean stereo correlation
        for (int i = 0; i < data_length; i++) {
            // take input
            l = sampleModel.getLeftSamples()[i];
            r = sampleModel.getRightSamples()[i];

            // count which channel is louder
            if (Math.abs(r) > Math.abs(l)) {
                // This counts which channel is louder rather than summing levels, so after
                // division sideSum lies in -1..1 and is positive when the right channel is louder
                // more often.
                sideSum++;
            } else if (Math.abs(r) < Math.abs(l)) {
                sideSum--;
            }

            // continuous stereo correlation
            if (l > 0) {
                // Only signs are correlated, e.g. L=0.3 and R=-0.1 give -1, and a zero sample adds
                // nothing.
                l = 1.0;
            } else if (l < 0) {
                l = -1.0;
            }
            if (r > 0) {
                r = 1.0;
            } else if (r < 0) {
                r = -1.0;
            }
            corrSum += (l * r);
        }
        corrSum /= data_length;  // mean correlation in -1..1
        sideSum /= data_length;

        // stereo side array
        sideHistory[historyIndex] = sideSum;
        historyIndex++;

        if (historyIndex >= MS_CORR_SIZE) {
            historyIndex = 0;
        }

        // After the increment historyIndex points at the oldest entry.
        int historyRead = historyIndex;
        // order the history oldest first for the graph
        for (int i = 0; i < MS_CORR_SIZE; i++) {
            sideHistoryOrdered[i] = sideHistory[historyRead];
            if (++historyRead >= MS_CORR_SIZE) {
                historyRead = 0;
            }
        }

        /* Slow down correlation */
        if (correlation < corrSum) {
            // Moves at most 0.004 per call, so going from 0 to 1 takes 250 calls.
            correlation += SCALE_CORR;
        }

        // Both checks run in turn, so a step that would pass the target is taken back in the same
        // call.
        if (correlation > corrSum) {
            correlation -= SCALE_CORR;
        }

        if (correlation < -1.0) {
            correlation = -1.0;
        }

        if (correlation > 1.0) {
            correlation = 1.0;
        }

        return new StereoModel(BUFFER_SIZE, timeAxis, sideSignal, midSignal, correlation, sideHistoryOrdered);
    }

    @Override
    public void onFileOpened(String filePath) {
        clearBuffers();
    }

    @Override
    public void onStateChanged(PlaybackState status) {
        // Only STOPPED clears the buffers; other states leave them untouched.
        if (status == PlaybackState.STOPPED) {
            reset();
        }
    }

    @Override
    public void onReset() {
        clearBuffers();
    }

    @Override
    public Object compute() throws Exception {
        return computeMeter();
    }
}
