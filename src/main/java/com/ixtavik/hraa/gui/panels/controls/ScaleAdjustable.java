package com.ixtavik.hraa.gui.panels.controls;

/**
 * A view whose display scale can be changed: id 1 the gain and colour gain, id 2 the log factor.
 */
public interface ScaleAdjustable {
	void setDisplayScale(double mainGain, double displayGain, int id);
}
