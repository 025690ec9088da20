package com.ixtavik.hraa.gui.playback;

import javax.sound.sampled.SourceDataLine;

public interface PlayerControl {
	
	public abstract void write(Object data);
	public abstract void play();
	public abstract void pause();
	public abstract void stop();
	public abstract void seek();
	public abstract void close();
	public abstract void attachLine(SourceDataLine line);
	public abstract void onDisconnect();
	public abstract boolean openFile(String filePath);
	

}
