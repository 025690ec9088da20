/*
 * Draws the stereo scope from StereoModel results and repaints on each one, ignoring results
 * tagged with any other subject. Until the first result arrives, model is null and only the
 * crosshair is drawn. Each paint plots one point per sample, at side times radius across and mid
 * times radius vertically from the centre. Under the plot, a bar grows from the centre by
 * correlation times half the width, red when the correlation is negative.
 */
package com.ixtavik.hraa.gui.panels.scope;

import com.ixtavik.hraa.analysis.Listener;
import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.stereo.StereoModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The stereo scope: the mid/side trace (side across, mid up) and the correlation bar under it.
 */
public class ScopeView extends JComponent implements Listener<StereoModel> {
	private static final long serialVersionUID = 1L;

	private static final int BAR_HEIGHT = 20;

	private StereoModel model;

	public ScopeView() {
		setPreferredSize(new Dimension(252, 252 + BAR_HEIGHT));
	}

	@Override
	public void onResult(StereoModel m, ModuleHub.Subject subject) {
		if (subject == ModuleHub.Subject.StereoMeter) {
			model = m;
			repaint();
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight() - BAR_HEIGHT;
		int centerX = width / 2;
		int centerY = height / 2;
		// For a 252 by 252 area the radius is 126, so samples of ±1 land on the edge of the
		// square.
		int radius = Math.min(width, height) / 2;

		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.DARK_GRAY);
		g.drawLine(centerX, 0, centerX, height);
		g.drawLine(0, centerY, width, centerY);

		if (model == null) {
			return;
		}

		g.setColor(Color.GREEN);
		double[] side = model.getSideSignal();
		double[] mid = model.getMidSignal();
		// This reads getSize() entries, not the array lengths, so both arrays must hold at least
		// that many.
		for (int i = 0; i < model.getSize(); i++) {
			int x = centerX + (int) (side[i] * radius);
			int y = centerY + (int) (mid[i] * radius);
			g.drawLine(x, y, x, y);
		}

		// correlation: -1 at the left edge, +1 at the right edge
		int barY = height + 4;
		// With a width of 252, the reach is 124 pixels: a correlation of 0.5 gives corrX 126 + 62
		// = 188.
		int corrX = centerX + (int) (model.getCorrelation() * (width / 2 - 2));
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, barY, width - 1, BAR_HEIGHT - 8);
		g.setColor(model.getCorrelation() < 0 ? Color.RED : Color.GREEN);
		// Math.min and Math.abs let the bar grow left too. A correlation of -0.5 gives corrX 64,
		// so the bar starts at x 64 and is 63 pixels wide.
		g.fillRect(Math.min(centerX, corrX), barY + 1, Math.abs(corrX - centerX) + 1, BAR_HEIGHT - 9);
	}
}
