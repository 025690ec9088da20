/*
 * Drives the analysis of one source at a time. open halts any run, opens the input through the
 * source manager, tells the metadata and file-open listeners, opens a sound line for the PCM
 * format and calls play. play starts a thread on runFrames, which reads 50 ms models, hands each
 * to the hub and, in real time, writes its bytes to the line until the source runs out. pause,
 * stop, seek and close steer that thread through runThread, paused, rewind and pauseLock. Each
 * transition is first fired at the state machine and goes ahead only if the machine reaches the
 * event's target state.
 */
package com.ixtavik.hraa.gui.playback;

import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.exception.AudioException;
import com.ixtavik.hraa.audio.format.SampleType;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.audio.AudioSourceManager;
import com.ixtavik.hraa.gui.common.file.FileLoadListener;
import com.ixtavik.hraa.system.FileOpenListener;
import com.ixtavik.hraa.system.MetaDataListener;
import com.ixtavik.hraa.system.ResetListener;
import com.ixtavik.hraa.system.batch.BatchController;
import com.ixtavik.hraa.system.state.PlaybackEvent;
import com.ixtavik.hraa.system.state.StateMachine;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays an opened file or input in 50 ms frames through the analysis modules,
 * on its own thread; in real time each frame is also written to the sound line,
 * whose blocking write paces the run.
 */
public class Player implements PlayerControl {

	private static final int FRAME_MILLIS = 50;

	private final AudioSourceManager sourceManager;
	private final ModuleHub hub;
	private final StateMachine stateMachine = StateMachine.getInstance();
	private final ArrayList<MetaDataListener> metaDataListeners = new ArrayList<>();
	private final ArrayList<FileOpenListener> fileOpenListeners = new ArrayList<>();
	private final ArrayList<ResetListener> resetListeners = new ArrayList<>();
	private final ArrayList<FileLoadListener> fileLoadListeners = new ArrayList<>();
	private final Object pauseLock = new Object();

	/**
	 * The original input, a path or a reader, kept so that play can reopen it when a run has to
	 * start again from the top.
	 */
	private Object source;
	private volatile SourceDataLine line;
	/**
	 * A run continues only while this field holds its own thread, so clearing it in halt, or
	 * replacing it, ends the older run.
	 */
	private volatile Thread runThread;
	private volatile boolean paused;
	private volatile boolean realtime;
	/**
	 * True when the next play must reopen the source; set by stop, seek, a failed open and the end
	 * of a track.
	 */
	private volatile boolean rewind;

	public Player(AudioSourceManager sourceManager, ModuleHub hub) {
		this.sourceManager = sourceManager;
		this.hub = hub;
	}

	/**
	 * Registers the listener for each of the player's listener types it implements.
	 */
	public void addListener(Object listener) {
		// The checks are independent, so one object can join several lists.
		if (listener instanceof MetaDataListener)
			metaDataListeners.add((MetaDataListener) listener);
		if (listener instanceof FileOpenListener)
			fileOpenListeners.add((FileOpenListener) listener);
		if (listener instanceof ResetListener)
			resetListeners.add((ResetListener) listener);
		if (listener instanceof FileLoadListener)
			fileLoadListeners.add((FileLoadListener) listener);
	}

	@Override
	public boolean openFile(String filePath) {
		return open(filePath);
	}

	/**
	 * Opens a file path or a {@link com.ixtavik.hraa.audio.ResettableAudioReader} and starts its analysis.
	 */
	public synchronized boolean open(Object input) {
		// The old run is halted first, so its thread is no longer reading from the manager while
		// the manager switches to the new source.
		halt();
		AudioInfo pcmInfo = null;
		try {
			if (sourceManager.open(input))
				pcmInfo = sourceManager.getPcmFormat();
		} catch (AudioException ex) {
			Logger.getLogger(Player.class.getName()).log(Level.WARNING, ex.getMessage());
		}
		// pcmInfo is null when the manager could not open the input or threw; source keeps its
		// previous value and STOP is fired.
		if (pcmInfo == null) {
			rewind = true;
			stateMachine.fire(PlaybackEvent.STOP);
			return false;
		}
		AudioInfo fileInfo = sourceManager.getMetaInformation();
		hub.setMetaInformation(pcmInfo);
		for (MetaDataListener listener : metaDataListeners)
			listener.onMetaData(pcmInfo, fileInfo);
		// A path input is reported as itself; any other input, such as a live connection, is
		// reported by the track name in its metadata.
		String path = (input instanceof String) ? (String) input : fileInfo.getTrackName();
		for (FileOpenListener listener : fileOpenListeners)
			listener.onFileOpened(path);
		source = input;
		rewind = false;
		// openLine returns null when no line fits the format, and attachLine then closes any
		// previous line, so the run goes unpaced.
		attachLine(openLine(pcmInfo));
		stateMachine.fire(PlaybackEvent.LOAD);
		play();
		return true;
	}

