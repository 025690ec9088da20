/*
 * Turns one accepted socket into a pull-style byte source: its ConnectionReader thread pushes
 * sample chunks through onData into a queue of ten, and read drains them into caller buffers.
 * Chunks are queued only after the first read call sets reading, and offer drops a chunk when the
 * queue is full. onSampleRate and onClose update the state that isActive checks.
 */
package com.ixtavik.hraa.audio.source.tcp;

import com.ixtavik.hraa.gui.playback.PlayerControl;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class TcpConnection implements DataListener {
	private Socket             socket;
	private final ConnectionReader reader;
	private final Thread           readerThread;
	private volatile boolean       reading;
	private volatile double        sampleRate = -1;
	private final BlockingQueue<Chunk> queue;
	private byte[] pending;

	public TcpConnection(Socket socket, PlayerControl playerControl) throws IOException {
		this.socket = socket;
		reader = new ConnectionReader(socket, this, playerControl);
		readerThread = new Thread(reader);
		this.queue = new ArrayBlockingQueue<>(10);
		readerThread.start();
	}

	public boolean isActive() {
		Socket current = socket;
		// Active only once a positive sample rate has arrived and while the socket is open and not
		// cleared by onClose.
		return sampleRate > 0 && current != null && !current.isClosed();
	}

	public double getSampleRate() {
		return sampleRate;
	}

	@Override
	public void onSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	@Override
	public void onData(byte[] data) {
		if (reading) {
			queue.offer(new Chunk(data, data.length));
		}
	}

	/**
	 * Blocks until pLengthInBytes bytes are gathered or the reader thread ends, and returns that
	 * count; the full length is still copied, so bytes past the count are zero.
	 */
	public int read(byte[] pBuffer, int pOffset, int pLengthInBytes) {

		reading = true;

		byte[] out = new byte[pLengthInBytes];
		try {
			int total = readFully(out);
			System.arraycopy(out, 0, pBuffer, pOffset, pLengthInBytes);
			return total;
		} catch (InterruptedException e) {
		}
		return 0;
	}

	private int readFully(byte[] buffer) throws InterruptedException {

		int pos = 0;

		while (pos < buffer.length) {

			if (pending == null) {
				if (!readerThread.isAlive()) {
					break;
				}

				// the reader may end without a further chunk: look at it again while waiting
				Chunk data = queue.poll(10, TimeUnit.MILLISECONDS);
				if (data == null) {
					continue;
				}
				pending = new byte[data.getSize()];
				System.arraycopy(data.getData(), 0, pending, 0, data.getSize());
			}
			// Bytes of a chunk larger than the free space stay in pending for the next call; a
			// 6-byte chunk into 4 free bytes leaves 2.
			if (pending.length <= buffer.length - pos) {
				System.arraycopy(pending, 0, buffer, pos, pending.length);
				pos += pending.length;
				pending = null;
			} else {
				int space = buffer.length - pos;
				byte[] temp = new byte[pending.length - space];
				System.arraycopy(pending, 0, buffer, pos, space);
				System.arraycopy(pending, space, temp, 0, temp.length);
				pending = temp;
				pos += (buffer.length - pos);
			}
		}
		return pos;
	}


	/**
	 * Closing the socket makes the reader's blocking read fail, which ends its thread and leads to
	 * onClose.
	 */
	public void stopReading() throws IOException {
		reading = false;
		Socket current = socket;
		if (current != null) {
			current.close();
		}
	}

	@Override
	public String toString() {
		Socket current = socket;
		return current != null ? current.getLocalAddress().getCanonicalHostName() : "";
	}

	@Override
	public void onClose() {
		socket = null;
	}

	private class Chunk {

		private final byte[] data;
		private final int    size;

		public Chunk(byte[] data, int size) {
			this.data = data;
			this.size = size;
		}

		public byte[] getData() {
			return data;
		}

		public int getSize() {
			return size;
		}
	}
}
