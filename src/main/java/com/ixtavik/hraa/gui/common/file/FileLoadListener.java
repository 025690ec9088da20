package com.ixtavik.hraa.gui.common.file;

/**
 * Told when the analysis of the loaded file starts or stops.
 */
public interface FileLoadListener {
	void onPlaybackChanged(boolean playing);
}
