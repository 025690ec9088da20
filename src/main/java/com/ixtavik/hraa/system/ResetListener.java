package com.ixtavik.hraa.system;

/**
 * Told when a run starts again from the top of the track.
 */
public interface ResetListener {
	void onReset();
}
