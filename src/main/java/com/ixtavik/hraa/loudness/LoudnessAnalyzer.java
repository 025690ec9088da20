/*
 * Measures the loudness of stereo audio one frame at a time. Each analyzeFrame call runs the
 * shared sample model's left and right channels through a four-stage K-weighting filter, takes the
 * frame's mean square power and peak, and averages them over ring buffers of the last 8 and 60
 * frames to get momentary and short-term loudness. updateHistograms puts those values into 0.1 dB
 * histograms and recomputes integrated loudness and loudness range from them, and a
 * peak-to-loudness ratio is tracked alongside. Most working state is static, so every instance
 * shares it. reset runs from the constructor and on file-open and reset events; it clears that
 * state and rebuilds the filter for the current sample rate.
 */
package com.ixtavik.hraa.loudness;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.AbstractModule;
import com.ixtavik.hraa.analysis.module.SharedState;
import com.ixtavik.hraa.analysis.module.SubjectAnnotation;
import com.ixtavik.hraa.report.Reportable;
import com.ixtavik.hraa.system.FileOpenListener;
import com.ixtavik.hraa.system.ResetListener;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.PlaybackStateListener;

@SubjectAnnotation(subject = ModuleHub.Subject.Loudness)
public class LoudnessAnalyzer extends AbstractModule implements Reportable, FileOpenListener, PlaybackStateListener, ResetListener {
		
	/**
	 * analyzeFrame calls this with stages 1 to 4: stages 1 and 2 read the raw channels, and stages
	 * 3 and 4 refilter their output in place.
	 */
	KWeightingFilter filter;
		
	private LoudnessResult result;
	
	/// Source state
	SharedState source;
	
	// Temp Arrays
	static double [] leftSamples = new double [19200];
	/**
	 * Filtered left and right frames; analyzeFrame writes frameSize samples into each, so a frame
	 * must not exceed 19200 samples.
	 */
	static double [] rightSamples = new double [19200];
	/**
	 * Ring of the last 8 frame powers, averaged into momentary loudness.
	 */
	static double [] momentaryBuffer = new double [8];
	/**
	 * Ring of the last 60 frame powers, averaged into short-term loudness.
	 */
	static double [] shortTermBuffer = new double [60];
	/**
	 * Ring of the last 8 frame peaks, averaged before conversion to dB.
	 */
	static double [] peakBuffer = new double [8];
	
	// Counters
	static int peakIndex = 0;
	static int momentaryIndex = 0;
	static int shortTermIndex = 0;
		
	// Histograms:
	static int [] lraHistogram = new int [800];
	/**
	 * Bin i stands for (i/10) - 70 dB, so bins 0 to 750 cover -70 to +5 dB in 0.1 dB steps.
	 */
	static int [] luiHistogram = new int [800];
	
	// Results
	static double integratedLoudness, loudnessRange, maxMLoudness, maxSLoudness;
	
	/**
	 * plrSum adds linear ratios and plrCount counts them; plrAvg converts their mean back to dB.
	 */
	private double plr, plrSum, plrCount, plrAvg;
	
	static int sampleRate, channels;
	static int maxLUIHistogramCount;
	static int maxLRAHistogramCount;
	/**
	 * Incremented on every frame whose value is not added to the histogram; updates begin once
	 * these exceed 7 and 59, when the ring buffers hold real data.
	 */
	static int sWarmupCount, mWarmupCount;
	
	/**
	 * Histogram bins of the 10% and 95% points of the gated short-term distribution, or -1 when
	 * none is found.
	 */
	private static int lowerLRAIndex, upperLRAIndex;
	
	private static int lraValid=0;
	
	private static int plrWarmupCount = 0;
	
		
	public LoudnessAnalyzer() {
		// Must be set before reset, which reads the sample rate and channel count from it.
		source = getSharedState();
		reset();
	}

