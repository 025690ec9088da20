/*
 * Holds one snapshot of stereo level-meter readings: peaks, falling peaks, absolute peaks, RMS
 * values and averages for left, right, mid and side, plus crest values, two int counters, two bit
 * strings and two sign flags. Callers set every value at once through the 28-argument constructor
 * or copy another snapshot. Everything else in the class is plain getters. Fields marked with
 * ReportControl carry a report label plus a unit or alias.
 */
package com.ixtavik.hraa.meter;

import com.ixtavik.hraa.report.ReportControl;

public class LevelsModel {

	/**
	 * Fields are package-private and not final, so code in the meter package can change a snapshot
	 * after construction; other packages see it only through the getters.
	 */
	double leftPeak;
	double rightPeak;
	double leftFallingPeak;
	double rightFallingPeak;
	/**
	 * Only the annotated fields carry a ReportControl label; the description holds the unit, dB
	 * here for all but the two counters.
	 */
	@ReportControl(name = "TPL Left:", description = "dB")
	double leftAbsolutePeak;
	@ReportControl(name = "TPL Right:", description = "dB")
	double rightAbsolutePeak;
	@ReportControl(name = "TPL Mid:", description = "dB")
	double midAbsolutePeak;
	@ReportControl(name = "TPL Side:", description = "dB")
	double sideAbsolutePeak;

	@ReportControl(name = "RMS Left:", description = "dB")
	double rmsLeftAvg;
	@ReportControl(name = "RMS Right:", description = "dB")
	double rmsRightAvg;
	@ReportControl(name = "RMS Mid:", description = "dB")
	double rmsMidAvg;
	@ReportControl(name = "RMS Side:", description = "dB")
	double rmsSideAvg;
	@ReportControl(name = "CREST Avg.:", description = "dB")
	double crestAvg;

	/**
	 * These two int counters use an alias instead of a description, so no dB unit is attached.
	 */
	@ReportControl(name = "IS L/M:", aliases = "DSD")
	int leftIsCounter;
	@ReportControl(name = "IS R/S:", aliases = "DSD")
	int rightIsCounter;
	/**
	 * The instantaneous RMS, crest, bit strings and sign flags have no annotation, unlike the
	 * averaged values above.
	 */
	double rmsLeft;
	double rmsRight;
	double crest;
	String strBitLeft;
	String strBitRight;
	boolean leftSign;
	boolean rightSign;

	/**
	 * Mid and side repeat the left/right set of peak, falling peak and RMS values.
	 */
	double midPeak;
	double sidePeak;
	double midPeakFalling;
	double sidePeakFalling;

	double rmsMid;
	double rmsSide;


	/**
	 * Assigns each argument to its field unchanged, with no checks or derived values. The order is
	 * left/right pairs first, then the two sign flags, then the mid/side values; since most
	 * parameters are double, swapping two compiles silently, so callers and the copy constructor
	 * must keep this exact order.
	 */
	public LevelsModel(double lPeak, double rPeak,
			   double lFallingPeak, double rFallingPeak,
			   double lAbsolutePeak, double rAbsolutePeak,
			   int lISCounter, int rISCounter,
			   double rmsLeft, double rmsRight,
			   double crest, double crestAvg,
			   double rmsLeftAvg, double rmsRightAvg,
			   String strBitLeft, String strBitRight,
			   boolean lSign, boolean rSign, double midPeak, double sidePeak, double midPeakFalling, double sidePeakFalling, double midAbsolutePeak, double sideAbsolutePeak, double rmsMid, double rmsSide, double rmsMidAvg, double rmsSideAvg) {
		this.leftPeak = lPeak;
		this.rightPeak = rPeak;
		this.leftFallingPeak = lFallingPeak;
		this.rightFallingPeak = rFallingPeak;
		this.leftAbsolutePeak = lAbsolutePeak;
		this.rightAbsolutePeak = rAbsolutePeak;
		this.leftIsCounter = lISCounter;
		this.rightIsCounter = rISCounter;
		this.rmsLeft = rmsLeft;
		this.rmsRight = rmsRight;
		this.crest = crest;
		this.crestAvg = crestAvg;
		this.rmsLeftAvg = rmsLeftAvg;
		this.rmsRightAvg = rmsRightAvg;
		this.strBitLeft = strBitLeft;
		this.strBitRight = strBitRight;
		this.leftSign = lSign;
		this.rightSign = rSign;
		this.midPeak = midPeak;
		this.sidePeak = sidePeak;
		this.midPeakFalling = midPeakFalling;
		this.sidePeakFalling = sidePeakFalling;
		this.midAbsolutePeak = midAbsolutePeak;
		this.sideAbsolutePeak = sideAbsolutePeak;
		this.rmsMid = rmsMid;
		this.rmsSide = rmsSide;
		this.rmsMidAvg = rmsMidAvg;
		this.rmsSideAvg = rmsSideAvg;
	}

