/*
 * Declares the operations a playback controller provides: taking data, transport controls,
 * attaching a SourceDataLine, and opening files by path.
 */
package com.ixtavik.hraa.gui.playback;

import javax.sound.sampled.SourceDataLine;

public interface PlayerControl {
	
	void write(Object data);
	void play();
	void pause();
	void stop();
	void seek();
	void close();
	void attachLine(SourceDataLine line);
	void onDisconnect();
	boolean openFile(String filePath);
	

}