	@Override
	public synchronized void play() {
		if (source == null)
			return;
		// In batch mode frames are analysed fast and never written to the line, so nothing slows
		// the run down.
		boolean fast = BatchController.getInstance().isBatchMode();
		// If the state machine refuses the event, nothing changes.
		if (!fire(fast ? PlaybackEvent.ANALYZE_FAST : PlaybackEvent.ANALYZE_REALTIME))
			return;
		realtime = !fast;
		// A thread that still exists belongs to a paused run: it is woken under pauseLock instead
		// of a second thread being started.
		if (runThread != null) {
			synchronized (pauseLock) {
				paused = false;
				pauseLock.notifyAll();
			}
			return;
		}
		paused = false;
		// Reopening starts the source again from the top; a reopen error is only logged and the
		// run starts anyway.
		if (rewind) {
			try {
				sourceManager.open(source);
			} catch (AudioException ex) {
				Logger.getLogger(Player.class.getName()).log(Level.WARNING, ex.getMessage());
			}
			rewind = false;
			for (ResetListener listener : resetListeners)
				listener.onReset();
		}
		for (FileLoadListener listener : fileLoadListeners)
			listener.onPlaybackChanged(true);
		runThread = new Thread(this::runFrames, "Player");
		runThread.start();
	}

	@Override
	public void pause() {
		// called from the run itself (the free edition's limit): it takes no lock
		if (fire(PlaybackEvent.PAUSE))
			paused = true;
	}

	@Override
	public synchronized void stop() {
		halt();
		rewind = true;
		if (fire(PlaybackEvent.STOP)) {
			for (FileLoadListener listener : fileLoadListeners)
				listener.onPlaybackChanged(false);
		}
	}

	@Override
	public synchronized void seek() {
		// Only a run that was actually playing is restarted; a paused run stays stopped, but with
		// rewind set the next play reopens the source.
		boolean running = runThread != null && !paused;
		halt();
		rewind = true;
		if (running)
			play();
	}

	@Override
	public synchronized void close() {
		// The source manager is closed only after the run has been halted, and the line is closed
		// before the source is forgotten.
		halt();
		stateMachine.fire(PlaybackEvent.UNLOAD);
		sourceManager.close();
		attachLine(null);
		source = null;
	}

	@Override
	public void attachLine(SourceDataLine line) {
		// The old line is closed only when a different line replaces it, so attaching the same
		// line again keeps it open.
		if (this.line != null && this.line != line)
			this.line.close();
		this.line = line;
	}

	@Override
	public void write(Object data) {
		// The volatile field is read once into a local, so a concurrent attachLine(null) cannot
		// clear it between the check and the write. Data that is not a byte array, such as the
		// null of a model built without bytes, is skipped.
		SourceDataLine target = line;
		if (target != null && data instanceof byte[]) {
			byte[] bytes = (byte[]) data;
			target.write(bytes, 0, bytes.length);
		}
	}

	@Override
	public void onDisconnect() {
		// A dropped connection is handled like the user pressing stop.
		stop();
	}

	/**
	 * Whether the event was accepted is judged by the state it left behind; for example, a refused
	 * PAUSE leaves the machine in its analyzing state and returns false.
	 */
	private boolean fire(PlaybackEvent event) {
		stateMachine.fire(event);
		return stateMachine.getCurrentState() == event.getTargetState();
	}

	private void runFrames() {
		Thread self = Thread.currentThread();
		while (runThread == self) {
			synchronized (pauseLock) {
				// Waits while paused; halt's notifyAll or interrupt wakes the wait, and the
				// ownership check then ends the run.
				while (paused && runThread == self) {
					try {
						pauseLock.wait();
					} catch (InterruptedException ex) {
						// halted: the loop ends below
					}
				}
			}
			// Ownership is checked again after the read, because halt may have run during it, and
			// a halted run must not deliver its frame to the hub.
			Model model = (runThread == self) ? sourceManager.readMillis(FRAME_MILLIS) : null;
			if (runThread != self)
				break;
			// A null model means the source is exhausted: ENDOFTRACK is fired from this thread,
			// and runThread is cleared only if it still holds this thread, so a run started
			// meanwhile is left alone.
			if (model == null) {
				rewind = true;
				stateMachine.fire(PlaybackEvent.ENDOFTRACK);
				if (runThread == self)
					runThread = null;
				break;
			}
			// The model is set before run so that every module works on this frame.
			hub.setSampleModel(model);
			hub.run();
			if (realtime)
				write(model.getData());
		}
	}

	/**
	 * Ends the run and waits for its thread, unless called from the run itself.
	 */
	private void halt() {
		// The field is cleared before notifying, so a woken paused run sees it no longer owns the
		// player. The join ensures no frame from the old run is still in flight when halt returns;
		// it is skipped on the run's own thread, where joining itself would never return.
		Thread thread = runThread;
		runThread = null;
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException ex) {
				// The caller's interrupt flag is restored, since this method cannot rethrow it.
				Thread.currentThread().interrupt();
			}
		}
	}

	private SourceDataLine openLine(AudioInfo pcmInfo) {
		// The line is always stereo and little-endian, with a frame size of two samples: 24-bit
		// audio gives 3-byte samples and 6-byte frames, and float data uses PCM_FLOAT.
		int bytes = pcmInfo.getBitDepth().getBytes();
		AudioFormat format = new AudioFormat(
				pcmInfo.getFormat() == SampleType.FLOAT ? AudioFormat.Encoding.PCM_FLOAT : AudioFormat.Encoding.PCM_SIGNED,
				pcmInfo.getSampleRate(), 8 * bytes, 2, 2 * bytes, pcmInfo.getSampleRate(), false);
		try {
			SourceDataLine newLine = AudioSystem.getSourceDataLine(format);
			newLine.open(format);
			newLine.start();
			return newLine;
		} catch (LineUnavailableException | IllegalArgumentException ex) {
			// no sound line for this format: the run goes unpaced
			return null;
		}
	}
}
