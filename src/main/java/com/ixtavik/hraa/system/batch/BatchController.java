package com.ixtavik.hraa.system.batch;

import com.ixtavik.hraa.gui.export.FileSaveCallback;
import com.ixtavik.hraa.gui.playback.PlayerControl;
import com.ixtavik.hraa.system.state.PlaybackEvent;
import com.ixtavik.hraa.system.state.PlaybackEventHandler;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Analyses queued files one after the other: each is opened through the player,
 * analysed fast, and at its end of track its report is saved and the next one opens.
 * An empty queue ends batch mode.
 */
public class BatchController implements PlaybackEventHandler {

	private static final BatchController instance = new BatchController();

	private final LinkedList<String> queue = new LinkedList<>();
	private boolean batchMode = false;
	private String currentFile;
	private PlayerControl playerControl;
	private FileSaveCallback saveCallback;

	private BatchController() {
	}

	public static BatchController getInstance() {
		return instance;
	}

	public synchronized boolean isBatchMode() {
		return batchMode;
	}

	public void setBatchMode(boolean batchMode) {
		boolean start;
		synchronized (this) {
			start = batchMode && !this.batchMode;
			this.batchMode = batchMode;
		}
		if (start) {
			openNext();
		}
	}

	public synchronized void addFiles(String[] files) {
		queue.addAll(Arrays.asList(files));
	}

	public void setPlayerControl(PlayerControl playerControl) {
		this.playerControl = playerControl;
	}

	public void setSaveCallback(FileSaveCallback saveCallback) {
		this.saveCallback = saveCallback;
	}

	private void openNext() {
		String next;
		synchronized (this) {
			next = queue.poll();
			currentFile = next;
			if (next == null) {
				batchMode = false;
			}
		}
		if (next != null && !playerControl.openFile(next)) {
			// it cannot be opened: the batch goes on with the next one
			openNext();
		}
	}

	@Override
	public boolean allow(PlaybackEvent event, Object argument) {
		String finished;
		synchronized (this) {
			finished = batchMode ? currentFile : null;
		}
		if (event == PlaybackEvent.ENDOFTRACK && finished != null) {
			saveCallback.saveTo(new File(finished));
			// the next file opens once this end of track has been handled
			new Thread(this::openNext, "Batch").start();
		}
		return true;
	}
}
