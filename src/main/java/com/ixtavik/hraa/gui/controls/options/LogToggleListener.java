package com.ixtavik.hraa.gui.controls.options;

/**
 * Switched between a linear and a logarithmic frequency scale.
 */
public interface LogToggleListener {
	void setLogScale(boolean logScale);
}
