package com.ixtavik.hraa;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Writes the audio files the tests read: samples[channel][frame] as -1..1 values.
 */
public final class TestAudio {

	private TestAudio() {
	}

	public static double[] sine(double frequency, double amplitude, int sampleRate, int frames) {
		double[] samples = new double[frames];
		for (int i = 0; i < frames; i++)
			samples[i] = amplitude * Math.sin(2 * Math.PI * frequency * i / sampleRate);
		return samples;
	}

	/** The value a sample has after it was written with the given bits. */
	public static double quantized(double sample, int bits) {
		double scale = Math.pow(2, bits - 1);
		return Math.max(-scale, Math.min(scale - 1, Math.round(sample * scale))) / scale;
	}

	public static File aiff(File file, int sampleRate, int bits, double[][] samples) throws IOException {
		return aiff(file, sampleRate, bits, 0, samples);
	}

	/** An AIFF whose sound data chunk skips offset bytes before the first sample frame. */
	public static File aiff(File file, int sampleRate, int bits, int offset, double[][] samples) throws IOException {
		byte[] data = pcm(samples, bits, false, ByteOrder.BIG_ENDIAN);
		ByteBuffer out = ByteBuffer.allocate(12 + 26 + 16 + offset + data.length).order(ByteOrder.BIG_ENDIAN);
		out.put("FORM".getBytes()).putInt(4 + 26 + 16 + offset + data.length).put("AIFF".getBytes());
		out.put("COMM".getBytes()).putInt(18).putShort((short) samples.length).putInt(samples[0].length)
				.putShort((short) bits);
		// the sample rate as an 80-bit extended float
		int exponent = 31 - Integer.numberOfLeadingZeros(sampleRate);
		out.putShort((short) (16383 + exponent)).putLong((long) sampleRate << (63 - exponent));
		out.put("SSND".getBytes()).putInt(8 + offset + data.length).putInt(offset).putInt(0).put(new byte[offset]).put(data);
		Files.write(file.toPath(), out.array());
		return file;
	}

	public static File wav(File file, int sampleRate, int bits, boolean floating, boolean listChunk,
			double[][] samples) throws IOException {
		byte[] data = pcm(samples, bits, floating, ByteOrder.LITTLE_ENDIAN);
		byte[] list = listChunk ? "LIST\u0004\u0000\u0000\u0000INFO".getBytes() : new byte[0];
		int blockAlign = samples.length * bits / 8;
		ByteBuffer out = ByteBuffer.allocate(12 + 24 + list.length + 8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes()).putInt(4 + 24 + list.length + 8 + data.length).put("WAVE".getBytes());
		out.put("fmt ".getBytes()).putInt(16).putShort((short) (floating ? 3 : 1)).putShort((short) samples.length)
				.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
		out.put(list);
		out.put("data".getBytes()).putInt(data.length).put(data);
		Files.write(file.toPath(), out.array());
		return file;
	}

	private static byte[] pcm(double[][] samples, int bits, boolean floating, ByteOrder order) {
		int bytes = bits / 8;
		ByteBuffer out = ByteBuffer.allocate(samples.length * samples[0].length * bytes).order(order);
		byte[] sample = new byte[bytes];
		for (int frame = 0; frame < samples[0].length; frame++) {
			for (double[] channel : samples) {
				if (floating) {
					out.putFloat((float) channel[frame]);
					continue;
				}
				long value = Math.round(quantized(channel[frame], bits) * Math.pow(2, bits - 1));
				for (int i = 0; i < bytes; i++) {
					int shift = 8 * (order == ByteOrder.BIG_ENDIAN ? bytes - 1 - i : i);
					sample[i] = (byte) (value >> shift);
				}
				out.put(sample);
			}
		}
		return out.array();
	}
}
