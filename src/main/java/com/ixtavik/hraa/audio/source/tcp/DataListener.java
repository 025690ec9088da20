/*
 * Callbacks for a connection's sample rate, received bytes and closing.
 */
package com.ixtavik.hraa.audio.source.tcp;

public interface DataListener {
	void onSampleRate(double sampleRate);
	void onData(byte[] data);
	void onClose();
}
