package com.ixtavik.hraa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavik.hraa.analysis.Listener;
import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.SharedState;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.system.FileOpenListener;
import com.ixtavik.hraa.system.batch.BatchController;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.StateMachine;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as Main joins it: the player, the modules, the views, the report and the batch.
 */
class MainTest {

	@TempDir
	static Path dir;

	/**
	 * One program serves every test, so the player and the state machine carry their state from
	 * one test to the next.
	 */
	private static Main main;
	private static File longFile;
	private static final List<String> opened = Collections.synchronizedList(new ArrayList<>());
	private static final AtomicInteger frames = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		main = new Main();
		main.player.addListener((FileOpenListener) opened::add);
		main.hub.addListener((Listener<Object>) (m, subject) -> frames.incrementAndGet(),
				ModuleHub.Subject.Composed_LevelsLoudness);
		// 40 s of a -20 dBFS sine at 96 kHz: analysed a few times faster than real time, without a sound line
		longFile = TestAudio.aiff(dir.resolve("long.aif").toFile(), 96000, 16,
				new double[][] {TestAudio.sine(1000, 0.1, 96000, 96000 * 40)});
	}

	private static void awaitState(PlaybackState state) throws InterruptedException {
		// 1200 polls of 50 ms give a state up to 60 seconds to arrive.
		for (int i = 0; i < 1200 && StateMachine.getInstance().getCurrentState() != state; i++)
			Thread.sleep(50);
		assertEquals(state, StateMachine.getInstance().getCurrentState());
	}

	private static double reportValue(String report, String name) {
		// This matches a line that starts with the name, then spaces, a number and a space before
		// the unit.
		Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(name) + " +(-?[0-9.]+) ").matcher(report);
		assertTrue(matcher.find(), name + " in\n" + report);
		return Double.parseDouble(matcher.group(1));
	}

	/** White noise, low-passed at 20 kHz by a Kaiser-windowed sinc (120 dB down): its spectrum stops at 20 kHz. */
	private static double[] noiseBelow20kHz(int sampleRate, int length) {
		int taps = 511;
		// The cut-off is normalised to the sample rate: 19300 / 96000 is about 0.201 cycles a
		// sample.
		double cutoff = 19300.0 / sampleRate;
		double beta = 12;
		double[] kernel = new double[taps];
		for (int i = 0; i < taps; i++) {
			// Taps are centred, so n runs from -255 to 255.
			int n = i - taps / 2;
			// At n = 0 the sinc takes its limit, 2 * cutoff.
			double sinc = n == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * n) / (Math.PI * n);
			// r runs from -1 at the first tap to 1 at the last.
			double r = 2.0 * i / (taps - 1) - 1;
			kernel[i] = sinc * besselI0(beta * Math.sqrt(1 - r * r)) / besselI0(beta);
		}
		// The fixed seed makes every run produce the same noise.
		Random random = new Random(7);
		// The input is taps longer than the output, so every output sample has a full kernel of
		// input.
		double[] noise = new double[length + taps];
		for (int i = 0; i < noise.length; i++)
			noise[i] = 0.1 * random.nextGaussian();
		double[] out = new double[length];
		for (int i = 0; i < length; i++) {
			double sum = 0;
			for (int k = 0; k < taps; k++)
				sum += kernel[k] * noise[i + k];
			out[i] = sum;
		}
		return out;
	}

	/**
	 * This is the power series of I0, summing ((x/2)^k / k!)^2; at x = 12 the terms are negligible
	 * well before k = 50.
	 */
	private static double besselI0(double x) {
		double sum = 1;
		double term = 1;
		for (int k = 1; k < 50; k++) {
			term *= (x / (2 * k)) * (x / (2 * k));
			sum += term;
		}
		return sum;
	}

	/** Opens the file, waits for its end of track and saves its report from the time panel. */
	private static String analyseAndSaveTheReport(File file) throws Exception {
		main.player.openFile(file.getPath());
		awaitState(PlaybackState.STOPPED);

		// at the end of the track the time panel offers the report
		Component report = main.timePanel.getComponent(2);
		assertTrue(report.isVisible());
		report.dispatchEvent(new MouseEvent(report, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
		// The report is written beside the audio file with ".txt" appended, and it is read right
		// after the click.
		return Files.readString(Path.of(file.getPath() + ".txt"));
	}

	@Test
	void fileIsAnalysedToItsEndAndItsReportSavedFromTheTimePanel() throws Exception {
		double[] noise = noiseBelow20kHz(96000, 96000 * 13);
		File file = TestAudio.aiff(dir.resolve("noise.aif").toFile(), 96000, 24, new double[][] {noise, noise});
		double energy = 0;
		double peak = 0;
		for (double sample : noise) {
			energy += sample * sample;
			peak = Math.max(peak, Math.abs(sample));
		}
		// This is the RMS in dB from the mean square.
		double rms = 10 * Math.log10(energy / noise.length);

		String text = analyseAndSaveTheReport(file);
		assertEquals(20 * Math.log10(peak), reportValue(text, "TPL Left:"), 1.0);
		assertEquals(rms, reportValue(text, "RMS Left:"), 0.3);
		// Identical channels have no side signal, which reads at the -60 floor.
		assertEquals(-60.0, reportValue(text, "TPL Side:"), 1e-9);
		// K-weighting lifts the highs: both channels' power summed, -0.691 dB, plus about 3 dB
		assertEquals(rms + 3.01 - 0.691 + 3, reportValue(text, "Integrated Loudness:"), 1.5);
		assertEquals(20.0, reportValue(text, "Cut-Off Frequency:"), 1.0);
	}

	@Test
	void fullScaleToneReachesItsEndWithItsReport() throws Exception {
		// 11025 Hz at 44.1 kHz with a 45-degree phase: every sample at full scale, the spectrum a little above 0 dB
		double[] tone = new double[44100 * 5];
		for (int i = 0; i < tone.length; i++)
			tone[i] = Math.sqrt(2) * Math.sin(Math.PI * i / 2 + Math.PI / 4);
		File file = TestAudio.wav(dir.resolve("full.wav").toFile(), 44100, 16, false, false, new double[][] {tone, tone});

		// the cut-off detection ran at the end of the track; at 44.1 kHz it reports none
		String text = analyseAndSaveTheReport(file);
		assertTrue(text.matches("(?s).*Cut-Off Frequency: +--- kHz.*"), text);
	}

	@Test
	void freeEditionPausesAfterThirtySeconds() throws Exception {
		// Stopping first and zeroing the counter makes the count start with this file.
		main.player.stop();
		frames.set(0);
		main.player.openFile(longFile.getPath());
		awaitState(PlaybackState.PAUSED);
		// The wait shows that no frames arrive while paused.
		Thread.sleep(300);
		// 30 s in 50 ms frames
		assertEquals(600, frames.get(), 1);
	}

	private static int spectrumPeak() throws Exception {
		double[] amplitude = main.spectrumAnalyzer.computeSpectrum().getAmplitude();
		int peak = 0;
		// Only the lower half is searched, below the Nyquist bin.
		for (int i = 0; i < amplitude.length / 2; i++)
			if (amplitude[i] > amplitude[peak])
				peak = i;
		return peak;
	}

	@Test
	void clickUnderTheSpectrogramTogglesTheLogScaleWindow() throws Exception {
		main.player.stop();
		// a sine at bin 100 of the log scale's 8192-point window, bin 25 of the linear 2048-point one
		double[] sine = TestAudio.sine(100, 0.5, 8192, 8192);
		SharedState.getInstance().setSampleModel(new Model(sine, sine, sine.length));
		// The click's point (100, 260) lies under the spectrogram in the current layout.
		MouseEvent click = new MouseEvent(main.spectrumControls, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 260, 1, false);

		main.spectrumControls.dispatchEvent(click);
		assertEquals(100, spectrumPeak());
		main.spectrumControls.dispatchEvent(click);
		assertEquals(25, spectrumPeak());
	}

	private static void drop(DropTarget target, File... files) {
		// The overridden event hands over the file list without a real drag.
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_MOVE,
				DnDConstants.ACTION_MOVE) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] {DataFlavor.javaFileListFlavor};
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					@Override
					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(files);
					}
				};
			}
		});
	}

	@Test
	void droppedFilesAreAnalysedInTurnEachLeavingAReport() throws Exception {
		double[][] tone = {TestAudio.sine(440, 0.5, 44100, 44100)};
		File aiff = TestAudio.aiff(dir.resolve("one.aif").toFile(), 44100, 16, tone);
		File wav = TestAudio.wav(dir.resolve("two.wav").toFile(), 44100, 24, false, false, tone);
		File mp3 = dir.resolve("three.mp3").toFile();
		// These are 100 zero bytes with an mp3 name.
		Files.write(mp3.toPath(), new byte[100]);
		// no reader opens it: the batch skips it
		File damaged = dir.resolve("damaged.wav").toFile();
		Files.writeString(damaged.toPath(), "not a wave file");
		DropTarget target = main.createWindow().getDropTarget();
		opened.clear();

		// A drop holding only the mp3 opens nothing.
		drop(target, mp3);
		assertTrue(opened.isEmpty(), opened.toString());

		drop(target, aiff, damaged, wav, mp3);
		// 600 polls of 50 ms give the batch 30 seconds to end.
		for (int i = 0; i < 600 && BatchController.getInstance().isBatchMode(); i++)
			Thread.sleep(50);
		assertFalse(BatchController.getInstance().isBatchMode());
		// Only the two readable files open, and in drop order.
		assertEquals(Arrays.asList(aiff.getPath(), wav.getPath()), opened);
		assertTrue(Files.readString(dir.resolve("one.aif.txt")).matches("(?s).*Audio format: +aif\\R.*"));
		assertTrue(Files.readString(dir.resolve("two.wav.txt")).matches("(?s).*Audio format: +wav\\R.*"));
		assertFalse(Files.exists(dir.resolve("three.mp3.txt")));
		assertFalse(Files.exists(dir.resolve("damaged.wav.txt")));
	}

	@Test
	void stopAndSeekLeaveTheStatesTheStateMachineAllows() throws Exception {
		StateMachine machine = StateMachine.getInstance();
		main.player.openFile(longFile.getPath());
		// Opening a file starts the realtime analysis before openFile returns.
		assertEquals(PlaybackState.ANALYZING_REALTIME, machine.getCurrentState());

		main.player.stop();
		assertEquals(PlaybackState.STOPPED, machine.getCurrentState());
		// A seek while stopped does not start a run.
		main.player.seek();
		assertEquals(PlaybackState.STOPPED, machine.getCurrentState());

		int before = frames.get();
		main.player.play();
		assertEquals(PlaybackState.ANALYZING_REALTIME, machine.getCurrentState());
		main.player.seek();
		assertEquals(PlaybackState.ANALYZING_REALTIME, machine.getCurrentState());
		Thread.sleep(300);
		assertTrue(frames.get() > before, "the run goes on after a seek");

		main.player.pause();
		assertEquals(PlaybackState.PAUSED, machine.getCurrentState());
		main.player.close();
		assertEquals(PlaybackState.NO_FILE, machine.getCurrentState());
		// Stop without a file leaves the state in NO_FILE.
		main.player.stop();
		assertEquals(PlaybackState.NO_FILE, machine.getCurrentState());
	}
}
