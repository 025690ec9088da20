/*
 * Swing panel that shows elapsed and total playback time for files, a single elapsed clock for
 * live inputs, and a Report button once a file has finished. Metadata events store the stream
 * parameters. Reset, file-open and playback-change events then call refreshDisplay, which chooses
 * the visible sub-panel and derives the step size and the total time from those parameters. Each
 * loudness analysis result counts as one 0.05 s step and advances the elapsed clock; in the free
 * activation state, playback pauses once 30 s is reached. End of track swaps in the Report panel,
 * and clicking it hands the opened file to the save callback.
 */
package com.ixtavik.hraa.gui.export;

import com.ixtavik.hraa.analysis.Listener;
import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.composed.ResultStore;
import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.gui.playback.PlayerControl;
import com.ixtavik.hraa.gui.common.file.FileLoadListener;
import com.ixtavik.hraa.system.FileOpenListener;
import com.ixtavik.hraa.system.MetaDataListener;
import com.ixtavik.hraa.system.ResetListener;
import com.ixtavik.hraa.system.activation.ActivationManager;
import com.ixtavik.hraa.system.activation.support.ActivationStatus;
import com.ixtavik.hraa.system.state.PlaybackEvent;
import com.ixtavik.hraa.system.state.PlaybackEventHandler;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.PlaybackStateListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PlaybackTimePanel extends javax.swing.JPanel implements Listener<ResultStore>, FileLoadListener, FileOpenListener, MetaDataListener, PlaybackEventHandler, PlaybackStateListener, ResetListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until setSaveListener is called; while it is null, clicks on the Report panel do
	 * nothing.
	 */
	private FileSaveCallback saveListener;

	private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * One step is 0.05 s, so 20 loudness results make one second of elapsed time.
	 */
	private final double secondsPerStep = 0.05;
	/**
	 * Starts at -1 so that the first result always differs from it and updates the labels.
	 */
	private double lastElapsedSec = -1;
	private long totalSec;
	private long elapsedSec;
	private long totalSamples;
	/**
	 * Zero until refreshDisplay runs with metadata present; after that it holds frames per step
	 * times bytesPerFrame times streamFormat.getBytes().
	 */
	private int samplesPerStep;
	/**
	 * Grows by samplesPerStep for each loudness result and returns to zero on each refreshDisplay
	 * that finds metadata.
	 */
	private int sampleCount;
	private int sampleRate;
	private int channelCount;
	private File file;
	/**
	 * May stay null, in which case the free-edition pause is skipped.
	 */
	private PlayerControl playerControl;
	private BitDepth streamFormat;
	private AudioFormat sourceType;
	private int bytesPerFrame;

	/**
	 * Creates the panel and builds its components.
	 */
	public PlaybackTimePanel() {
		initComponents();
	}

	/**
	 * Splits whole seconds into hours, minutes and seconds. For example, 3725 gives hour 1, minute
	 * (62.08 - 60) truncated to 2, and second 3725 - 120 - 3600 = 5, so "1:02:05". Hours are not
	 * capped at 24.
	 */
	private String formatTime(long totalTimeSec) {
		
		int hour = (int) (totalTimeSec / 3600.);
		int minute = (int) (((double) totalTimeSec / 60.) - (hour * 60.));
		int second = (int) (totalTimeSec - (minute * 60.) - (hour * 3600.));
		
		return String.format("%d:%02d:%02d", hour, minute, second);
		
	}
	
	/**
	 * Chooses which overlaid sub-panel is visible and, once metadata has arrived, restarts the
	 * elapsed count and recomputes the total.
	 */
	private void refreshDisplay() {
		
		jPanelReport.setVisible(false);
		jPanelTime.setVisible(!isLive());
		jPanelLive.setVisible(isLive());
		
		// Before onMetaData has run, streamFormat is null and only the visibility changes.
		if (streamFormat != null) {

			// At 44100 Hz this gives 2205 per step; if bytesPerFrame is 2 and getBytes() returns
			// 2, the next line makes it 8820.
			samplesPerStep = (int) (sampleRate * secondsPerStep);
			samplesPerStep = bytesPerFrame * streamFormat.getBytes() * samplesPerStep;
			sampleCount = 0;

			// The integer division drops a partial final step before scaling. For example,
			// totalSamples 88,200,000 over 8820 is 10,000 steps, times 0.05 gives 500 s. A zero
			// samplesPerStep makes this division throw ArithmeticException.
			totalSec = (long) ((totalSamples / samplesPerStep) * secondsPerStep);
			elapsedSec = 0;

			jLabelTimeElapsed.setText(formatTime(0));
			jLabelTimeLive.setText(formatTime(0));
			jLabelTimeTotal.setText(formatTime(totalSec));
			
		}
		
	}
	
	public void setSaveListener(FileSaveCallback saveCallback) {
		this.saveListener = saveCallback;
	}
	
	public void setPlaybackControl(PlayerControl playerControl) {
		this.playerControl = playerControl;
	}
	
	/**
	 * A null sourceType counts as not live, so the file time panel is shown.
	 */
	private boolean isLive() {
		return sourceType == AudioFormat.AUDIO_IN || sourceType == AudioFormat.TCP_IN;
	}
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jPanelTime = new javax.swing.JPanel();
		jLabelTimeElapsed = new javax.swing.JLabel();
		jLabelSlash = new javax.swing.JLabel();
		jLabelTimeTotal = new javax.swing.JLabel();
		jPanelLive = new javax.swing.JPanel();
		jLabelTimeLive = new javax.swing.JLabel();
		jPanelReport = new javax.swing.JPanel();
		jLabelReportExport = new javax.swing.JLabel();

		setBackground(new java.awt.Color(0, 0, 0));
		// OverlayLayout stacks the three sub-panels in the same area; the visibility set in
		// refreshDisplay and allow decides which one is seen.
		setLayout(new javax.swing.OverlayLayout(this));

		jPanelTime.setBackground(new java.awt.Color(0, 0, 0));

		jLabelTimeElapsed.setBackground(getBackground());
		jLabelTimeElapsed.setForeground(new java.awt.Color(255, 255, 255));
		jLabelTimeElapsed.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jLabelTimeElapsed.setText("0:00:00");

		jLabelSlash.setBackground(getBackground());
		jLabelSlash.setForeground(new java.awt.Color(255, 255, 255));
		jLabelSlash.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelSlash.setText("/");
		jLabelSlash.setToolTipText("");

		jLabelTimeTotal.setBackground(getBackground());
		jLabelTimeTotal.setForeground(new java.awt.Color(255, 255, 255));
		jLabelTimeTotal.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
		jLabelTimeTotal.setText("0:00:00");

		javax.swing.GroupLayout jPanelTimeLayout = new javax.swing.GroupLayout(jPanelTime);
		jPanelTime.setLayout(jPanelTimeLayout);
		jPanelTimeLayout.setHorizontalGroup(jPanelTimeLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelTimeLayout.createSequentialGroup().addContainerGap()
						.addComponent(jLabelTimeElapsed, javax.swing.GroupLayout.DEFAULT_SIZE, 47, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabelSlash, javax.swing.GroupLayout.PREFERRED_SIZE, 14,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabelTimeTotal, javax.swing.GroupLayout.DEFAULT_SIZE, 47, Short.MAX_VALUE)
						.addContainerGap()));
		jPanelTimeLayout.setVerticalGroup(jPanelTimeLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jLabelTimeElapsed, javax.swing.GroupLayout.DEFAULT_SIZE, 38, Short.MAX_VALUE)
				.addComponent(jLabelSlash, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
				.addComponent(jLabelTimeTotal, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));

		add(jPanelTime);

		jPanelLive.setBackground(new java.awt.Color(0, 0, 0));

		jLabelTimeLive.setBackground(getBackground());
		jLabelTimeLive.setForeground(new java.awt.Color(255, 255, 255));
		jLabelTimeLive.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelTimeLive.setText("0:00:00");

		javax.swing.GroupLayout jPanelLiveLayout = new javax.swing.GroupLayout(jPanelLive);
		jPanelLive.setLayout(jPanelLiveLayout);
		jPanelLiveLayout.setHorizontalGroup(jPanelLiveLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 140, Short.MAX_VALUE)
				.addGroup(jPanelLiveLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanelLiveLayout.createSequentialGroup().addContainerGap()
								.addComponent(jLabelTimeLive, javax.swing.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
								.addContainerGap())));
		jPanelLiveLayout.setVerticalGroup(jPanelLiveLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 38, Short.MAX_VALUE)
				.addGroup(jPanelLiveLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
						jLabelTimeLive, javax.swing.GroupLayout.DEFAULT_SIZE, 38, Short.MAX_VALUE)));

		add(jPanelLive);

		jPanelReport.setBackground(new java.awt.Color(0, 0, 0));
		// Routes clicks on the Report panel to jPanelReportMouseClicked, which starts the save.
		jPanelReport.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jPanelReportMouseClicked(evt);
			}
		});

		jLabelReportExport.setFont(new java.awt.Font("Tahoma", 1, 12));
		jLabelReportExport.setForeground(new java.awt.Color(0, 144, 0));
		jLabelReportExport.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelReportExport.setText("Report");

		javax.swing.GroupLayout jPanelReportLayout = new javax.swing.GroupLayout(jPanelReport);
		jPanelReport.setLayout(jPanelReportLayout);
		jPanelReportLayout.setHorizontalGroup(
				jPanelReportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanelReportLayout
						.createSequentialGroup().addContainerGap()
						.addComponent(jLabelReportExport, javax.swing.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
						.addContainerGap()));
		jPanelReportLayout.setVerticalGroup(
				jPanelReportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
						jLabelReportExport, javax.swing.GroupLayout.DEFAULT_SIZE, 38, Short.MAX_VALUE));

		add(jPanelReport);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Passes the file from the last onFileOpened call, which is null if no file has been opened
	 * yet.
	 */
	private void jPanelReportMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jPanelReportMouseClicked

		if (saveListener != null) {
			saveListener.saveTo(file);
		}

	}// GEN-LAST:event_jPanelReportMouseClicked

	@Override
	public void onResult(ResultStore model, ModuleHub.Subject subject) {
		
		// Only loudness results drive the clock, and each one is counted as exactly one step of
		// audio.
		if (subject == ModuleHub.Subject.Composed_LevelsLoudness) {
			
			sampleCount += samplesPerStep;
			// This equals the number of results times 0.05, truncated: 20 results give 1, and 39
			// give 1.95, so 1. It needs a nonzero samplesPerStep, or the integer division throws.
			elapsedSec = (long) ((sampleCount / samplesPerStep) * secondsPerStep);
			
			// The labels are rewritten only when the whole-second value changes, not on each of
			// the 20 results per second.
			if (elapsedSec != lastElapsedSec) {
				
				lastElapsedSec = elapsedSec;
				
				jLabelTimeElapsed.setText(formatTime(elapsedSec));
				jLabelTimeLive.setText(formatTime(elapsedSec));
				
				// The free edition stops playback after 30 seconds
				if (ActivationManager.getInstance().getState() == ActivationStatus.FREE && playerControl != null && lastElapsedSec >= 30)
					playerControl.pause();
					
			}
			
		}
		
	}

	@Override
	public void onMetaData(AudioInfo pcmMetaData, AudioInfo fileMetaData) {
		
		// Only the PCM metadata is read and fileMetaData is ignored. These values reach the
		// display only at the next refreshDisplay call.
		this.totalSamples = pcmMetaData.getTrackSize();
		this.sampleRate = pcmMetaData.getSampleRate();
		this.channelCount = pcmMetaData.getBitDepth().getBits();
		this.streamFormat = pcmMetaData.getBitDepth();
		// bytesPerFrame receives the channel count here, and refreshDisplay multiplies it into the
		// step size.
		this.bytesPerFrame = pcmMetaData.getChannelCount();
		this.sourceType = pcmMetaData.getExtension();
		
	}
	
	/**
	 * Runs refreshDisplay, so a reset restarts the elapsed count at zero and hides the Report
	 * panel.
	 */
	@Override
	public void onReset() {
		refreshDisplay();
	}

	@Override
	public void onFileOpened(String filePath) {
		
		// Stored before refreshDisplay so that a later Report click saves to this path.
		this.file = new File(filePath);
		
		refreshDisplay();
		repaint();
		
	}
	
	@Override
	public void onStateChanged(PlaybackState state) {
		
		switch (state) {
		
			case NO_FILE:

				// Clears the total used by the next refreshDisplay; the live label and the elapsed
				// counters keep their values.
				totalSamples = 0;

				jLabelTimeElapsed.setText(formatTime(0));
				jLabelTimeTotal.setText(formatTime(0));

				break;
				
			default:
				break;
		
		}
		
	}

	@Override
	public boolean allow(PlaybackEvent event, Object arg) {
		
		// Only ENDOFTRACK changes the panel; any other event falls through with no effect.
		switch (event) {
		
			case ENDOFTRACK:
				
				// For live sources, the live clock stays visible at end of track.
				if (!isLive()) {
				
					jPanelReport.setVisible(true);
					jPanelTime.setVisible(false);
					jPanelLive.setVisible(false);
				
				}
				
				break;
			
			default:
				break;
		
		}
		
		// Returning true in every case means this panel never blocks a playback event.
		return true;
		
		
	}

	@Override
	public void onPlaybackChanged(boolean playing) {
		// Runs on both start and stop; each time it hides the Report panel and, when metadata is
		// known, restarts the elapsed count.
		refreshDisplay();
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel jLabelReportExport;
	private javax.swing.JLabel jLabelSlash;
	private javax.swing.JLabel jLabelTimeElapsed;
	private javax.swing.JLabel jLabelTimeLive;
	private javax.swing.JLabel jLabelTimeTotal;
	private javax.swing.JPanel jPanelLive;
	private javax.swing.JPanel jPanelReport;
	private javax.swing.JPanel jPanelTime;
	// End of variables declaration//GEN-END:variables
}
