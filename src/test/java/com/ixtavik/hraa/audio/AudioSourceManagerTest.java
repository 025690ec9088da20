/*
 * Writes short AIFF and WAV files of known sine samples into a temporary folder and opens them
 * through an AudioSourceManager with AIFF, M4A and WAV readers registered. It then compares the
 * decoded frames with the written values after the same quantisation. Other tests read the AIFF
 * reader's raw bytes, cut a WAV file before its data chunk, parse RIFF chunks with a ChunkReader,
 * decode an M4A resource to its end, and check that an unknown extension throws. JUnit makes a new
 * instance for each test method, so every test gets a fresh manager.
 */
package com.ixtavik.hraa.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavik.hraa.TestAudio;
import com.ixtavik.hraa.audio.aiff.AiffReader;
import com.ixtavik.hraa.audio.exception.AudioException;
import com.ixtavik.hraa.audio.m4a.M4aReader;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.audio.wav.WavReader;
import com.ixtavik.hraa.chunk.ChunkReader;
import com.ixtavik.hraa.chunk.base.wave.RiffChunk;
import com.ixtavik.hraa.chunk.base.wave.WaveChunk;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioSourceManagerTest {

	private static final int RATE = 44100;
	/**
	 * 44100 / 20 = 2205 samples per channel in a 50 ms read.
	 */
	private static final int FRAME = RATE / 20;

	@TempDir
	Path dir;

	private final AudioSourceManager manager = new AudioSourceManager();

	AudioSourceManagerTest() {
		manager.registerCodec(new AiffReader());
		manager.registerCodec(new M4aReader());
		manager.registerCodec(new WavReader());
	}

	/**
	 * Expected values are rounded to the file's bit depth, so the comparison can use a 1e-9
	 * tolerance instead of one quantisation step.
	 */
	private static double[] quantized(double[] samples, int bits) {
		double[] out = new double[samples.length];
		for (int i = 0; i < samples.length; i++)
			out[i] = TestAudio.quantized(samples[i], bits);
		return out;
	}

	/** Opens the file and checks that its first 50 ms come back as the written -1..1 values. */
	private void assertFirstFrame(File file, int bits, double[] left, double[] right) throws Exception {
		// open returns whether a registered reader took the file, and the file name labels each
		// failure.
		assertTrue(manager.open(file.getPath()), file.getName());
		Model model = manager.readMillis(50);
		assertNotNull(model, file.getName());
		// At 44.1 kHz a 50 ms read must give exactly 2205 samples.
		assertEquals(FRAME, model.getSampleCount(), file.getName());
		assertArrayEquals(quantized(left, bits), model.getLeftSamples(), 1e-9, file.getName());
		assertArrayEquals(quantized(right, bits), model.getRightSamples(), 1e-9, file.getName());
	}

	@Test
	void aiffSamplesReadAsNormalisedValuesAndMonoOnBothChannels() throws Exception {
		double[] left = TestAudio.sine(1000, 0.9, RATE, FRAME);
		double[] right = TestAudio.sine(300, -0.5, RATE, FRAME);

		File stereo = TestAudio.aiff(dir.resolve("stereo16.aif").toFile(), RATE, 16, new double[][] {left, right});
		assertFirstFrame(stereo, 16, left, right);

		File mono = TestAudio.aiff(dir.resolve("mono24.aiff").toFile(), RATE, 24, new double[][] {right});
		// The mono file holds only the right sine, which is expected back on both channels.
		assertFirstFrame(mono, 24, right, right);

		// the sound data chunk's offset is passed over
		File offset = TestAudio.aiff(dir.resolve("offset.aif").toFile(), RATE, 16, 6, new double[][] {left, right});
		assertFirstFrame(offset, 16, left, right);
	}

	@Test
	void aiffReaderWritesAtTheBuffersOffsetAndStaysAtItsEnd() throws Exception {
		// 10 mono 16-bit samples make 20 bytes of sound data.
		double[] samples = TestAudio.sine(1000, 0.9, RATE, 10);
		String path = TestAudio.aiff(dir.resolve("short.aif").toFile(), RATE, 16, new double[][] {samples}).getPath();
		AudioFileReader reader = new AiffReader().open(path);
		byte[] whole = new byte[20];
		// read on the file reader returns raw sample bytes, not -1..1 values.
		assertEquals(20, reader.read(whole, 0, 20));

		reader = new AiffReader().open(path);
		byte[] shifted = new byte[24];
		// Writing at offset 4 of a 24-byte buffer leaves bytes 0 to 3 untouched, and bytes 4 to 23
		// must equal the first read.
		assertEquals(20, reader.read(shifted, 4, 20));
		assertArrayEquals(whole, Arrays.copyOfRange(shifted, 4, 24));
		// at the end every read tells so
		assertEquals(-1, reader.read(shifted, 0, 20));
		assertEquals(-1, reader.read(shifted, 0, 20));
	}

	@Test
	void wavSamplesReadAsTheyWereWritten() throws Exception {
		double[] left = TestAudio.sine(1000, 0.9, RATE, FRAME);
		double[] right = TestAudio.sine(300, -0.5, RATE, FRAME);

		assertFirstFrame(TestAudio.wav(dir.resolve("stereo16.wav").toFile(), RATE, 16, false, false,
				new double[][] {left, right}), 16, left, right);
		assertFirstFrame(TestAudio.wav(dir.resolve("mono24.wav").toFile(), RATE, 24, false, false,
				new double[][] {left}), 24, left, left);
		// a chunk before the data chunk is passed over
		assertFirstFrame(TestAudio.wav(dir.resolve("list.wav").toFile(), RATE, 16, false, true,
				new double[][] {left, right}), 16, left, right);

		// A 32-bit float file keeps the values unquantised, so they are compared directly, with a
		// tolerance near float precision.
		TestAudio.wav(dir.resolve("float.wav").toFile(), RATE, 32, true, false, new double[][] {left, right});
		assertTrue(manager.open(dir.resolve("float.wav").toString()));
		Model model = manager.readMillis(50);
		assertArrayEquals(left, model.getLeftSamples(), 1e-7);
		assertArrayEquals(right, model.getRightSamples(), 1e-7);
	}

	@Test
	void waveWithoutADataChunkIsRefusedAndAChunkReaderReadsEachFileAnew() throws Exception {
		double[][] samples = {TestAudio.sine(1000, 0.9, RATE, 10)};
		File list = TestAudio.wav(dir.resolve("list.wav").toFile(), RATE, 16, false, true, samples);
		File plain = TestAudio.wav(dir.resolve("plain.wav").toFile(), RATE, 16, false, false, samples);

		byte[] bytes = Files.readAllBytes(plain.toPath());
		// Cut to its first 36 bytes, the file has no data chunk. WavReader then gives null and
		// manager.open returns false instead of throwing.
		Path noData = Files.write(dir.resolve("nodata.wav"), Arrays.copyOf(bytes, 36));
		assertNull(new WavReader().open(noData.toString()));
		assertFalse(manager.open(noData.toString()));

		// One ChunkReader parses both files, so each data offset must come from its own file and
		// not carry over from the one before.
		ChunkReader<WaveChunk, RiffChunk> chunkReader = new ChunkReader<>(WaveChunk.class, RiffChunk.class);
		for (File file : new File[] {list, plain}) {
			RiffChunk riff = new RiffChunk();
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				chunkReader.parseRootChunk(riff, in);
			}
			// The 20 bytes of samples end each file, so the data starts at length - 20 whether or
			// not another chunk comes before it.
			assertEquals(file.length() - 20, riff.getData().getDataOffset(), file.getName());
		}
	}

	@Test
	void m4aDecodesToFramesOfTheFilesRateAndLength() throws Exception {
		File file = new File(getClass().getResource("/tone440.m4a").toURI());
		assertTrue(manager.open(file.getPath()));
		assertEquals(RATE, manager.getPcmFormat().getSampleRate());

		int samples = 0;
		double energy = 0;
		Model model;
		// readMillis returns null once decoding ends, and the loop sums the sample count and the
		// left channel's energy.
		while ((model = manager.readMillis(50)) != null) {
			samples += model.getSampleCount();
			for (double sample : model.getLeftSamples())
				energy += sample * sample;
		}
		// one second of a 440 Hz sine at 1/8 of full scale: -21.1 dB RMS
		assertEquals(RATE, samples, 1024);
		// energy / samples is the mean square, so 10·log10 of it is the RMS level: 20·log10(1/8) ≈
		// -18.1 dB peak, less 3 dB for a sine, gives about -21.1.
		assertEquals(-21.1, 10 * Math.log10(energy / samples), 1.0);
		// once decoded to its end, a read tells the end
		assertEquals(-1, manager.read(new byte[100], 0, 100));
	}

	@Test
	void unsupportedExtensionThrows() {
		// No reader is registered for .mp3, so open throws an AudioException that names the
		// extension, unlike the cut WAV, where it returned false.
		AudioException thrown = assertThrows(AudioException.class, () -> manager.open("/music/song.mp3"));
		assertTrue(thrown.getMessage().contains("mp3"));
	}
}
