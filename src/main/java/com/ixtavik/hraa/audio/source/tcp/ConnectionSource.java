/*
 * Adapts a TCP connection into a resettable audio reader, passing reads straight to it and
 * describing them with a TcpInputFormat.
 */
package com.ixtavik.hraa.audio.source.tcp;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.ResettableAudioReader;

public class ConnectionSource implements ResettableAudioReader {

	private final TcpConnection connection;


	public ConnectionSource(TcpConnection connection) {
		this.connection = connection;
	}

	@Override
	public ResettableAudioReader reset() throws Exception {
		// Returns itself unchanged, since a live stream has nothing to rewind.
		return this;
	}

	@Override
	public int read(byte[] buffer, int pOffset, int pLengthInBytes) {
		if (connection.isActive()) {
			return connection.read(buffer, pOffset, pLengthInBytes);
		}
		// An inactive connection gives zero bytes instead of reading.
		return 0;
	}

	@Override
	public AudioInfo getInfo() {
		// The cast truncates, so 44100.9 Hz becomes 44100.
		return new TcpInputFormat((int) connection.getSampleRate());
	}

	@Override
	public AudioInfo getStreamInfo() {
		return getInfo();
	}

	@Override
	public void close() {
	}
}
