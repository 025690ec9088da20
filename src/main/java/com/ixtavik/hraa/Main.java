/*
 * Builds the program's components once and wires them together: readers go into the source
 * manager, analysis modules into the hub, and each view or meter is registered with the hub, the
 * player and the shared state machine for the subjects, events and states it reacts to.
 * createWindow lays those same instances out in a frame. startLiveInput starts a server whose
 * connection changes lead onConnectionsChanged to open the newest live connection in the player.
 * main calls the constructor, createWindow and startLiveInput in that order on the Swing event
 * thread, and both methods rely on the fields the constructor has wired.
 */
package com.ixtavik.hraa;

import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.composed.ComposedLevelsLoudness;
import com.ixtavik.hraa.audio.aiff.AiffReader;
import com.ixtavik.hraa.audio.m4a.M4aReader;
import com.ixtavik.hraa.audio.source.tcp.ConnectionServer;
import com.ixtavik.hraa.audio.source.tcp.ConnectionSource;
import com.ixtavik.hraa.audio.source.tcp.TcpConnection;
import com.ixtavik.hraa.audio.wav.WavReader;
import com.ixtavik.hraa.audio.AudioSourceManager;
import com.ixtavik.hraa.gui.bitmonitor.BitMonitor;
import com.ixtavik.hraa.gui.export.FileSaveCallback;
import com.ixtavik.hraa.gui.export.PlaybackTimePanel;
import com.ixtavik.hraa.gui.frame.FileDropListener;
import com.ixtavik.hraa.gui.panels.controls.SpectrumControls;
import com.ixtavik.hraa.gui.panels.scope.ScopeView;
import com.ixtavik.hraa.gui.playback.Player;
import com.ixtavik.hraa.gui.spectrum.SpectrogramView;
import com.ixtavik.hraa.loudness.LoudnessAnalyzer;
import com.ixtavik.hraa.meter.LevelMeter;
import com.ixtavik.hraa.report.ReportRegistry;
import com.ixtavik.hraa.report.ReportWriter;
import com.ixtavik.hraa.spectrum.SpectrumAnalyzer;
import com.ixtavik.hraa.stereo.StereoMeter;
import com.ixtavik.hraa.system.batch.BatchController;
import com.ixtavik.hraa.system.state.PlaybackEvent;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.StateMachine;
import com.ixtavik.hraa.system.version.FourPartVersionScheme;
import com.ixtavik.hraa.system.version.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.dnd.DropTarget;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Starts MusicScope: joins the readers, the analysis modules, the views and the player.
 */
public class Main {

	/** Keep in step with the version in pom.xml. */
	public static final Version versionInfo = new Version("1.0.0.0", "\\.", new FourPartVersionScheme());

	/** The system property that sets the port of the live input; its default below. */
	public static final String PORT_PROPERTY = "musicscope.port";
	/**
	 * Integer.getInteger falls back to this value when the property is absent or does not parse as
	 * an integer.
	 */
	public static final int DEFAULT_PORT = 4711;

	/**
	 * Each Main owns these instances, but the state machine, batch controller, report registry and
	 * connection server it wires them into are reached through getInstance and so are shared by
	 * every Main.
	 */
	final AudioSourceManager sourceManager = new AudioSourceManager();
	final ModuleHub hub = new ModuleHub();
	final LevelMeter levelMeter = new LevelMeter();
	final LoudnessAnalyzer loudnessAnalyzer = new LoudnessAnalyzer();
	final SpectrumAnalyzer spectrumAnalyzer = new SpectrumAnalyzer();
	final StereoMeter stereoMeter = new StereoMeter();
	final SpectrogramView spectrogramView = new SpectrogramView();
	/**
	 * The controls get both the view and the analyzer, so a change made there can reach display
	 * and analysis alike.
	 */
	final SpectrumControls spectrumControls = new SpectrumControls(spectrogramView, spectrumAnalyzer);
	final ScopeView scopeView = new ScopeView();
	final PlaybackTimePanel timePanel = new PlaybackTimePanel();
	final BitMonitor bitMonitor = new BitMonitor();
	final ReportWriter reportWriter = new ReportWriter();
	final Player player = new Player(sourceManager, hub);
	/**
	 * The connection last handed to the player, so that repeated notifications about the same
	 * connection do not open it again; it is read and written only inside the synchronized
	 * onConnectionsChanged.
	 */
	private TcpConnection liveConnection;

	/** Saves the text report beside the audio file, named after it with .txt added. */
	final FileSaveCallback reportSaver =
			file -> ReportRegistry.getInstance().saveText(reportWriter, file.getPath() + ".txt");

