package com.ixtavik.hraa.gui.view.event;

/**
 * Switched between left/right and mid/side readings.
 */
public interface MidSideListener {
	/**
	 * true selects mid/side and false selects left/right.
	 */
	void setMidSide(boolean midSide);
}
