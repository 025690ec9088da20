/*
 * Holds the results of analysing one audio file for a report: its name, format, sample rate and
 * bits per sample, plus Measurement values for the left, right, mid and side channels and for
 * loudness. Fields are filled and read back through plain accessors with no checks. The cut-off
 * frequency is the exception: it has no getter and is read only as text through
 * formatCutOffFrequency, which uses a fixed US English locale.
 */
package com.ixtavik.hraa.report;

import java.util.Locale;

public class AudioMetrics {

  /**
   * A fixed locale keeps the decimal separator a dot whatever the JVM default is, so 19.5 never
   * prints as "19,5".
   */
  private final Locale locale = new Locale("en", "us");

  private String name;
  private String format;
  private int sampleRate;
  private int bitPerSample;

  /**
   * Measurement fields stay null until their setter runs, and getters return whatever was last
   * assigned.
   */
  private Measurement tplLeft;
  private Measurement tplRight;

  private Measurement tplMid;
  private Measurement tplSide;
  private Measurement rmsLeft;
  private Measurement rmsRight;

  private Measurement rmsMid;
  private Measurement rmsSide;
  private Measurement crestAvg;

  private Measurement plrAvg;

  private Measurement loudnessRange;
  private Measurement integratedLoudness;

  /**
   * formatCutOffFrequency dereferences this without a null check, so it must be set before
   * formatting or a NullPointerException follows.
   */
  private Measurement cutOffFrequency;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public int getBitPerSample() {
    return bitPerSample;
  }

  public void setBitPerSample(int bitPerSample) {
    this.bitPerSample = bitPerSample;
  }

  public Measurement getTplLeft() {
    return tplLeft;
  }

  public void setTplLeft(Measurement tplLeft) {
    this.tplLeft = tplLeft;
  }

  public Measurement getTplRight() {
    return tplRight;
  }

  public void setTplRight(Measurement tplRight) {
    this.tplRight = tplRight;
  }

  public Measurement getRmsLeft() {
    return rmsLeft;
  }

  public void setRmsLeft(Measurement rmsLeft) {
    this.rmsLeft = rmsLeft;
  }

  public Measurement getRmsRight() {
    return rmsRight;
  }

  public void setRmsRight(Measurement rmsRight) {
    this.rmsRight = rmsRight;
  }

  public Measurement getCrestAvg() {
    return crestAvg;
  }

  public void setCrestAvg(Measurement crestAvg) {
    this.crestAvg = crestAvg;
  }

  public Measurement getPlrAvg() {
    return plrAvg;
  }

  public void setPlrAvg(Measurement plrAvg) {
    this.plrAvg = plrAvg;
  }

  public Measurement getLoudnessRange() {
    return loudnessRange;
  }

  public void setLoudnessRange(Measurement loudnessRange) {
    this.loudnessRange = loudnessRange;
  }

  public Measurement getIntegratedLoudness() {
    return integratedLoudness;
  }

  public void setIntegratedLoudness(Measurement integratedLoudness) {
    this.integratedLoudness = integratedLoudness;
  }

  public Measurement getTplMid() {
    return tplMid;
  }

  public void setTplMid(Measurement tplMid) {
    this.tplMid = tplMid;
  }

  public Measurement getTplSide() {
    return tplSide;
  }

  public void setTplSide(Measurement tplSide) {
    this.tplSide = tplSide;
  }

  public Measurement getRmsMid() {
    return rmsMid;
  }

  public void setRmsMid(Measurement rmsMid) {
    this.rmsMid = rmsMid;
  }

  public Measurement getRmsSide() {
    return rmsSide;
  }

  public void setRmsSide(Measurement rmsSide) {
    this.rmsSide = rmsSide;
  }

  public String formatCutOffFrequency() {
    // A String value is right-aligned in six characters: "n/a" with unit "Hz" gives "   n/a Hz".
    if(cutOffFrequency.getValue() instanceof String) {
      return String.format(locale, "%6s %s", cutOffFrequency.getValue(), cutOffFrequency.getUnit());
    }
    else if(cutOffFrequency.getValue() instanceof Double) {
      // A Double value is padded to width five with one decimal place: 19.53 with unit "kHz" gives
      // " 19.5 kHz".
      return String.format(locale, "%5.1f %s", cutOffFrequency.getValue(), cutOffFrequency.getUnit());
    }
    // Any other type, including a null value, yields an empty string instead of a format
    // exception.
    return "";
  }

  public void setCutOffFrequency(Measurement cutOffFrequency) {
    this.cutOffFrequency = cutOffFrequency;
  }
}
