/*
 * Maps each supported sample width to its bit count and converts between integer samples and
 * normalized doubles.
 */
package com.ixtavik.hraa.audio.format;

public enum BitDepth {
	BIT_1(1),
	BIT_8(8),
	BIT_16(16),
	BIT_24(24),
	BIT_32(32),
	BIT_64(64);

	private final int bits;

	BitDepth(int bits) {
		this.bits = bits;
	}

	public int getBits() {
		return bits;
	}

	public int getBytes() {
		return bits / 8;
	}

	public double toNormalized(int sample) {
		// Divides by 2^(bits-1); for 16 bits, 16384 becomes 0.5.
		return sample / Math.pow(2, this.getBits() - 1);
	}

	public int toSample(double sample) {
		return (int) (sample * Math.pow(2, this.getBits() - 1));
	}

	public static BitDepth fromBits(int bit) {
		for (BitDepth depth : BitDepth.values()) {
			if (depth.getBits() == bit) {
				return depth;
			}
		}
		// Unlisted widths give null.
		return null;
	}

	@Override
	public String toString() {
		return bits + "";
	}
}
