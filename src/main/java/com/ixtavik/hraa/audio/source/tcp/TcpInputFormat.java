/*
 * Describes TCP input as fixed two-channel float audio at a given sample rate, deriving byte rate
 * and track size from the bit depth.
 */
package com.ixtavik.hraa.audio.source.tcp;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;

public class TcpInputFormat implements AudioInfo {

	private final int sampleRate;

	public TcpInputFormat(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public BitDepth getBitDepth() {
		return BitDepth.BIT_64;
	}

	@Override
	public int getByteRate() {
		// At 48000 Hz this is 2 * 48000 * the depth's byte count per second.
		return getChannelCount() * getSampleRate() * getBitDepth().getBytes();
	}

	@Override
	public int getChannelCount() {
		return 2;
	}

	@Override
	public SampleType getFormat() {
		return SampleType.FLOAT;
	}

	@Override
	public int getTrackLength() {
		// A fixed 60 seconds, so getTrackSize reports one minute of byte-rate data.
		return 60;
	}

	@Override
	public long getTrackSize() {
		// The product is computed as int before widening to long.
		return getByteRate() * getTrackLength();
	}

	@Override
	public String getTrackName() {
		return "TCP IN";
	}

	@Override
	public int getAudioDataOffset() {
		return -1;
	}

	@Override
	public AudioFormat getExtension() {
		return AudioFormat.TCP_IN;
	}
}