	private void reset() {
		
		AudioInfo metaInformation = source.getMetaInformation();
				
		sampleRate = metaInformation.getSampleRate();
		channels = metaInformation.getChannelCount();
		
		filter = new KWeightingFilter(sampleRate);
		integratedLoudness = -60.0d;
		maxSLoudness = -60.0;
		maxMLoudness = -60.0;
		loudnessRange = 0.0;
		plrSum = 0.0d;
		plrCount = 0.0d;
		plrWarmupCount = 0;
		int index;
		for(index =0; index <800; index++) {
			luiHistogram[index] = 0;
			lraHistogram[index] = 0;
		}
		
		for(index=0; index<8; index++) {
			peakBuffer[index] = 0.0;
			momentaryBuffer[index] = 0.0;
		}
		
		for(index = 0; index < 60; index++) {
			shortTermBuffer[index] = 0;
		}
		shortTermIndex = 0;
		momentaryIndex = 0;
		peakIndex = 0;
		
		sWarmupCount = 0;
		mWarmupCount = 0;
		
		lraValid = 0;
		
	}

	public void finish() {/* Nothing to do here */}

	/**
	 * Example: mLoudness -23.0 lands in bin round(10 * 47) = 470. Both totals are rebuilt from the
	 * whole histogram on each call.
	 */
	public static void updateHistograms(double mLoudness, double sLoudness) {
		// Calculate Integrated Loudness using two pass technique:
		// ------------------------------------------------------------------------------
		double integratedAveragePower, lraAveragePower;
		if((mLoudness >= -70.0) && (mLoudness <= 5) && (mWarmupCount > 7)) {
			int indexH = (int) Math.round(10*(mLoudness+70.0));
			luiHistogram[indexH]++;
			int i=0;
			double L, L2;
			int counterHistogram = 0;
			integratedAveragePower = 0;
			maxLUIHistogramCount = 1;
			for(i=0; i < 751; i++) {
				L = (i/10.0d) - 70.0d;
				L2 = Math.pow(10.0, (L/10.0));
				
				counterHistogram += luiHistogram[i];
				integratedAveragePower += luiHistogram[i] * L2 ;
				
				if(maxLUIHistogramCount < luiHistogram[i] )
					maxLUIHistogramCount = luiHistogram[i];
			}
			// The bin just incremented lies within 0 to 750, so counterHistogram is at least 1
			// here.
			integratedAveragePower /= counterHistogram;
			integratedAveragePower = 10 * Math.log10(integratedAveragePower);
			
			// Relative gate: if the first-pass average is -20 dB, the threshold is -30 dB and the
			// second pass starts at bin 400.
			double rel10dBThreshold = integratedAveragePower - 10.0;
			if(rel10dBThreshold < -70.0) {
				rel10dBThreshold = -70.0;
			}
			
			indexH = (int) Math.round(10.0 * (rel10dBThreshold+70.0));
			integratedLoudness = 0.0;
			counterHistogram = 0;
			for(i = indexH ; i < 751; i++) {
				L = (i/10.0d) - 70.0d;
				L2 = Math.pow(10.0, (L/10.0));
				
				counterHistogram += luiHistogram[i];
				integratedLoudness += luiHistogram[i] * L2;
			}
			integratedLoudness /= counterHistogram;
			integratedLoudness = 10 * Math.log10(integratedLoudness);    		
			
		} else {
			mWarmupCount++;
		}
		
		
		
		// Short Term Loudness histogram
		// ------------------------------------------------------------------------------
		if((sLoudness >= -70.0) && (sLoudness <= 5.0) && (sWarmupCount > 59)) {
			
			lraValid = 1;
			
			int indexH = (int) Math.round(10 * (sLoudness+70.0));
			lraHistogram[indexH] = lraHistogram[indexH]+1;

			int i=0;
			double L;
			double L2;
			int counterHistogram = 0;
			lraAveragePower = 0;
			maxLRAHistogramCount = 1;
			for(i=0; i<751; i++) {
				L = (i/10.0d) - 70.0d;
				L2 = Math.pow(10.0, (L/10.0));
				
				counterHistogram += lraHistogram[i];
				lraAveragePower += lraHistogram[i] * L2 ;
				
				if(maxLRAHistogramCount < lraHistogram[i] )
					maxLRAHistogramCount = lraHistogram[i];
			}
			lraAveragePower /= counterHistogram;
			lraAveragePower = 10 * Math.log10(lraAveragePower);
			
			// Calculate Loudness Range
			// --------------------------------------------------------------------------------
			
			double rel20dBThreshold = lraAveragePower - 20.0;
			// The LRA gate sits 20 dB below the short-term average and is never below the -70 dB
			// floor.
			if(rel20dBThreshold < -70.0 ) {
				rel20dBThreshold = -70.0;
			}

			indexH = (int) Math.round(10 * (rel20dBThreshold + 70.0));
			counterHistogram = 0;
			for(i=indexH; i<751; i++) {
				counterHistogram = counterHistogram + lraHistogram[i];
			}

			int cumulative = 0;
			lowerLRAIndex = -1;
			upperLRAIndex = -1;
			// Example with 20 gated values: lower is the bin where the cumulative count reaches 3
			// (2/20 is not above 0.10), and upper is where it reaches 20 (19/20 is not above
			// 0.95).
			for(i=indexH; i<751; i++) {
				cumulative = cumulative + lraHistogram[i];
				if((((double)cumulative / counterHistogram) > 0.10d) 
						&& (lowerLRAIndex == -1)) {
					lowerLRAIndex = i;
				}
				if(((double)cumulative / counterHistogram) > 0.95d 
					&& (upperLRAIndex == -1)) {
					upperLRAIndex = i;
				}
			}

			double lowerdB = (lowerLRAIndex/10d) - 70.0d;
			double upperdB = (upperLRAIndex/10d) - 70.0d;

			// Bins 300 and 450 give -40 and -25 dB, so the range is 15 dB.
			loudnessRange = upperdB - lowerdB;
			
		} else {
			sWarmupCount++;
		}
	}
	
	
	public LoudnessResult analyzeFrame() throws Exception {
		
	  Thread.currentThread().setName(getClass().getSimpleName());
			
	  Model sampleModel  = source.getSampleModel();
  
	  // The frame length comes from the left channel; the right channel is filtered with the same
	  // length.
	  int frameSize = sampleModel.getLeftSamples().length;
    
	  // Do the K Filter
	  filter.filterSamples(1, sampleModel.getLeftSamples(), leftSamples, frameSize);
	  filter.filterSamples(2, sampleModel.getRightSamples(), rightSamples, frameSize);
	  
	  filter.filterSamples(3, leftSamples, leftSamples, frameSize);
	  filter.filterSamples(4, rightSamples, rightSamples, frameSize);
	  
	  
	  double rPeak = 0.0, lPeak = 0.0, peak, 
	    sumr = 0.0, suml = 0.0, loud, mLoudness, sLoudness, sumlr, ltmp, rtmp, labs, rabs;
	  int index;
	  for(index = 0; index < frameSize; index++) {
	    ltmp = leftSamples[index];
	    rtmp = rightSamples[index];
	    suml = suml + ltmp * ltmp;
	    sumr = sumr + rtmp * rtmp;
	    labs = Math.abs(ltmp);
	    rabs = Math.abs(rtmp);
	    if(lPeak < labs) {
	      lPeak = labs;
	    }
	    if(rPeak < rabs) {
	      rPeak = rabs;
	    }
	  }
	  
	  
	  // Sum of the two channels' mean squares, since suml and sumr are each divided by frameSize
	  // only once.
	  sumlr = (suml + sumr) / frameSize;
	  
	  // lPeak now holds the larger of the two channel peaks.
	  if(lPeak < rPeak) {
	    lPeak = rPeak;
	  }
	  
	  peakBuffer[peakIndex] = lPeak;
	  peakIndex++;
	  if(peakIndex > 7) 
	    peakIndex = 0;
	    
	  peak = 0.0d;
	  for(index=0; index<8; index++) {
	    peak = peak + peakBuffer[index];
	  }
	  peak /= 8.0;
	 
	  if(peak > 0.0) {
	    // Example: an averaged peak of 0.5 gives about -6.02 - 0.691 = -6.71 dB.
	    peak = (20.0 * Math.log10(peak) ) -  0.691 ;
	  } else {
	    peak = -60.0d;
	  }
	  
	  if(peak < -60.0d)
	    peak = -60.0d; 
	    
	  // Calculate Momentary Loudness over the last 8 frames
	  // ------------------------------------------
	  
	  momentaryBuffer[momentaryIndex] = sumlr;
	  momentaryIndex++;
	  if(momentaryIndex > 7) 
	    momentaryIndex = 0;
	  loud = 0.0;    
	  for(index = 0; index < 8; index++) {
	    loud = loud + momentaryBuffer[index];
	  }
	  loud /= 8.0;
	    
	  if(loud > 0.0) {
	    // Example: a mean power of 0.01 gives -20 - 0.691 = -20.691 dB.
	    mLoudness = (10.0 * Math.log10(loud)) - 0.691;
	  } else {
	    // -90 is below the histogram's -70 floor, so silent frames are never counted.
	    mLoudness = -90.0;
	  }
	  
	  // Calculate Short Term Loudness over the last 60 frames
	  // ---------------------------------------------------
	  shortTermBuffer[shortTermIndex] = sumlr;    
	  shortTermIndex++;
	  if(shortTermIndex > 59)
	    shortTermIndex = 0;
	  loud = 0.0d;
	  for(index=0; index<60; index++) {
	    loud = loud + shortTermBuffer[index];
	  }
	  loud /= 60.0;
	  
	  if(loud > 0.0) {
	    sLoudness = (10.0 * Math.log10(loud)) - 0.691;
	  } else {
	    sLoudness = -90.0;
	  }
	  
	  // Update Histograms
	  // -----------------
	  
	  updateHistograms(mLoudness, sLoudness);
	  
	  
	  // Clamped only after updateHistograms, so the histograms see unclamped values.
	  if(mLoudness < -60.0)
	    mLoudness = -60.0d;
	  if(sLoudness < -60.0)
	    sLoudness = -60.0d;
	      
	  // Calculate PLR:
	  plr = peak - mLoudness;
	  
	  if(plr < 0.0) {
	    plr = 0.0d;
	  }
	  
	  // The first 8 frames report PLR 0 and stay out of the average while the peak and momentary
	  // rings fill.
	  if(plrWarmupCount < 8) {
	    plrWarmupCount++;
	    plr = 0.0;
	  } else {
	    // Averaging is done in linear terms: PLRs of 6 and 0 dB give (1.995 + 1) / 2 = 1.4975, or
	    // about 3.51 dB.
	    plrSum += Math.pow(10.0, plr/20.0);
	    plrCount++;
	    if(plrSum > 0.0) {
	      plrAvg = 20 * Math.log10(plrSum/plrCount);
	    } else {
	      plrAvg = 0.0;
	    }
	  }
	  // Maxima use the clamped values, so they never drop below -60.
	  if(maxMLoudness < mLoudness) {
	    maxMLoudness = mLoudness;
	  }
	  if(maxSLoudness < sLoudness) {
	    maxSLoudness = sLoudness;
	  }
	  
	  if(integratedLoudness < -60.0) {
	    integratedLoudness = -60.0;
	  }
		
	  // Result Transfer Object:
		result = new LoudnessResult(mLoudness, sLoudness, maxMLoudness, maxSLoudness, integratedLoudness, 
				loudnessRange, luiHistogram, maxLUIHistogramCount,
				lraHistogram, maxLRAHistogramCount, lowerLRAIndex, upperLRAIndex, lraValid, plr, plrAvg);
			
		// Kept so that getLastResult and getValue return this frame's result.
		return result;

	}

	@Override
	public void onFileOpened(String filePath) {
		// A newly opened file may have a different sample rate, so all state and the filter are
		// rebuilt.
		reset();
		
	}

	@Override
	public void onStateChanged(PlaybackState state) {
		// finish has an empty body, so stopping leaves all accumulated state in place.
		if(state==PlaybackState.STOPPED) {
			finish();
		}
		
	}

	@Override
	public void onReset() {
		reset();
	}

  public LoudnessResult getLastResult() {
    return result;
  }

	@Override
	public Object compute() throws Exception {
	  // Each compute call analyzes one frame and advances all ring buffers and histograms.
	  return analyzeFrame();
	}

	@Override
	public Object getValue() {
		return getLastResult();
	}
	
	
}
