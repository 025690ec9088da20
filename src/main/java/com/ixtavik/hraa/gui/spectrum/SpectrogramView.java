/*
 * A Swing component that draws a scrolling spectrogram from a stream of spectrum results, and that
 * looks for a frequency cut-off at the end of a track. Each onResult call feeds updateSpectrum,
 * which gathers per-bin max, average and min amplitudes. When the target row changes, that method
 * stores the row as dB in three history arrays and paints it into six off-screen images:
 * green-channel and palette versions of max, avg and min. paintComponent draws the image picked by
 * displayMode and colorMode, then adds the cursor readout, the side labels and the cut-off
 * overlay. onMetaData must run before reset, because reset derives rowSpan from totalFrames.
 */
package com.ixtavik.hraa.gui.spectrum;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.analysis.Listener;
import com.ixtavik.hraa.analysis.ModuleHub.Subject;
import com.ixtavik.hraa.report.Reportable;
import com.ixtavik.hraa.report.ReportControl;
import com.ixtavik.hraa.gui.panels.scope.ScopeView;
import com.ixtavik.hraa.gui.panels.controls.ScaleAdjustable;
import com.ixtavik.hraa.gui.panels.controls.SpectrumControls;
import com.ixtavik.hraa.spectrum.SpectrumData;
import com.ixtavik.hraa.system.FileOpenListener;
import com.ixtavik.hraa.system.MetaDataListener;
import com.ixtavik.hraa.system.ResetListener;
import com.ixtavik.hraa.system.state.PlaybackEvent;
import com.ixtavik.hraa.system.state.PlaybackEventHandler;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.PlaybackStateListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class SpectrogramView extends JComponent implements Listener<SpectrumData>, Reportable, ScaleAdjustable, FileOpenListener, MetaDataListener, PlaybackEventHandler, PlaybackStateListener, ResetListener, MouseListener, MouseMotionListener, Runnable {
	private static final long serialVersionUID = 1L;
	
	private final int binCount = 1024;
	/**
	 * Image row that the next spectrum goes into, from 0 to rowCount.
	 */
	private int currentRow = 0;
	/**
	 * Last row written. It starts at -1 so that row 0 differs from it and gets written.
	 */
	private int lastRow = -1;
	private int mouseX;
	private int mouseY;
	private int totalFrames;
	private int hopSize;
	/**
	 * 1 when the mouse last moved over this component and 0 when it moved over the controls. Only
	 * 1 shows the dB and time readout.
	 */
	private int mouseOverGraph = 0;
	/**
	 * 0 shows max, 1 shows avg and any other value shows min. Clicking the label cycles through
	 * them.
	 */
	private int displayMode = 0;
	private int colorMode = 0;
	/**
	 * Set to (totalSamples/hopSize)*timeRatio. This is the time shown at the bottom row when
	 * rowSpan equals rowCount.
	 */
	private long secondsPerRow;		//DETERMINES HOW THE TIME VALUE ON THE Y-AXIS IS CALCULATED
	private final int rowCount = 250;
	//X-AXIS=FREQUENCY / Y-AXIS: TIME
	private final double[][] maxHistory = new double[255][binCount+1];
	/**
	 * Like maxHistory, rows are image rows and columns are display bins, holding dB values. Rows 0
	 * to rowCount are used, and rows never written keep the noiseFloor set by reset.
	 */
	private final double[][] avgHistory = new double[255][binCount+1];
	private final double[][] minHistory = new double[255][binCount+1];
	/**
	 * Linear amplitudes gathered since the last written row. They are cleared after each row is
	 * written.
	 */
	private final double[] maxValues = new double[binCount+2];
	private final double[] avgValues = new double[binCount+2];
	private final double[] minValues = new double[binCount+2];
	private double totalSamples=0;
	private double elapsedSamples=0;
	private double scaleFactor=3000;
	private double dynamicRange=70.4;	
	private double gain=1.0;
	private double colorGain=1.0;
	private double noiseFloor=-144;	//SAMPLE DEPENDANT
	/**
	 * Row count used to turn a cursor row into a time. reset lowers it to totalFrames when a track
	 * has fewer frames than rows.
	 */
	private double rowSpan = rowCount;
	/**
	 * Equals 1/20, the same divisor setAudioFormat uses for sampleRate when it sets the base hop.
	 */
	private final double timeRatio = 0.05;
	/**
	 * Each image has a 36-pixel left margin for labels, then one column per bin. Its height is
	 * rowCount+2, so the live-input marker row below the last row still fits.
	 */
	private final BufferedImage maxMonoImage = new BufferedImage(binCount+36,rowCount+2, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage avgMonoImage = new BufferedImage(binCount+36,rowCount+2, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage minMonoImage = new BufferedImage(binCount+36,rowCount+2, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage maxColorImage = new BufferedImage(binCount+36,rowCount+2, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage avgColorImage = new BufferedImage(binCount+36,rowCount+2, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage minColorImage = new BufferedImage(binCount+36,rowCount+2, BufferedImage.TYPE_INT_RGB);
	/**
	 * initPalette fills only entries 0 to 1279, and updateSpectrum clamps its colour index to
	 * 1279.
	 */
	private final int[] palette = new int[1500];
	private boolean liveInput=false;	
	private double sampleRate;
	private double threshold;
	/**
	 * The x pixel of the detected cut-off, with the 36-pixel margin already added. 0 means
	 * detection has not found one since reset.
	 */
	private int cutoffIndex = 0;
	private boolean analysed = false;
	private boolean cutoffDetected = false;
	private boolean showCutoff = true;
	private boolean logScaleEnabled = false;
	private boolean cutoffToggled = false;
	/**
	 * Per-bin fraction, from 0 to 1, of rows whose max level sits near that bin's most common
	 * level, averaged over six bins. paintComponent scales it by rowCount-1 to draw the curve.
	 */
	double[] smoothedCurve = new double[binCount+20];
	private double cutoffFrequency = 0;
	private int twentyKhzBin;
	private double amplitudeScale=1;
	private final double logBase = 4096;
	private double logFactor = 0.005;
	/**
	 * Equals binCount/log10(logBase*logFactor+1). With logFactor 0.005 this is 1024/log10(21.48),
	 * about 768.7.
	 */
	private double logIndexScale;
	
	private SpectrumData spectrum = new SpectrumData(new double[binCount]);

	public SpectrogramView() {
		reset();
	}
	
	/**
	 * Runs on end of track over maxHistory rows 0 to rowCount-1. Bins whose level barely changes
	 * over time score near 1. The first run of eleven high-scoring bins above 5 kHz marks the
	 * cut-off.
	 */
	private void detectCutoff(){
		int i;
		int j = 0;
		int n = 0;
		double max = 0;
		int meanCrossing = 0;
		// Bucket k counts rows that are about k dB below full scale. Anything 144 dB or more
		// below, including -Infinity from log10(0), goes into bucket 144.
		int histogram[] = new int[145];
		double minCurve = rowCount;
		double maxCurve = 0;
		
		double tempSmoothedCurve[] = new double[binCount+20];
		
		threshold = 0;
		
		for (int y=0;y<binCount;y++){
			smoothedCurve[y]=0;
			for(n=0; n<145; n++){ 
				histogram[n]=0;	
			}

			for(n=0; n<rowCount; n++){ //GENERATE HISTOGRAM
				histogram[Math.max(0, Math.min(144, (int)-maxHistory[n][y]))]++;
			}
			
			j = 0;
			max = 0;
			// j is the first bucket with the highest count. The counts add up to rowCount, so j
			// always exists.
			for(n=0; n<145; n++){ //FIND LARGEST WNDOW OF SAMPLES
				if(max < histogram[n]){
					max = histogram[n];
					j = n;
				}
			}
			
			//SUM THE BINS AROUND THE PEAK
			int m0 = j-3;
			int m1 = j-2;
			int m2 = j-1;
			int m3 = j;
			int m4 = j+1;
			int m5 = j+2;
			int m6 = j+3;
			
			// Adds up the buckets from j-2 to j+2 and skips any outside 0 to 144. For example, 200
			// of 250 rows within that window gives 0.8.
			tempSmoothedCurve[y] = 0;
			if(m1>=0 && m1<145) tempSmoothedCurve[y]+=histogram[m1];
			if(m2>=0 && m2<145) tempSmoothedCurve[y]+=histogram[m2];
			if(m3>=0 && m3<145) tempSmoothedCurve[y]+=histogram[m3];
			if(m4>=0 && m4<145) tempSmoothedCurve[y]+=histogram[m4];
			if(m5>=0 && m5<145) tempSmoothedCurve[y]+=histogram[m5];
			tempSmoothedCurve[y]/=rowCount;
		}
		
		threshold=0;
		//SMOOTH NOISE FLOOR CURVE TO DETECT THRESHOLD
		for(i = 5; i < binCount; i++){
			// Moving average of this bin and the five before it. Bins 0 to 4 stay 0.
			smoothedCurve[i] = tempSmoothedCurve[i-5]+tempSmoothedCurve[i-4]+tempSmoothedCurve[i-3]+tempSmoothedCurve[i-2]+tempSmoothedCurve[i-1]+tempSmoothedCurve[i];
			smoothedCurve[i]/=6;
			
			// A fifth-power mean followed by a fifth root. High bins count for more, so the
			// threshold sits above the plain mean.
			threshold+=smoothedCurve[i]*smoothedCurve[i]*smoothedCurve[i]*smoothedCurve[i]*smoothedCurve[i];
			
			if(minCurve>smoothedCurve[i]) minCurve = smoothedCurve[i];
			if(maxCurve<smoothedCurve[i]) maxCurve = smoothedCurve[i];
		}
		
		threshold/=(binCount-6);
		threshold = Math.pow(threshold, 0.2);
		
		for(i = 6; i < binCount; i++){//CALCULATE THRESHOLD CROSSINGS
			// Counts how often the curve crosses the threshold. More than 30 crossings makes the
			// reading count as noise below.
			if(smoothedCurve[i] > threshold && smoothedCurve[i-1] < threshold) meanCrossing++;
			else if(smoothedCurve[i] < threshold && smoothedCurve[i-1] > threshold) meanCrossing++;
		}
		
		// Starts at the bin for 5 kHz. At 96000 Hz this is (5000/96000)*1023*2, which is bin 106.
		for(i = (int)((5000/sampleRate)*(binCount-1)*2); i<(binCount-10); i++){//DETECT FIRST MOVING A BOVE THRESHOLD RANGE
			if(smoothedCurve[i] > threshold && smoothedCurve[i+1] > threshold && smoothedCurve[i+2] > threshold && smoothedCurve[i+3] > threshold && smoothedCurve[i+4] > threshold
				&& smoothedCurve[i+5] > threshold && smoothedCurve[i+6] > threshold && smoothedCurve[i+7] > threshold && smoothedCurve[i+8] > threshold && smoothedCurve[i+9] > threshold
				&& smoothedCurve[i+10] > threshold && smoothedCurve[i] != 0){
				// If no run is found, cutoffIndex keeps its earlier value and i ends at
				// binCount-10.
				cutoffIndex = (i+36);
				break;
			}
		}
		
		// Bin i stands for sampleRate*i/(2*(binCount-1)) Hz. At 96000 Hz, i = 426 gives about
		// 19988 Hz.
		cutoffFrequency = (((sampleRate*i)/(2*(binCount-1))));
		// A cut-off is reported only when all of these hold: at least rowCount frames, more than 6
		// kHz, a sample rate above 48 kHz, and log scale neither on nor toggled since reset.
		if(totalFrames > rowCount-1 && cutoffFrequency > 6000 && cutoffIndex != (binCount+35) && cutoffIndex != 0 && sampleRate > 48000 && !cutoffToggled && !logScaleEnabled){
			cutoffDetected = true;
			analysed = true;
			// Turns Hz into kHz with one decimal place. For example, 19988 becomes
			// round(199.88)/10, which is 20.0.
			cutoffFrequency=Math.round(cutoffFrequency/100.0)/10.0;
			
			if(maxCurve-minCurve < 0.3 || meanCrossing >30){//DISCARD NONSCIENTIFIC READING
				cutoffDetected = false;
				cutoffFrequency = 0;
			}
		}else if(cutoffIndex != 0){
			// A run was found but the checks failed, so the label turns red and no line is drawn.
			cutoffDetected=false;
			analysed=true;
			cutoffFrequency=0;
		}else{
			cutoffFrequency=0;
			analysed=false;
		}
		
		repaint();
	}
	
	/**
	 * Five ramps of 256 entries each: black to blue, blue to cyan, cyan to green, green to yellow,
	 * and yellow to red.
	 */
	public void initPalette(){//GENERATE COLOUR PALETTE
		int r=0;
		int g=0;
		int b=0;
		int i;
		
		for(i=0;i<256;i++){
			palette[i] = (r << 16) | (g << 8) | b;
			b++;
		}
		
		r=0;
		g=0;
		b=255;
		
		for(i=256;i<512;i++){
			palette[i] = (r << 16) | (g << 8) | b;
			g++;
		}
		
		r=0;
		g=255;
		b=255;
		
		for(i=512;i<768;i++){
			palette[i] = (r << 16) | (g << 8) | b;
			b--;
		}
		
		r=0;
		g=255;
		b=0;
		
		for(i=768;i<1024;i++){
			palette[i] = (r << 16) | (g << 8) | b;
			r++;
		}
		
		r=255;
		g=255;
		b=0;
		
		for(i=1024;i<1280;i++){
			palette[i] = (r << 16) | (g << 8) | b;
			g--;
		}
	}
	
	/**
	 * Splits a count of seconds into h:mm:ss. For example, 3725 gives 1:02:05.
	 */
	private String formatTime(long totalTimeSec){
		int hour = (int) ((double)totalTimeSec/3600);
		int minute = (int) (((double)totalTimeSec/60)-(hour*60));
		int second =  (int) ((totalTimeSec-(minute*60))-(hour*3600));
		
		return String.format("%d:%02d:%02d",hour,minute,second);
	}
	
	/**
	 * Called by the constructor, on file open and on reset. It clears the history and images, then
	 * redraws the grid and the row state.
	 */
	private void reset(){
		initPalette();
		int i,x,y,v;
		int yp;

		// History rows 0 to rowCount are filled. updateSpectrum can write row rowCount and the
		// cursor can read it.
		for(i=0; i<binCount+1; i++) {//INITIALISE THE ARRAYS WITH 1025 COLUMNS X 251 ROWS
			maxValues[i] = noiseFloor;
			avgValues[i] = 0;
			minValues[i] = 1;
			for(int n=0; n<rowCount+1; n++) {
				maxHistory[n][i]=noiseFloor;
				avgHistory[n][i]=noiseFloor;
				minHistory[n][i]=1;
			}
		}
		
		// Only the plot area is cleared. The 36-pixel margin is left as it was.
		for(x=0; x<binCount; x++){
			for(y=0;y<rowCount+2;y++){
				maxMonoImage.setRGB(x+36, y, 0);
				avgMonoImage.setRGB(x+36, y, 0);
				minMonoImage.setRGB(x+36, y, 0);
				maxColorImage.setRGB(x+36, y, 0);
				avgColorImage.setRGB(x+36, y, 0);
				minColorImage.setRGB(x+36, y, 0);
			}
		}
		
		v = 50;
		int col = (v << 16) | (v << 8) | v;//BACKGROUND GRID
		
		for(i=0; i<5; i++){
			// Grid rows 0, 62, 125, 187 and 250 match the 0 to 100 percent labels drawn in
			// paintComponent.
			yp = (int)((25*i)*2.5);
			for(x=36; x<binCount+36; x++){
				maxMonoImage.setRGB(x,yp,col);
				avgMonoImage.setRGB(x,yp,col);
				minMonoImage.setRGB(x,yp,col);
				maxColorImage.setRGB(x,yp,col);
				avgColorImage.setRGB(x,yp,col);
				minColorImage.setRGB(x,yp,col);
			}
		}
		currentRow=0;
		lastRow=-1;
		elapsedSamples = 0;
		analysed=false;
		cutoffIndex = 0;
		cutoffToggled = false;
		logIndexScale = binCount/Math.log10(logBase*logFactor + 1);
		rowSpan = rowCount;
		// This uses whatever totalFrames the last setAudioFormat call left. Before any metadata,
		// totalFrames is 0, so rowSpan becomes 0.
		if(totalFrames < rowCount) {
			rowSpan = (rowSpan/rowCount)*totalFrames;	//HOP SIZE CORRECTION
		}
		repaint();
	}
	
	/**
	 * Stores coordinates relative to whichever component sent the event.
	 */
	public void setMousePosition(int mouseXP, int mouseYP) {//SPECTRUM POSITION
		mouseX=mouseXP;
		mouseY=mouseYP;
		repaint();
	}
	
	/**
	 * totalSamples must already be set, because totalFrames and secondsPerRow are derived from it.
	 */
	public void setAudioFormat(int sampleDepth, int sampleRate){
		this.sampleRate=sampleRate;
		
		// Any depth other than 16 uses the wide-range settings.
		if(sampleDepth==16){
			scaleFactor = 3000;
			dynamicRange=70.4;	
			noiseFloor=-96;	
		}else{
			scaleFactor = 500000;
			dynamicRange=42.9;	
			noiseFloor=-144;	
		}	
					
		// The base hop is a twentieth of a second, multiplied by a factor for the depth. For
		// example, 44100 Hz at 16 bits gives 2205*4 = 8820.
		hopSize=(int)((double)sampleRate/20);
		if(sampleDepth==16) {
			hopSize = 4*hopSize;
		} else if(sampleDepth==32) {
			hopSize = 8*hopSize;
		} else if(sampleDepth==64) {
			hopSize = 16*hopSize;
		} else {
			hopSize = 6*hopSize;
		}
		
		// For example, 10,584,000 samples / 8820 gives 1200 frames and secondsPerRow = 60.
		totalFrames= (int)(totalSamples/hopSize);
		secondsPerRow= (long)((totalSamples/hopSize)*timeRatio);
		// For example, 48000 Hz gives (20000/48000)*2046 = 852.
		twentyKhzBin = (int)((20000.0/sampleRate)*(binCount-1)*2);
		// Uses -6 dB per bit plus 3 dB. For 16 bits this is 10^(-93/20).
		amplitudeScale=Math.pow(10.0, ((sampleDepth*-6.0) + 3.0)/20.0);//CALCULATE AUDIO SIGNAL AMPLITUDE FOR NOISE FLOOR
	}	
	
	/**
	 * Each call advances playback by one hop. Values are gathered until the target row changes,
	 * and only then is a row written and the gathered values cleared.
	 */
	public void updateSpectrum(){
		int i,v,col;
		elapsedSamples+=hopSize;
		double tmp;
		int n;
		
		for(i=0; i<binCount; i++){ //UPDATE MAX / AVG / MIN VALUES
			tmp = spectrum.getAmplitude()[i];
			if(!logScaleEnabled) {
				tmp = spectrum.getAmplitude()[i];
			} else {
				// In log mode, display column i reads source index
				// (10^(i/logIndexScale)-1)/logFactor. That index is 0 at column 0 and grows
				// exponentially to logBase at column binCount. For example, i = 384 reads index
				// 431.
				n = (int)(((Math.pow(10,(i/logIndexScale))-1)/logFactor));
				tmp = spectrum.getAmplitude()[n];
			}
			if(maxValues[i] < tmp) maxValues[i] = tmp;
			// Each new value gets half the weight, so the most recent spectra dominate.
			avgValues[i]=((avgValues[i]+tmp)/2);
			
			// min starts at 1, so only amplitudes below 1 are recorded.
			if(minValues[i] > tmp) minValues[i] = tmp;
		}
		if(totalSamples!=0) {
			if(totalFrames > rowCount) {
				// Long tracks map progress to a row. For example, 1200 frames over 250 rows puts
				// about 4.8 hops in each row.
				double percent= elapsedSamples/totalSamples;
				currentRow=(int)(rowCount*percent);	//ROW FROM PLAYBACK PROGRESS
			} else { 
				currentRow++;	
			}
			// Stops at the last row. Later hops on the same row are gathered but never written.
			if(currentRow>rowCount) currentRow=rowCount;	//FAIR SATURATION CHECK
			if(currentRow != lastRow) {//ONLY WRITE NEW VALUES / LIMIT CPU USE
				lastRow= currentRow;
				
				for(i=0;i<binCount;i++){
					
					// Stores 20*log10 of the linear value. A bin that gathered 0 stores -Infinity.
					maxHistory[lastRow][i]=(20*Math.log10(maxValues[i]));
					avgHistory[lastRow][i]=(20*Math.log10(avgValues[i]));
					minHistory[lastRow][i]=(20*Math.log10(minValues[i]));

					
					// For example, at 16 bits with both gains 1, an amplitude of 0.01 gives
					// 1.2*70.4*log10(61), which is 150, in the green channel only.
					v = (int)(1.2*colorGain*dynamicRange*(Math.log10((maxValues[i]*scaleFactor*gain*2)+1)));	// + GAIN
					if(v>255){
						v=255;
					}
					col = (v << 8);
					maxMonoImage.setRGB(i+36,currentRow,col);
					
					// The same input gives 5.5*70.4*1.785, which is 691. That index lies in the
					// cyan-to-green ramp.
					v = (int)(5.5*colorGain*dynamicRange*(Math.log10((maxValues[i]*scaleFactor*gain*2)+1)));	//COLOR
					if(v>1279){
						v=1279;
					}
					maxColorImage.setRGB(i+36, currentRow, palette[v]);

					v = (int)(1.2*colorGain*dynamicRange*(Math.log10((minValues[i]*scaleFactor*gain*2)+1)));	// + GAIN
					if(v>255){
						v=255;
					}
					col = (v << 8);
					minMonoImage.setRGB(i+36,currentRow,col);
					
					v = (int)(5.5*colorGain*dynamicRange*(Math.log10((minValues[i]*scaleFactor*gain*2)+1)));	//COLOR
					if(v>1279){
						v=1279;
					}
					minColorImage.setRGB(i+36, currentRow, palette[v]);

					v = (int)(1.2*colorGain*dynamicRange*(Math.log10((avgValues[i]*scaleFactor*gain*2)+1)));	// + GAIN
					if(v>255){
						v=255;
					}
					col = (v << 8);
					avgMonoImage.setRGB(i+36,currentRow,col);
					
					v = (int)(5.5*colorGain*dynamicRange*(Math.log10((avgValues[i]*scaleFactor*gain*2)+1)));	//COLOR
					if(v>1279){
						v=1279;
					}
					avgColorImage.setRGB(i+36, currentRow, palette[v]);
				}
				
				if(currentRow<rowCount){
					if (liveInput) {
						// A white line on the row after the current one marks the write position
						// while live input is scrolling.
						col = (255 << 16) | (255 << 8) | 255;
						for(i=0; i<binCount; i++){	//SCROLL LIVE INPUT
							maxMonoImage.setRGB(i+36,currentRow+1,col);
							maxColorImage.setRGB(i+36,currentRow+1,col);
							minMonoImage.setRGB(i+36,currentRow+1,col);
							minColorImage.setRGB(i+36,currentRow+1,col);
							avgMonoImage.setRGB(i+36,currentRow+1,col);
							avgColorImage.setRGB(i+36,currentRow+1,col);
						}
					}
				}
				
				repaint();
				
				// max resets to 0, not noiseFloor, so every later row starts from silence.
				for(i=0; i<binCount; i++){//RESET ARRAYS
					maxValues[i]=0;
					avgValues[i]=0;
					minValues[i]=1;
				}
			}
			if(liveInput){
				// Wraps to the top once a full track length has passed. lastRow -1 makes row 0 get
				// written again.
				if(elapsedSamples>totalSamples){	//RESET FOR LIVE INPUT
					elapsedSamples=0;
					currentRow=0;
					lastRow=-1;
				}
			}
		}
	}
	
	@Override
	public void onResult(SpectrumData model, Subject subject) {
		if(subject == Subject.Spectrum) {
			// The result is wrapped in a new SpectrumData before it is used.
			spectrum = new SpectrumData(model);
			updateSpectrum();
		}
	}
	
	
	@Override
	public void paintComponent(Graphics graphics) {
		Graphics2D g2d = (Graphics2D) graphics;
		FontMetrics fontMetrics = g2d.getFontMetrics();
		
		int i,y,curPos,yp,xPos,xPos2,shiftY,shiftX;

		String tmpString,tmpString2;
		
		//SPECTROGRAM
		if(displayMode == 0){
			// Draws the whole image at the origin, labels margin included. No other background is
			// painted.
			if(colorMode == 0) graphics.drawImage(maxMonoImage, 0, 0, null); //GRAYSCALE
			else graphics.drawImage(maxColorImage, 0, 0, null); //COLOR
		}else if(displayMode == 1){
			if(colorMode == 0) graphics.drawImage(avgMonoImage, 0, 0, null); //GRAYSCALE
			else graphics.drawImage(avgColorImage, 0, 0, null); //COLOR
		}else{
			if(colorMode == 0) graphics.drawImage(minMonoImage, 0, 0, null); //GRAYSCALE
			else graphics.drawImage(minColorImage, 0, 0, null); //COLOR
		}
		
		// Columns 36 to 1060 map to bins 0 to 1024. The history arrays have binCount+1 columns, so
		// the last one can be read.
		if(mouseX>35 && mouseX<binCount+37){
			curPos = (mouseX-36);
			g2d.setColor(Color.decode("#0000FF"));
			g2d.drawLine(mouseX, 0, mouseX, rowCount); //CURSOR LINE
			// Rows outside 0 to rowCount, or a cursor coming from the controls, show only the
			// vertical line.
			if(mouseY<0 || mouseY>rowCount) {} else if(mouseOverGraph == 1) {
				g2d.drawLine(mouseX-10, mouseY, mouseX+10, mouseY);//CURSOR LINE HORIZONTAL
				g2d.setColor(Color.decode("#FFFFFF"));

				if(displayMode==0) {
					tmpString = String.valueOf((int)Math.round(maxHistory[mouseY][curPos])) + " dB";
				} else if(displayMode==1) {
					tmpString = String.valueOf((int)Math.round(avgHistory[mouseY][curPos])) + " dB";
				} else {
					tmpString = String.valueOf((int)Math.round(minHistory[mouseY][curPos])) + " dB";				
				}

				// For example, with secondsPerRow 60 and rowSpan 250, row 125 shows 0:00:30.
				tmpString2=formatTime((long)((secondsPerRow*mouseY)/rowSpan));
				
				// The text goes below the cursor in the top half and above it in the bottom half.
				// Past the middle bin it is right-aligned to the left of the cursor.
				if(mouseY>125) shiftY=-5;
				else shiftY=30;
				
				if(curPos>binCount/2) {
					shiftX=-35;
					xPos=(mouseX-fontMetrics.stringWidth(tmpString))+15;
					xPos2 = (mouseX-fontMetrics.stringWidth(tmpString2))+15;
				}	else {
					shiftX=15;
					xPos=xPos2=mouseX+5;
				}
				g2d.drawString(tmpString, xPos+shiftX, mouseY+shiftY);
				g2d.drawString(tmpString2, xPos2 +shiftX, (mouseY+shiftY)-15);
			}
		}
		
		g2d.setColor(Color.decode("#666666"));
		g2d.drawString("%", 14-fontMetrics.stringWidth("%"), 10);
		g2d.setColor(Color.decode("#00FF00"));
		
		if(displayMode == 0){
			g2d.drawString("MAX", 32-fontMetrics.stringWidth("MAX"), 37);
		}else if(displayMode == 1){
			g2d.drawString("AVG", 32-fontMetrics.stringWidth("AVG"), 37);
		}else{
			g2d.drawString("MIN", 32-fontMetrics.stringWidth("MIN"), 37);
		}

		if(colorMode == 0){
			g2d.drawString("MON", 32-fontMetrics.stringWidth("MON"), 99);
		}else{
			g2d.drawString("COL", 32-fontMetrics.stringWidth("COL"), 99);
		}
		// Grey when the overlay is hidden. The red redraw further down marks an analysis that
		// found no cut-off.
		if(!showCutoff){
			g2d.setColor(Color.decode("#666666"));
		}else{			
			g2d.setColor(Color.decode("#00FF00"));
		}
		g2d.drawString("COF", 32-fontMetrics.stringWidth("COF"), 161);
		
		g2d.setColor(Color.decode("#EEEEEE"));
		
		for(y=0; y<5; y++){//PERCENT LABELS (Y-AXIS)
			yp = (int)((25*y)*2.5);
			tmpString = String.valueOf(25 * y);
			
			// The first and last labels are moved inward so they stay inside the image.
			if(yp==0) yp=5;
			if(yp==rowCount) yp=rowCount-5;
			g2d.drawString(tmpString, 32-fontMetrics.stringWidth(tmpString), yp+5);
		}		
		
		
		if(analysed && cutoffDetected && cutoffFrequency != 0 && showCutoff){//DRAW CUTOFF CURVE VIA AA
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
				g2d.setColor(Color.decode("#FFFFFF"));
				// threshold is a fraction from 0 to 1, so it maps to a row between 0 and
				// rowCount-1.
				g2d.drawLine(36, (int)((rowCount-1)*threshold),binCount+36, (int)((rowCount-1)*threshold));
			
				g2d.setColor(Color.decode("#FFFF00"));
				for(i = 6; i < binCount; i++){
					// Each segment joins bin i-1 to bin i. The x offset of 35 or 36 keeps it
					// aligned with the image columns.
					g2d.drawLine(i+35, (int)((rowCount-1)*smoothedCurve[i-1]), i+36, (int)((rowCount-1)*smoothedCurve[i]));
				}
			
				g2d.setColor(Color.decode("#FF0000"));
		     g2d.setStroke(new BasicStroke(2.0f));
		     // cutoffIndex already includes the margin, so it is used as the x coordinate
		     // directly.
		     g2d.drawLine(cutoffIndex, 0, cutoffIndex, rowCount);
		}else if(showCutoff && analysed && !cutoffDetected ){
			g2d.setColor(Color.decode("#FF0000"));
			g2d.drawString("COF", 32-fontMetrics.stringWidth("COF"), 161);
		}
	}
	
	@Override
	public void run() {

	}
	
	@Override
	public void onMetaData(AudioInfo pcmMetaData, AudioInfo fileMetaData) {
		// The track size is stored before setAudioFormat, which divides it by the hop size.
		totalSamples=pcmMetaData.getTrackSize();
		setAudioFormat(pcmMetaData.getBitDepth().getBits(),pcmMetaData.getSampleRate());
		
		if(fileMetaData.getExtension() == AudioFormat.AUDIO_IN || fileMetaData.getExtension() == AudioFormat.TCP_IN) {
			liveInput = true;
		}else {
			liveInput = false;
		}
	}

	@Override
	public void onFileOpened(String filePath) {
		// The row state and cut-off state start over for every opened file.
		reset();
	}
	
	@Override
	public void onStateChanged(PlaybackState playbackState) {
		if(playbackState == PlaybackState.STOPPED) {
		}
	}

	@Override
	public void onReset() {
		reset();
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Clicks from the controls panel in x 37 to 249 and below y 250 switch between linear and
		// log bins. The images are not cleared, so only rows written later use the new mapping.
		if(e.getSource().getClass() == SpectrumControls.class){
			int mxp = e.getX();
			int myp = e.getY();
			
			if(mxp > 36 && mxp < 250){
				if(myp>250){
					if(!logScaleEnabled){
						logScaleEnabled = true;
					}else{
						logScaleEnabled = false;
					}
					// Set on both switches. It stops detectCutoff from reporting a cut-off until
					// the next reset.
					cutoffToggled = true;
					repaint();
				}
			}
		}
		if(e.getSource() == this) {
			// Only single clicks in the left margin count. The y ranges are the hit boxes around
			// the MAX/AVG/MIN, MON/COL and COF labels.
			if(e.getClickCount()==1) //SINGLE CLICK
			{
				int xp = e.getX();
				int yp = e.getY();

				if(xp>0 && xp<35){
					if(yp>25 && yp<43){
						 //MIN MAX AVG TOGGLE
						if(displayMode == 0){
							displayMode = 1;
						}else if(displayMode == 1){
							displayMode = 2;
						}else{
							displayMode = 0;
						}
					}
					if(yp>88 && yp<106){ //MONO/COLOR TOGGLE
						if(colorMode == 0){
							colorMode = 1;
						}else{
							colorMode = 0;
						}
					}
					if(yp>149 && yp<169){ //DRAW CUTOFF TOGGLE
						if(!showCutoff){
							showCutoff = true;
						}else{
							showCutoff = false;
						}
					}
				}				
				
				repaint();
			}
		}
		if(e.getSource().getClass() == ScopeView.class){
			
			int mouseXP = e.getX();
			
		}

	}
	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {
		if(e.getSource() ==this || e.getSource().getClass() == SpectrumControls.class) {
			// Setting x to 0 hides the cursor, since paintComponent only draws it past x 35.
			setMousePosition(0,0);
		}
	}
	@Override
	public void mouseDragged(MouseEvent e) {}
	@Override
	public void mouseMoved(MouseEvent e) {
		if(e.getSource() ==this || e.getSource().getClass() == SpectrumControls.class) {
			setMousePosition(e.getX(), e.getY());
			// Movement over the controls still moves the cursor line but hides the readout.
			if(e.getSource() ==this) 	mouseOverGraph=1;
			else 	mouseOverGraph=0;
		}
	}
	
	@Override
	public void setDisplayScale(double mainGain, double displayGain, int id) {
		// id 1 sets the gains used for rows written from now on. Rows already drawn keep their
		// colours. id 2 sets the log-scale factor.
		if(id == 1) {
			gain = mainGain;
			colorGain=displayGain;
		}else if(id == 2){
			logFactor = mainGain;
			// For example, logFactor 0.01 gives 1024/log10(41.96), about 631.
			logIndexScale = binCount/Math.log10(logBase*logFactor + 1);
		}
	}
	
	@ReportControl(name = "Cut-Off Frequency:", description = "kHz") public Object getCutOffFrequency() { 
		// Returns the cut-off in kHz, or "---" when none was detected.
		return (cutoffFrequency > 0) ? cutoffFrequency : "---";
	}
	
	public SpectrogramView getSelf() {return this;}
	/**
	 * Runs the cut-off analysis when a track ends. It returns true for every event, so it never
	 * blocks one.
	 */
	@Override public boolean allow(PlaybackEvent playbackEvent, Object track) { if(playbackEvent == PlaybackEvent.ENDOFTRACK) detectCutoff(); return true;}
	@Override public Object getValue () { return getSelf();}
}
