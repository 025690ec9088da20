/*
 * Measures stereo levels for each sample frame: sample peak, RMS over an 8-frame window,
 * integrated RMS, crest factor, peak hold with a falling release, and the same figures for mid and
 * side. computeReading takes the current frame from the shared state's sample model. At some
 * sample rates it first oversamples the frame through process, by zero-stuffing and FIR filtering,
 * and then folds the results into histories and accumulators. reset runs at construction, on file
 * open and on reset; it reloads sample rate and bit depth from the shared metadata and clears all
 * measurement state, while a STOPPED playback state clears only peaks and holds. Most state is
 * static, so every instance shares it.
 */
package com.ixtavik.hraa.meter;

import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.AbstractModule;
import com.ixtavik.hraa.analysis.module.SharedState;
import com.ixtavik.hraa.analysis.module.SubjectAnnotation;
import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.gui.view.event.MidSideListener;
import com.ixtavik.hraa.report.Reportable;
import com.ixtavik.hraa.system.FileOpenListener;
import com.ixtavik.hraa.system.ResetListener;
import com.ixtavik.hraa.system.state.PlaybackEvent;
import com.ixtavik.hraa.system.state.PlaybackEventHandler;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.PlaybackStateListener;

@SubjectAnnotation(subject = ModuleHub.Subject.Levels)
public class LevelMeter extends AbstractModule implements Reportable, MidSideListener, FileOpenListener, PlaybackEventHandler,
		PlaybackStateListener, ResetListener
{
	/**
	 * Each buffer holds 240 * 16 * 5 = 19200 values and process fills numSamples * upSampling of
	 * them, so the four-times path (2 * frameSize input samples into a second 2x pass) fits frames
	 * of up to 4800 samples.
	 */
	static double[] upBufferL = new double[240 * 16 * 5];
	static double[] upBufferR = new double[240 * 16 * 5];
	static double[] firOutL = new double[240 * 16 * 5];
	static double[] firOutR = new double[240 * 16 * 5];
	/**
	 * Circular 8-slot histories of per-frame mean squares, written at histIndex, which wraps from
	 * 7 back to 0.
	 */
	static double[] rmsLeftHist = new double[8];
	static double[] rmsRightHist = new double[8];
	static double[] rmsMidHist = new double[8];
	static double[] rmsSideHist = new double[8];
	static double[] scratch60 = new double[60];

	// Crest factor history
	static double[] crestHist = new double[8];    // recent peak/RMS ratios (8 frames)
	static int histIndex = 0;

	/**
	 * Held and maximum peaks are in dB and use -60 as the floor.
	 */
	static double peakHoldL;
	static double peakHoldR;
	static double peakHoldMid;
	static double peakHoldSide;
	static double maxPeakL;
	static double maxPeakR;
	static double maxPeakMid;
	static double maxPeakSide;
	/**
	 * A hold time grows by 0.005 each reading without a new peak and is subtracted after the
	 * reading, so the fall speeds up: after k such readings the hold has dropped 0.005 * k(k+1)/2
	 * dB, e.g. 1.05 dB after 20.
	 */
	static double holdTimeL = 0;
	static double holdTimeR = 0;
	static double holdTimeMid = 0;
	static double holdTimeSide = 0;
	static double crestSum = 0.0;    // running sum of crest factors
	static double crestDb;           // crest factor averaged in dB
	static double sumRmsLeft = 0.0;   // integrated RMS accumulator
	static double sumRmsRight = 0.0;
	static double sumRmsMid = 0.0;
	static double sumRmsSide = 0.0;
	static final double ballisticFactor = Math.pow(10, 0.0025);
	static long frameCount = 0;       // frames processed since last reset
	static int sampleRate;
	static int bitDepth;
	/**
	 * The zero-stuffing phase is static and is not cleared when process returns, so it carries
	 * into the next call.
	 */
	static int upPhase = 0;
	static int activeCountL = 0;
	static int activeCountR = 0;
	static int crestWarmup = 0;       // skip accumulating crest during history fill
	/**
	 * Starts at 1 and is incremented after each division, so it equals the number of crest values
	 * summed at the moment crestDb is computed.
	 */
	static int crestCount = 1;         // avoid divide-by-zero in crest average
	/**
	 * Zero-padded binary magnitude of the first sample of the latest frame, set by
	 * updateSampleBits.
	 */
	String leftBits = "";
	String rightBits = "";
	private LevelsModel lastReading;
	// Mid/Side toggle
	private boolean midSide = false;
	SharedState sharedState;
	private boolean leftNegative = false;
	private boolean rightNegative = false;
	FirFilter firFilter = new FirFilter();

	public LevelMeter()
	{
		super();
		// sharedState must be set before reset, which reads the metadata from it.
		sharedState = getSharedState();
		reset();
	}

	/**
	 * Writes numSamples * upSampling values into upBufferL/R, where each input sample is followed
	 * by upSampling - 1 zeros, then FIR-filters both channels into firOutL/R. Left passes 2 *
	 * filter and right passes 2 * filter + 1 as the first argument, so filter 1 gives 2 and 3.
	 */
	public void process(int upSampling, int filter, int numSamples, double[] lSample, double[] rSample)
	{
		int n = 0;

		// an input sample is consumed only on phase 0, the other phases are zero-stuffed
		int i = 0;
		while (i < numSamples)
		{
			if (upPhase == 0)
			{
				upBufferL[n] = lSample[i];
				upBufferR[n] = rSample[i];
				i++;
			}
			else
			{
				upBufferL[n] = 0;
				upBufferR[n] = 0;
			}

			n++;
			upPhase++;
			if (upPhase == upSampling)
			{
				upPhase = 0;
			}
		}

		firFilter.applyFir(2 * filter, filter, upBufferL, firOutL, numSamples * upSampling);
		firFilter.applyFir(2 * filter + 1, filter, upBufferR, firOutR, numSamples * upSampling);
	}

	/**
	 * The sample rate read here selects the oversampling branch in computeReading, and the bit
	 * depth sets the width of the bit strings.
	 */
	private void reset()
	{
		firFilter = new FirFilter();
		AudioInfo metaInformation = sharedState.getMetaInformation();
		LevelMeter.sampleRate = metaInformation.getSampleRate();
		LevelMeter.bitDepth = metaInformation.getBitDepth().getBits();
		maxPeakSide = -60.0;
		maxPeakMid = -60.0;
		maxPeakR = -60.0;
		maxPeakL = -60.0;
		peakHoldSide = -60;
		peakHoldMid = -60.0;
		peakHoldR = -60.0;
		peakHoldL = -60.0;
		activeCountR = 0;
		activeCountL = 0;
		crestSum = 0.0;
		crestCount = 1;
		upPhase = 0;
		histIndex = 0;
		sumRmsSide = 0.0;
		sumRmsMid = 0.0;
		sumRmsRight = 0.0;
		sumRmsLeft = 0.0;
		frameCount = 0;
		crestWarmup = 0;

		// Clear buffers to zero
		for (int i = 0; i < 240 * 16 * 5; i++)
		{
			upBufferL[i] = 0.0;
			upBufferR[i] = 0.0;
			firOutR[i] = 0.0;
			firOutL[i] = 0.0;
		}
		for (int i = 0; i < 8; i++)
		{
			rmsLeftHist[i] = 0.0;
			rmsRightHist[i] = 0.0;
			rmsMidHist[i] = 0.0;
			rmsSideHist[i] = 0.0;
			crestHist[i] = 0.0;
		}
		for (int i = 0; i < 60; i++)
		{
			scratch60[i] = 0.0;
		}
	}

	/**
	 * Clears only maxima, holds and hold times; RMS accumulators, histories and crest state are
	 * kept.
	 */
	private void resetPeakHolds()
	{
		this.maxPeakR = -60;
		this.maxPeakL = -60;
		this.peakHoldR = -60;
		this.peakHoldL = -60;
		this.maxPeakSide = -60;
		this.maxPeakMid = -60;
		this.peakHoldSide = -60;
		this.peakHoldMid = -60;
		this.holdTimeR = 0;
		this.holdTimeL = 0;
		this.holdTimeSide = 0;
		this.holdTimeMid = 0;
	}

	/**
	 * Scales each magnitude by 2^(bitDepth - 1) and renders it in binary, e.g. 0.5 at 16 bits
	 * gives 16384 and "0100000000000000". The sign is kept in separate flags, and depths other
	 * than 16, 24, 32 or 64 leave the previous strings in place.
	 */
	void updateSampleBits(double lcd, double rcd)
	{
		long lc = (long) (Math.abs(lcd) * Math.pow(2, bitDepth - 1));
		long rc = (long) (Math.abs(rcd) * Math.pow(2, bitDepth - 1));

		if (lcd < 0)
		{
			this.leftNegative = true;
		}
		else
		{
			this.leftNegative = false;
		}

		if (rcd < 0)
		{
			this.rightNegative = true;
		}
		else
		{
			this.rightNegative = false;
		}

		if (LevelMeter.bitDepth == 16)
		{
			leftBits = String.format("%16s", Long.toBinaryString(lc)).replace(" ", "0");
			rightBits = String.format("%16s", Long.toBinaryString(rc)).replace(" ", "0");
		}
		else if (LevelMeter.bitDepth == 24)
		{
			leftBits = String.format("%24s", Long.toBinaryString(lc)).replace(" ", "0");
			rightBits = String.format("%24s", Long.toBinaryString(rc)).replace(" ", "0");
		}
		else if (LevelMeter.bitDepth == 32)
		{
			leftBits = String.format("%32s", Long.toBinaryString(lc)).replace(" ", "0");
			rightBits = String.format("%32s", Long.toBinaryString(rc)).replace(" ", "0");
		}
		else if (LevelMeter.bitDepth == 64)
		{
			leftBits = String.format("%64s", Long.toBinaryString(lc)).replace(" ", "0");
			rightBits = String.format("%64s", Long.toBinaryString(rc)).replace(" ", "0");
		}
	}

	public LevelsModel computeReading() throws Exception
	{
		LevelsModel levelsModel;
		Thread.currentThread().setName(this.getClass().getSimpleName());
		double peakDetect = 0.0;
		final Model sampleModel = sharedState.getSampleModel();

		// The right channel is read with the same length as the left.
		int frameSize = sampleModel.getLeftSamples().length;
		this.updateSampleBits(sampleModel.getLeftSamples()[0], sampleModel.getRightSamples()[0]);

		int oversample = 0;
		// At 44.1 and 48 kHz there are two 2x passes, giving 4x; the second pass reads firOutL/R,
		// which process copies into upBuffer before it overwrites them. At 88.2 and 96 kHz there
		// is one 2x pass, and any other rate is measured unfiltered.
		if (sampleRate == 44100)
		{
			oversample = 4;
			process(2, 0, frameSize, sampleModel.getLeftSamples(), sampleModel.getRightSamples());
			process(2, 1, 2 * frameSize, firOutL, firOutR);
		}
		else if (sampleRate == 48000)
		{
			oversample = 4;
			process(2, 2, frameSize, sampleModel.getLeftSamples(), sampleModel.getRightSamples());
			process(2, 3, 2 * frameSize, firOutL, firOutR);
		}
		else if (sampleRate == 88200)
		{
			oversample = 2;
			process(2, 1, frameSize, sampleModel.getLeftSamples(), sampleModel.getRightSamples());
		}
		else if (sampleRate == 96000)
		{
			oversample = 2;
			process(2, 3, frameSize, sampleModel.getLeftSamples(), sampleModel.getRightSamples());
		}
		else
		{
			oversample = 1;
		}

		double rmsSide = 0.0;
		double rmsMid = 0.0;
		double rmsRight = 0.0;
		double rmsLeft = 0.0;
		double sidePeak = 0.0, midPeak = 0.0, rPeak = 0.0, lPeak = 0.0;
		if (oversample == 1)
		{
			for (int i = 0; i < frameSize; i++)
			{
				double sl = sampleModel.getLeftSamples()[i];
				double sr = sampleModel.getRightSamples()[i];
				double lt = Math.abs(sl);
				double rt = Math.abs(sr);
				if (lPeak < lt)
					lPeak = lt;
				if (rPeak < rt)
					rPeak = rt;
				rmsLeft += (sl * sl);
				rmsRight += (sr * sr);

				// Mid/Side: M = (L+R)/2, S = (L-R)/2
				double mid = (sl + sr) / 2.0;
				double side = (sl - sr) / 2.0;
				double mt = Math.abs(mid);
				double st = Math.abs(side);
				if (midPeak < mt) midPeak = mt;
				if (sidePeak < st) sidePeak = st;
				rmsMid += (mid * mid);
				rmsSide += (side * side);
			}

			rmsLeft = rmsLeft / frameSize;
			rmsRight = rmsRight / frameSize;
			rmsMid = rmsMid / frameSize;
			rmsSide = rmsSide / frameSize;
		}
		else
		{
			for (int i = 0; i < frameSize * oversample; i++)
			{
				// Scales each filtered value by the total upsampling factor (4 or 2) before
				// measuring peak and energy.
				double sl = oversample * firOutL[i];
				double sr = oversample * firOutR[i];
				double lt = Math.abs(sl);
				double rt = Math.abs(sr);
				if (lPeak < lt)
					lPeak = lt;
				if (rPeak < rt)
					rPeak = rt;
				rmsLeft += (sl * sl);
				rmsRight += (sr * sr);

				// Mid/Side
				double mid = (sl + sr) / 2.0;
				double side = (sl - sr) / 2.0;
				double mt = Math.abs(mid);
				double st = Math.abs(side);
				if (midPeak < mt) midPeak = mt;
				if (sidePeak < st) sidePeak = st;
				rmsMid += (mid * mid);
				rmsSide += (side * side);
			}

			rmsLeft = rmsLeft / (frameSize * oversample);
			rmsRight = rmsRight / (frameSize * oversample);
			rmsMid = rmsMid / (frameSize * oversample);
			rmsSide = rmsSide / (frameSize * oversample);
		}

		// Accumulate RMS for the integrated average
		sumRmsLeft += rmsLeft;
		sumRmsRight += rmsRight;
		sumRmsMid += rmsMid;
		sumRmsSide += rmsSide;
		frameCount++;

		// Store this frame in the 8-frame histories
		rmsLeftHist[histIndex] = rmsLeft;
		rmsRightHist[histIndex] = rmsRight;
		rmsMidHist[histIndex] = rmsMid;
		rmsSideHist[histIndex] = rmsSide;

		// Track the measurement for crest factor
		double peak = lPeak;
		double rms = rmsLeft;
		if (peak < rPeak) { peak = rPeak; rms = rmsRight; }
		rms = Math.sqrt(rms);
		if (rms > 0.0)
		{
			crestHist[histIndex] = peak / rms;
		}
		else
		{
			crestHist[histIndex] = 0.0;
		}

		// Circular buffer update
		histIndex++;
		if (histIndex > 7) histIndex = 0;

		// Crest factor — skip the first 8 frames while the histories fill
		double crest = 0.0;
		// Averages all 8 slots, so slots still at zero lower the value until the history has
		// filled.
		for (int i = 0; i < 8; i++)
		{
			crest += crestHist[i];
		}
		crest = crest / 8.0;
		if (crest > 0.001)
		{
			// The first 8 readings whose average is above 0.001 only advance the warmup and add
			// nothing to crestSum.
			if (crestWarmup < 8)
			{
				crestWarmup++;
			}
			else
			{
				crestSum += crest;
				// Takes the dB of the mean ratio, e.g. summed ratios of 12 over a count of 3 give
				// 4, or 12.04 dB.
				crestDb = 20.0 * Math.log10(crestSum / crestCount);
				crestCount++;
			}
			crest = 20.0 * Math.log10(crest);
		}
		else
		{
			crest = 0.0;
		}

		// Average RMS over 8 frames
		rmsSide = 0;
		rmsMid = 0;
		rmsRight = 0;
		rmsLeft = 0;
		for (int i = 0; i < 8; i++)
		{
			rmsLeft += rmsLeftHist[i];
			rmsRight += rmsRightHist[i];
			rmsMid += rmsMidHist[i];
			rmsSide += rmsSideHist[i];
		}
		rmsLeft = rmsLeft / 8.0;
		rmsRight = rmsRight / 8.0;
		rmsMid = rmsMid / 8.0;
		rmsSide = rmsSide / 8.0;

		rmsLeft = Math.sqrt(rmsLeft);
		rmsRight = Math.sqrt(rmsRight);
		rmsMid = Math.sqrt(rmsMid);
		rmsSide = Math.sqrt(rmsSide);

		// The 0.001 threshold is exactly -60 dB, so the -60 floor joins the log curve without a
		// step.
		if (rmsLeft > 0.001)
		{
			rmsLeft = 20.0 * Math.log10(rmsLeft);
		}
		else
		{
			rmsLeft = -60.0;
		}

		if (rmsRight > 0.001)
		{
			rmsRight = 20.0 * Math.log10(rmsRight);
		}
		else
		{
			rmsRight = -60.0;
		}

		if (rmsMid > 0.001) { rmsMid = 20.0 * Math.log10(rmsMid); } else { rmsMid = -60.0; }
		if (rmsSide > 0.001) { rmsSide = 20.0 * Math.log10(rmsSide); } else { rmsSide = -60.0; }

		if (lPeak > 0.001)
		{
			lPeak = 20.0 * Math.log10(lPeak);
		}
		else
		{
			lPeak = -60.0;
		}

		if (rPeak > 0.001)
		{
			rPeak = 20.0 * Math.log10(rPeak);
		}
		else
		{
			rPeak = -60.0;
		}

		if (midPeak > 0.001) { midPeak = 20.0 * Math.log10(midPeak); } else { midPeak = -60.0; }
		if (sidePeak > 0.001) { sidePeak = 20.0 * Math.log10(sidePeak); } else { sidePeak = -60.0; }

		// Oversampled peaks can rise above full scale; readings are capped at +3 dB.
		if (lPeak > 3.0)
		{
			lPeak = 3.0;
		}
		if (rPeak > 3.0)
		{
			rPeak = 3.0;
		}
		if (midPeak > 3.0) midPeak = 3.0;
		if (sidePeak > 3.0) sidePeak = 3.0;

		// Counts readings whose capped peak is above 0.05 dB.
		if (lPeak > 0.05)
		{
			activeCountL++;
		}
		if (rPeak > 0.05)
		{
			activeCountR++;
		}

		if (maxPeakL < lPeak)
			maxPeakL = lPeak;
		if (maxPeakR < rPeak)
			maxPeakR = rPeak;
		if (maxPeakMid < midPeak) maxPeakMid = midPeak;
		if (maxPeakSide < sidePeak) maxPeakSide = sidePeak;

		// A new peak restarts the hold time; otherwise it grows and the held
		// peak falls by it after each reading
		if (peakHoldL < lPeak)
		{
			peakHoldL = lPeak;
			holdTimeL = 0;
		}
		else
		{
			holdTimeL += 0.005;
		}

		if (peakHoldR < rPeak)
		{
			peakHoldR = rPeak;
			holdTimeR = 0;
		}
		else
		{
			holdTimeR += 0.005;
		}

		if (peakHoldMid < midPeak)
		{
			peakHoldMid = midPeak;
			holdTimeMid = 0;
		}
		else
		{
			holdTimeMid += 0.005;
		}

		if (peakHoldSide < sidePeak)
		{
			peakHoldSide = sidePeak;
			holdTimeSide = 0;
		}
		else
		{
			holdTimeSide += 0.005;
		}

		// Integrated RMS from the accumulators
		double rmsLeftAvgTMP = Math.sqrt(sumRmsLeft / frameCount);
		double rmsRightAvgTMP = Math.sqrt(sumRmsRight / frameCount);
		double rmsMidAvgTMP = Math.sqrt(sumRmsMid / frameCount);
		double rmsSideAvgTMP = Math.sqrt(sumRmsSide / frameCount);
		if (rmsLeftAvgTMP > 0.001) { rmsLeftAvgTMP = 20.0 * Math.log10(rmsLeftAvgTMP); } else { rmsLeftAvgTMP = -60.0; }
		if (rmsRightAvgTMP > 0.001) { rmsRightAvgTMP = 20.0 * Math.log10(rmsRightAvgTMP); } else { rmsRightAvgTMP = -60.0; }
		if (rmsMidAvgTMP > 0.001) { rmsMidAvgTMP = 20.0 * Math.log10(rmsMidAvgTMP); } else { rmsMidAvgTMP = -60.0; }
		if (rmsSideAvgTMP > 0.001) { rmsSideAvgTMP = 20.0 * Math.log10(rmsSideAvgTMP); } else { rmsSideAvgTMP = -60.0; }

		// The model is built before the hold decay, so it shows the held peak before this
		// reading's fall.
		levelsModel = new LevelsModel(lPeak, rPeak, peakHoldL, peakHoldR, maxPeakL, maxPeakR, activeCountL,
				activeCountR, rmsLeft, rmsRight, crest, crestDb, rmsLeftAvgTMP, rmsRightAvgTMP, leftBits, rightBits,
				leftNegative, rightNegative, midPeak, sidePeak, peakHoldMid, peakHoldSide, maxPeakMid,
				maxPeakSide, rmsMid, rmsSide, rmsMidAvgTMP, rmsSideAvgTMP);
		lastReading = levelsModel;

		// Applying the decay after the reading means the first reading after a new peak has a hold
		// time of 0 and loses nothing.
		peakHoldL = peakHoldL - holdTimeL;
		peakHoldR = peakHoldR - holdTimeR;
		peakHoldMid = peakHoldMid - holdTimeMid;
		peakHoldSide = peakHoldSide - holdTimeSide;

		return levelsModel;
	}

	@Override
	public void onFileOpened(String filePath)
	{
		reset();
	}

	@Override
	public void onStateChanged(PlaybackState state)
	{
		// Only STOPPED clears peaks and holds; other states leave all measurements in place.
		if (state == PlaybackState.STOPPED)
		{
			resetPeakHolds();
		}
	}

	@Override
	public void onReset()
	{
		reset();
	}

	public LevelsModel getLastReading()
	{
		return lastReading;
	}

	/**
	 * Returns true for every event.
	 */
	@Override
	public boolean allow(PlaybackEvent event, Object arg)
	{
		switch (event)
		{
			default:
				break;
		}
		return true;
	}

	@Override
	public void setMidSide(boolean ms) { this.midSide = ms; }

	/**
	 * Module entry point: each call computes and stores a new reading.
	 */
	@Override
	public Object compute() throws Exception { return computeReading(); }

	/**
	 * Returns the stored reading without computing a new one, or null before the first compute.
	 */
	@Override
	public Object getValue() { return getLastReading(); }

}
