/*
 * Places a fixed 1060 by 252 spectrogram view over a 20-pixel strip and routes the mouse. The
 * view's own mouse and motion events, and those on this panel, all go to the view. A second
 * adapter on the panel handles clicks and the wheel below y 250. A click flips logScale, tells the
 * listener and repaints the LIN/LOG label. A wheel turn scales the gain, or the log factor with
 * Shift, and sends the new value to the view through setDisplayScale.
 */
package com.ixtavik.hraa.gui.panels.controls;

import com.ixtavik.hraa.gui.controls.options.LogToggleListener;
import com.ixtavik.hraa.gui.spectrum.SpectrogramView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPanel;

/**
 * Holds the spectrogram and the strip under it: a click at x 36..250 toggles the
 * log frequency scale, the mouse wheel changes the gain, with Shift the log factor.
 */
public class SpectrumControls extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final int VIEW_WIDTH = 1060;
	private static final int VIEW_HEIGHT = 252;
	private static final int STRIP_HEIGHT = 20;

	private final SpectrogramView spectrogramView;
	private final LogToggleListener logToggleListener;
	private boolean logScale = false;
	private double gain = 1.0;
	private double colorGain = 1.0;
	private double logFactor = 0.005;

	public SpectrumControls(SpectrogramView spectrogramView, LogToggleListener logToggleListener) {
		this.spectrogramView = spectrogramView;
		this.logToggleListener = logToggleListener;

		// With no layout manager, the view keeps the bounds set below, and the preferred size adds
		// the strip height so the parent leaves room for the strip.
		setLayout(null);
		setBackground(Color.BLACK);
		setPreferredSize(new Dimension(VIEW_WIDTH, VIEW_HEIGHT + STRIP_HEIGHT));
		spectrogramView.setBounds(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		add(spectrogramView);

		spectrogramView.addMouseListener(spectrogramView);
		spectrogramView.addMouseMotionListener(spectrogramView);
		addMouseListener(spectrogramView);
		addMouseMotionListener(spectrogramView);

		MouseAdapter strip = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				onStripClicked(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				onStripWheel(e);
			}
		};
		addMouseListener(strip);
		addMouseWheelListener(strip);
	}

	private void onStripClicked(MouseEvent e) {
		// Only clicks inside the label's band in the strip count.
		if (e.getX() > 36 && e.getX() < 250 && e.getY() > 250) {
			logScale = !logScale;
			logToggleListener.setLogScale(logScale);
			repaint();
		}
	}

	private void onStripWheel(MouseWheelEvent e) {
		if (e.getY() <= 250) {
			return;
		}
		// Four wheel notches double or halve the value. One notch toward the user (rotation +1)
		// gives 2^(-0.25), about 0.841, so a gain of 1.0 becomes 0.841, and rotation -4 turns 1.0
		// into 2.0.
		double step = Math.pow(2, -e.getWheelRotation() / 4.0);
		if (e.isShiftDown()) {
			logFactor *= step;
			// Id 2 makes the first argument the log factor. Nothing in this class assigns
			// colorGain, so it is always passed as 1.0.
			spectrogramView.setDisplayScale(logFactor, colorGain, 2);
		} else {
			gain *= step;
			spectrogramView.setDisplayScale(gain, colorGain, 1);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.GREEN);
		// The baseline at y 266 puts the label inside the strip under the view.
		g.drawString(logScale ? "LOG" : "LIN", 40, VIEW_HEIGHT + 14);
	}
}
