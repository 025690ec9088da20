/*
 * Feeds a 997 Hz stereo sine through a ModuleHub in 50 ms frames and checks what the spectrum,
 * stereo and combined levels/loudness modules hand to their listeners. The constructor sets the
 * shared metadata before it builds any module. It then registers the modules and adds listeners
 * that keep each latest result in a field. Each test therefore reads the values left by the last
 * frame it ran. runSine must run before those fields are read, since they are null until a
 * listener sets them.
 */
package com.ixtavik.hraa.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavik.hraa.TestAudio;
import com.ixtavik.hraa.analysis.module.SharedState;
import com.ixtavik.hraa.analysis.module.composed.ComposedLevelsLoudness;
import com.ixtavik.hraa.analysis.module.composed.ResultStore;
import com.ixtavik.hraa.audio.AudioInfoData;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.loudness.LoudnessAnalyzer;
import com.ixtavik.hraa.loudness.LoudnessResult;
import com.ixtavik.hraa.meter.LevelMeter;
import com.ixtavik.hraa.meter.LevelsModel;
import com.ixtavik.hraa.spectrum.SpectrumAnalyzer;
import com.ixtavik.hraa.spectrum.SpectrumData;
import com.ixtavik.hraa.stereo.StereoMeter;
import com.ixtavik.hraa.stereo.StereoModel;

import org.junit.jupiter.api.Test;

/**
 * The analysis modules run frame by frame through a hub, as the program joins them.
 */
class ModuleHubTest {

	private static final int RATE = 48000;
	/**
	 * 48000 / 20 = 2400 samples per channel, so each frame holds 50 ms.
	 */
	private static final int FRAME = RATE / 20;
	private static final double AMPLITUDE = 0.1; // -20 dBFS

	private final LevelMeter levelMeter;
	private final LoudnessAnalyzer loudnessAnalyzer;
	private final StereoMeter stereoMeter;
	private final ModuleHub hub = new ModuleHub();
	private ResultStore levelsLoudness;
	private SpectrumData spectrum;
	private StereoModel stereo;

	ModuleHubTest() {
		// the modules take the sample rate from the shared state when they are made
		SharedState.getInstance().setMetaInformation(new AudioInfoData(RATE, BitDepth.BIT_24, RATE * 6, 2,
				SampleType.INT, 10, RATE * 60L, "test", 0, AudioFormat.WAV));
		levelMeter = new LevelMeter();
		loudnessAnalyzer = new LoudnessAnalyzer();
		stereoMeter = new StereoMeter();
		hub.registerModule(new SpectrumAnalyzer());
		hub.registerModule(stereoMeter);
		// Levels and loudness come back together in one ResultStore under Composed_LevelsLoudness,
		// and levels() and the loudness check pick them out by Subject.Levels and
		// Subject.Loudness.
		hub.registerModule(new ComposedLevelsLoudness(levelMeter, loudnessAnalyzer));
		hub.addListener((Listener<ResultStore>) (m, subject) -> levelsLoudness = m,
				ModuleHub.Subject.Composed_LevelsLoudness);
		hub.addListener((Listener<SpectrumData>) (m, subject) -> spectrum = m, ModuleHub.Subject.Spectrum);
		hub.addListener((Listener<StereoModel>) (m, subject) -> stereo = m, ModuleHub.Subject.StereoMeter);
	}

	/** Runs 50 ms frames of a 997 Hz sine, the right channel times rightSign. */
	private void runSine(int frames, double rightSign) {
		// The sine is made once for all frames so its phase runs on across frame borders, with no
		// jump where one frame ends and the next begins.
		double[] sine = TestAudio.sine(997, AMPLITUDE, RATE, FRAME * frames);
		for (int f = 0; f < frames; f++) {
			double[] left = new double[FRAME];
			double[] right = new double[FRAME];
			for (int i = 0; i < FRAME; i++) {
				left[i] = sine[f * FRAME + i];
				// A rightSign of 1 gives identical channels and -1 an inverted copy, which the
				// stereo and mid/side checks depend on.
				right[i] = rightSign * left[i];
			}
			// The hub runs its modules on the model set just before run, so a new Model is set for
			// every frame.
			hub.setSampleModel(new Model(left, right, FRAME));
			hub.run();
		}
	}

	private LevelsModel levels() {
		return (LevelsModel) levelsLoudness.getResult(ModuleHub.Subject.Levels);
	}

	@Test
	void sineReadsItsPeakRmsAndLoudness() {
		runSine(100, 1);

		assertEquals(-20.0, levels().getLeftAbsolutePeak(), 0.5);
		assertEquals(-20.0, levels().getRightAbsolutePeak(), 0.5);
		// A sine's RMS is its peak divided by √2, about 3 dB lower: -20 - 3.01 ≈ -23.
		assertEquals(-23.0, levels().getRmsLeftAvg(), 0.2);
		LoudnessResult loudness = (LoudnessResult) levelsLoudness.getResult(ModuleHub.Subject.Loudness);
		assertEquals(-20.0, loudness.getIntegratedLoudness(), 0.3);
		// equal channels: all mid, no side
		assertEquals(-20.0, levels().getMidAbsolutePeak(), 0.5);
		// A silent side channel is expected to read exactly -60, the level the meter gives for no
		// signal.
		assertEquals(-60.0, levels().getSideAbsolutePeak(), 1e-9);
	}

	@Test
	void oppositeChannelsAreAllSide() {
		// 20 frames of 50 ms make one second of audio.
		runSine(20, -1);

		assertEquals(-20.0, levels().getSideAbsolutePeak(), 0.5);
		assertEquals(-23.0, levels().getRmsSideAvg(), 0.2);
		assertEquals(-60.0, levels().getMidAbsolutePeak(), 1e-9);
		assertEquals(-60.0, levels().getRmsMidAvg(), 1e-9);
	}

	@Test
	void sineSpectrumPeaksAtItsBin() {
		runSine(4, 1);

		double[] amplitude = spectrum.getAmplitude();
		int peak = 0;
		// Only the lower 1024 bins, half of the 2048-point window, are searched for the largest
		// amplitude.
		for (int i = 0; i < 1024; i++)
			if (amplitude[i] > amplitude[peak])
				peak = i;
		// 2048-point window at 48 kHz: 23.4 Hz a bin, 997 Hz between bins 42 and 43
		assertTrue(peak == 42 || peak == 43, "peak at bin " + peak);
	}

	@Test
	void correlationMovesTowardTheChannelsRelation() {
		runSine(50, 1);
		// After 50 frames (2.5 s) the test only checks that the correlation has moved past ±0.15
		// in the right direction, not that it has settled at ±1.
		double equal = stereo.getCorrelation();
		assertTrue(equal > 0.15, "equal channels: " + equal);

		// onReset clears the meter's history, so the second run starts over rather than moving
		// down from the positive value the first run left.
		stereoMeter.onReset();
		runSine(50, -1);
		assertTrue(stereo.getCorrelation() < -0.15, "opposite channels: " + stereo.getCorrelation());
	}
}
