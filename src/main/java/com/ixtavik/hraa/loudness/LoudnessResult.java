/*
 * Holds one set of loudness measurements: two current states, their peaks, integrated loudness,
 * loudness range, PLR figures and two integer histograms with their maxima and range indexes.
 * Values arrive through the full constructor or are taken from another instance by the copy
 * constructor. They are then only read back through getters, and nothing here computes them. The
 * five fields tagged with ReportControl carry a display name and a "dB" description.
 */
package com.ixtavik.hraa.loudness;

import com.ixtavik.hraa.report.ReportControl;

public class LoudnessResult {
	
	/**
	 * These two states carry no ReportControl tag. The values below are noted as LUFS, while their
	 * tags' descriptions read "dB".
	 */
	double mLoudness, sLoudness; // States (in LUFS)
	
	// Final Results (in LUFS)
	@ReportControl(name = "Max. M-Loudness:", description = "dB")
	double mLoudnessAbsolutePeak;
	
	@ReportControl(name = "Max. S-Loudness:", description = "dB")
	double sLoudnessAbsolutePeak;
	
	@ReportControl(name = "Integrated Loudness:", description = "dB")
	double integratedLoudness;
	
	@ReportControl(name = "Loudness Range:", description = "dB")
	double loudnessRange;
	
	@ReportControl(name = "PLR Avg.:", description = "dB")
	double plrAvg;
	
	// Arrays
	int [] luiHistogram;
	int [] lraHistogram;
	/**
	 * Stored as given; nothing here ties these maxima or indexes to the histogram lengths, so code
	 * that indexes the arrays with them must check bounds itself.
	 */
	int maxLUIHistogram, maxLRAHistogram;
	int lowerLRAIndex, upperLRAIndex;
	int lraValid;
	double plr;
	
	/**
	 * Parameter order differs from field order: each histogram is followed by its maximum, and plr
	 * precedes plrAvg at the end, so positional callers must follow this signature.
	 */
	public LoudnessResult(double mLoudness, double sLoudness, double mLoudnessAbsolutePeak, 
			double sLoudnessAbsolutePeak, double integratedLoudness, 
			double loudnessRange, int [] luiHistogram, int maxLUIHistogram, int [] lraHistogram,
			int maxLRAHistogram, int lowerLRAIndex, int upperLRAIndex, int lraValid, double plr, double plrAvg) {
		this.mLoudness = mLoudness;
		this.sLoudness = sLoudness;
		this.mLoudnessAbsolutePeak = mLoudnessAbsolutePeak;
		this.sLoudnessAbsolutePeak = sLoudnessAbsolutePeak;
		this.integratedLoudness = integratedLoudness;
		this.loudnessRange = loudnessRange;
		// The array is kept by reference, so later changes the caller makes to it show through
		// getLuiHistogram.
		this.luiHistogram = luiHistogram;
		this.maxLUIHistogram = maxLUIHistogram;
		this.lraHistogram = lraHistogram;
		this.maxLRAHistogram = maxLRAHistogram;
		this.lowerLRAIndex = lowerLRAIndex;
		this.upperLRAIndex = upperLRAIndex;
		this.lraValid = lraValid;
		this.plr = plr;
		this.plrAvg = plrAvg;
	}
	
	/**
	 * Copies every value through the getters. Because the getters return the arrays themselves,
	 * the new instance shares both histograms with the source, and a write into one is seen by the
	 * other. A null source throws NullPointerException.
	 */
	public LoudnessResult(LoudnessResult loudnessModel) {
		this(loudnessModel.getMLoudness(), loudnessModel.getSLoudness(), 
			loudnessModel.getMLoudnessAbsolutePeak(), loudnessModel.getSLoudnessAbsolutePeak(),
			loudnessModel.getIntegratedLoudness(), loudnessModel.getLoudnessRange(),
			loudnessModel.getLuiHistogram(), loudnessModel.getMaxLUIHistogram(),
			loudnessModel.getLraHistogram(), loudnessModel.getMaxLRAHistogram(), 
			loudnessModel.getLowerLRAIndex(), loudnessModel.getUpperLRAIndex(),
			loudnessModel.getLraValid(), loudnessModel.getPlr(), loudnessModel.getPlrAvg());
	}

	/**
	 * @return the mLoudness
	 */
	public double getMLoudness() { return mLoudness; }
	
	/**
	 * @return the sLoudness
	 */
	public double getSLoudness() { return sLoudness; }
	
	/**
	 * @return the mLoudnessAbsolutePeak
	 */
	public double getMLoudnessAbsolutePeak() { return mLoudnessAbsolutePeak; }
	
	/**
	 * @return the sLoudnessAbsolutePeak
	 */
	public double getSLoudnessAbsolutePeak() { return sLoudnessAbsolutePeak; }
	
	/**
	 * @return the integratedLoudness
	 */
	public double getIntegratedLoudness() { return integratedLoudness; }
	
	/**
	 * @return the loudnessRange
	 */
	public double getLoudnessRange() { return loudnessRange; }
	
	/**
	 * @return the luiHistogram
	 */
	public int[] getLuiHistogram() { return luiHistogram; }
	
	/**
	 * @return the maxLUIHistogram
	 */
	public int getMaxLUIHistogram() { return maxLUIHistogram; }
	
	/**
	 * @return the lraHistogram
	 */
	public int[] getLraHistogram() { return lraHistogram; }
	
	/**
	 * @return the maxLRAHistogram
	 */
	public int getMaxLRAHistogram() { return maxLRAHistogram; }
	
	/**
	 * @return the lowerLRAIndex
	 */
	public int getLowerLRAIndex() { return lowerLRAIndex; }
	
	/**
	 * @return the upperLRAIndex
	 */
	public int getUpperLRAIndex() { return upperLRAIndex; }
	
	/**
	 * @return the lraValid
	 */
	public int getLraValid() { return lraValid; }
	
	/**
	 * @return the plr
	 */
	public double getPlr() { return plr; }
	
	/**
	 * @return the plrAvg
	 */
	public double getPlrAvg() { return plrAvg; }
}
