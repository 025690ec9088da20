/*
 * Reads framed messages from one socket on its own thread; each frame is a type byte and a
 * little-endian int length, then the payload. 'S' payloads go to the listener as copied audio
 * chunks, 'I' carries a little-endian double sample rate, 'E' closes the socket and notifies the
 * player control, and other types are read and dropped. End of stream or an I/O error ends the
 * loop.
 */
package com.ixtavik.hraa.audio.source.tcp;

import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.gui.playback.PlayerControl;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ConnectionReader implements Runnable {

	/**
	 * 8000 bytes, the most payload handed on per read; a longer message arrives as several chunks.
	 */
	private static final int bufferSize = 1000 * BitDepth.BIT_64.getBytes();

	private final Socket socket;
	private final BufferedInputStream input;
	private final DataListener       listener;
	private final PlayerControl control;

	private char          messageType;
	private int           messageLength;
	private final byte[]    payload  = new byte[bufferSize];
	private final byte[]    header   = new byte[5];
	private ByteBuffer buffer;

	public ConnectionReader(Socket socket, DataListener listener, PlayerControl control) throws IOException {
		this.socket = socket;
		this.listener = listener;
		this.control = control;
		this.input = new BufferedInputStream(socket.getInputStream());
	}

	@Override
	public void run() {

		try {
			while (!socket.isClosed()) {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				// Header read: one type byte followed by a little-endian int length
				if (input.read(header, 0, 1) < 0) {
					throw new EOFException();
				}
				if (input.readNBytes(header, 1, 4) < 4) {
					throw new EOFException();
				}

				buffer = ByteBuffer.wrap(header);
				messageType = (char) buffer.order(ByteOrder.LITTLE_ENDIAN).get();
				messageLength = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

				if (messageType == 'E') {
					input.close();
					socket.close();
					if (control != null) {
						control.onDisconnect();
					}
				} else {

					// A negative length is treated as 1, so one byte is still consumed.
					messageLength = messageLength < 0 ? 1 : messageLength;

					while (messageLength > 0) {

						int count = 0;

						if ((count = input.readNBytes(payload, 0,
								(messageLength > bufferSize) ? bufferSize : messageLength)) > 0) {

							messageLength -= count;

							if (listener != null) {

								switch (messageType) {

									case 'S':
										listener.onData(Arrays.copyOfRange(payload, 0, count));
										break;

									case 'I':
										buffer = ByteBuffer.wrap(payload, 0, count);
										// Takes the double from the first 8 bytes of this chunk.
										listener.onSampleRate(buffer.order(ByteOrder.LITTLE_ENDIAN).getDouble());
										buffer.clear();
										buffer = null;
										break;

									default:
										break;
								}
							}
						} else {
							throw new EOFException();
						}
					}
				}
			}
		}
		catch (IOException ex) {
		}
		finally {
			try {
				input.close();
				socket.close();
				// Also runs after an 'E' message, where the socket is already closed, so onClose
				// follows a normal end too.
				listener.onClose();
			} catch (IOException ex) {}
		}
	}
}