	Main() {
		// Every reader is registered before the player can open anything through the manager.
		sourceManager.registerCodec(new AiffReader());
		sourceManager.registerCodec(new M4aReader());
		sourceManager.registerCodec(new WavReader());

		hub.registerModule(spectrumAnalyzer);
		hub.registerModule(stereoMeter);
		// Levels and loudness run as one composed module, which is why the time panel below
		// subscribes to the composed subject rather than to either meter.
		hub.registerModule(new ComposedLevelsLoudness(levelMeter, loudnessAnalyzer));
		hub.addListener(spectrogramView, ModuleHub.Subject.Spectrum);
		hub.addListener(scopeView, ModuleHub.Subject.StereoMeter);
		hub.addListener(timePanel, ModuleHub.Subject.Composed_LevelsLoudness);

		// addListener tests each object against every player listener interface, so this one mixed
		// list is enough; an object that implements none of them is not kept.
		for (Object listener : new Object[] {timePanel, spectrogramView, levelMeter, loudnessAnalyzer,
				spectrumAnalyzer, stereoMeter, reportWriter})
			player.addListener(listener);

		StateMachine stateMachine = StateMachine.getInstance();
		// the cut-off is detected before a batch saves the report
		stateMachine.addEventListener(spectrogramView, PlaybackEvent.ENDOFTRACK);
		stateMachine.addEventListener(timePanel, PlaybackEvent.ENDOFTRACK);
		stateMachine.addEventListener(BatchController.getInstance(), PlaybackEvent.ENDOFTRACK);
		stateMachine.addStateListener(timePanel, PlaybackState.NO_FILE);
		stateMachine.addStateListener(spectrogramView, PlaybackState.STOPPED);
		stateMachine.addStateListener(levelMeter, PlaybackState.STOPPED);
		stateMachine.addStateListener(loudnessAnalyzer, PlaybackState.STOPPED);
		stateMachine.addStateListener(stereoMeter, PlaybackState.STOPPED);

		ReportRegistry.getInstance().addReportable(levelMeter, 0);
		ReportRegistry.getInstance().addReportable(loudnessAnalyzer, 1);
		ReportRegistry.getInstance().addReportable(spectrogramView, 2);
		// The same saver serves manual saves from the time panel and batch saves, so both write to
		// the same place, for example "/music/a.wav" gives "/music/a.wav.txt".
		timePanel.setSaveListener(reportSaver);
		timePanel.setPlaybackControl(player);
		BatchController.getInstance().setPlayerControl(player);
		BatchController.getInstance().setSaveCallback(reportSaver);

		bitMonitor.setLeftText("L/R");
		bitMonitor.setRightText("M/S");
		bitMonitor.setSelectedColor(new Color(0, 200, 0));
		bitMonitor.setUnselectedColor(Color.GRAY);
		// Only the level meter is told about the L/R and M/S switch; the lambda returns true after
		// passing the flag on.
		bitMonitor.setToggleListener(midSide -> {
			levelMeter.setMidSide(midSide);
			return true;
		});
	}

	JFrame createWindow() {
		// The frame is only built and packed here; main makes it visible.
		JFrame frame = new JFrame("MusicScope " + versionInfo);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// JFrame runs its window listeners before the EXIT_ON_CLOSE exit, so the live server is
		// stopped and the player closed before the program ends.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ConnectionServer.getInstance().stop();
				player.close();
			}
		});

		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(Color.BLACK);
		top.add(timePanel, BorderLayout.WEST);
		top.add(bitMonitor, BorderLayout.EAST);
		frame.getContentPane().setBackground(Color.BLACK);
		frame.add(top, BorderLayout.NORTH);
		frame.add(spectrumControls, BorderLayout.CENTER);
		frame.add(scopeView, BorderLayout.EAST);
		// Dropped files are passed to the player through FileDropListener.
		frame.setDropTarget(new DropTarget(frame, new FileDropListener(player)));
		frame.pack();
		return frame;
	}

	/**
	 * Listens for a live sender on the port that {@link #PORT_PROPERTY} sets; its connection
	 * is opened in the player once its sample rate has arrived.
	 */
	void startLiveInput() throws IOException {
		ConnectionServer server = ConnectionServer.getInstance();
		server.setPlayerControl(player);
		// For example, starting with -Dmusicscope.port=5000 listens on 5000; without the property
		// it listens on 4711.
		server.setPort(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
		// The listener is set before start, so a connection that arrives as soon as the server
		// runs is still reported.
		server.setListener(this::onConnectionsChanged);
		server.start();
	}

	private synchronized void onConnectionsChanged() {
		// After the loop, newest is the last connection in the server's iteration order, or null
		// if there are none.
		TcpConnection newest = null;
		for (TcpConnection connection : ConnectionServer.getInstance().getConnections())
			newest = connection;
		// Nothing is done for an empty list, or when the newest connection is already the one
		// handed to the player.
		if (newest == null || newest == liveConnection)
			return;
		liveConnection = newest;
		final TcpConnection connection = newest;
		// The wait runs on its own thread so the notifying thread is not held; it polls isActive
		// up to 500 times at 10 ms, about 5 seconds in all, and an interrupt ends it without
		// opening anything.
		new Thread(() -> {
			try {
				for (int i = 0; i < 500 && !connection.isActive(); i++)
					Thread.sleep(10);
			} catch (InterruptedException ex) {
				return;
			}
			// If the connection is still inactive after the wait it is not opened, and
			// liveConnection already points at it, so later notifications that still find it
			// newest do not start another wait.
			if (connection.isActive())
				player.open(new ConnectionSource(connection));
		}, "Live input").start();
	}

	public static void main(String[] args) {
		// Components are created and shown on the event thread, as Swing requires.
		SwingUtilities.invokeLater(() -> {
			Main main = new Main();
			main.createWindow().setVisible(true);
			try {
				main.startLiveInput();
			} catch (IOException ex) {
				// A failed server start is only logged; the window remains usable for files.
				Logger.getLogger(Main.class.getName()).log(Level.WARNING, "No live input", ex);
			}
		});
	}
}