	/**
	 * Copies every value from another snapshot by passing its getters in constructor order; the
	 * bit strings are shared, which String's immutability makes harmless. A null argument throws
	 * NullPointerException at the first getter.
	 */
	public LevelsModel(LevelsModel levelsModel) {
		this(levelsModel.getLeftPeak(), levelsModel.getRightPeak(),
				levelsModel.getLeftFallingPeak(), levelsModel.getRightFallingPeak(),
				levelsModel.getLeftAbsolutePeak(), levelsModel.getRightAbsolutePeak(),
				levelsModel.getLeftIsCounter(), levelsModel.getRightIsCounter(),
				levelsModel.getRmsLeft(), levelsModel.getRmsRight(),
				levelsModel.getCrest(), levelsModel.getCrestAvg(),
				levelsModel.getRmsLeftAvg(), levelsModel.getRmsRightAvg(),
				levelsModel.getStrBitLeft(), levelsModel.getStrBitRight(),
				levelsModel.isLeftSign(), levelsModel.isRightSign(),
				levelsModel.getMidPeak(),
				levelsModel.getSidePeak(),
				levelsModel.getMidPeakFalling(),
				levelsModel.getSidePeakFalling(),
				levelsModel.getMidAbsolutePeak(),
				levelsModel.getSideAbsolutePeak(),
				levelsModel.getRmsMid(),
				levelsModel.getRmsSide(),
				levelsModel.getRmsMidAvg(),
				levelsModel.getRmsSideAvg());
	}

	/**
	 * Each getter returns its stored value as given, with no unit conversion or recomputation.
	 */
	public double getLeftPeak() {
		return leftPeak;
	}

	public double getRightPeak() {
		return rightPeak;
	}

	public double getLeftFallingPeak() {
		return leftFallingPeak;
	}

	public double getRightFallingPeak() {
		return rightFallingPeak;
	}

	public double getLeftAbsolutePeak() {
		return leftAbsolutePeak;
	}

	public double getRightAbsolutePeak() {
		return rightAbsolutePeak;
	}

	public int getLeftIsCounter() {
		return leftIsCounter;
	}

	public int getRightIsCounter() {
		return rightIsCounter;
	}

	public double getRmsLeft() {
		return rmsLeft;
	}

	public double getRmsRight() {
		return rmsRight;
	}

	public double getCrest() {
		return crest;
	}

	public double getCrestAvg() {
		return crestAvg;
	}

	public double getRmsLeftAvg() {
		return rmsLeftAvg;
	}

	public double getRmsRightAvg() {
		return rmsRightAvg;
	}

	public String getStrBitLeft() {
		return strBitLeft;
	}

	public String getStrBitRight() {
		return strBitRight;
	}

	public boolean isLeftSign() {
		return leftSign;
	}

	public boolean isRightSign() {
		return rightSign;
	}

	public double getMidPeak() {
		return midPeak;
	}

	public double getSidePeak() {
		return sidePeak;
	}

	public double getMidPeakFalling() {
		return midPeakFalling;
	}

	public double getSidePeakFalling() {
		return sidePeakFalling;
	}

	public double getMidAbsolutePeak() {
		return midAbsolutePeak;
	}

	public double getSideAbsolutePeak() {
		return sideAbsolutePeak;
	}

	public double getRmsMid() {
		return rmsMid;
	}

	public double getRmsSide() {
		return rmsSide;
	}

	public double getRmsMidAvg() {
		return rmsMidAvg;
	}

	public double getRmsSideAvg() {
		return rmsSideAvg;
	}
}
