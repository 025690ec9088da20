/*
 * Runs a Main against a real loopback socket. It finds a free port, starts the live input there
 * and sends messages made of a type byte, a little-endian length and a payload. One test sends an
 * 'I' message carrying the rate and waits for real-time analysis. It then sends stereo frames of
 * 8-byte doubles until the hub's spectrum listener captures one, checks the rate and samples, and
 * sends 'E', expecting STOPPED. The other test closes the socket without an end message and also
 * expects STOPPED. Both read the shared state machine through awaitState.
 */
package com.ixtavik.hraa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixtavik.hraa.analysis.Listener;
import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.SharedState;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.system.state.PlaybackState;
import com.ixtavik.hraa.system.state.StateMachine;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LiveInputTest {

	private static final int RATE = 8000;
	/**
	 * 8000 / 20 = 400 frames, which is 50 ms and matches the player's frame length.
	 */
	private static final int FRAME = RATE / 20; // one 50 ms frame a message

	/** Sends a message; its header arrives in two pieces, as TCP may deliver it. */
	private static void send(OutputStream out, char type, ByteBuffer payload) throws Exception {
		// The header is 5 bytes, the type and then the payload length; for example, an 'S' message
		// of 400 frames × 16 bytes has length 6400.
		byte[] header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).putInt(payload.capacity()).array();
		out.write(header, 0, 2);
		out.flush();
		// The pause makes the first two header bytes likely to arrive separately, so the receiver
		// has to put a split header back together.
		Thread.sleep(20);
		out.write(header, 2, 3);
		out.write(payload.array());
		out.flush();
	}

	private static int startLiveInput(Main main) throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port; the socket is closed again so the
		// live input can bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The property must be set before startLiveInput, which reads it with Integer.getInteger.
		System.setProperty(Main.PORT_PROPERTY, Integer.toString(port));
		main.startLiveInput();
		return port;
	}

	private static void awaitState(PlaybackState state) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds, then asserts so that a failure shows
		// the state that was actually reached.
		for (int i = 0; i < 200 && StateMachine.getInstance().getCurrentState() != state; i++)
			Thread.sleep(50);
		assertEquals(state, StateMachine.getInstance().getCurrentState());
	}

	@Test
	void senderIsAnalysedLiveUntilItsEnd() throws Exception {
		Main main = new Main();
		BlockingQueue<Model> frames = new LinkedBlockingQueue<>();
		// Each time the spectrum subject fires, the sample model in the shared state is captured.
		main.hub.addListener((Listener<Object>) (m, subject) -> frames.add(SharedState.getInstance().getSampleModel()),
				ModuleHub.Subject.Spectrum);
		int port = startLiveInput(main);

		double[] left = TestAudio.sine(440, 0.5, RATE, FRAME);
		// 16 bytes per frame: the left double and then the right double, which is the negated
		// left.
		ByteBuffer samples = ByteBuffer.allocate(FRAME * 16).order(ByteOrder.LITTLE_ENDIAN);
		for (double sample : left)
			samples.putDouble(sample).putDouble(-sample);

		try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = sender.getOutputStream();
			send(out, 'I', ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(RATE));
			awaitState(PlaybackState.ANALYZING_REALTIME);

			// what arrives before the player reads is not kept: send until a frame is analysed
			Model frame = null;
			// Up to 50 sends, each followed by a wait of up to 100 ms for a captured frame.
			for (int i = 0; i < 50 && frame == null; i++) {
				send(out, 'S', samples);
				frame = frames.poll(100, TimeUnit.MILLISECONDS);
			}
			assertNotNull(frame);
			assertEquals(RATE, main.sourceManager.getPcmFormat().getSampleRate());
			// A delta of 0 requires the doubles to pass through the live input and the player
			// exactly unchanged.
			assertArrayEquals(left, frame.getLeftSamples(), 0);
			for (int i = 0; i < FRAME; i++)
				assertEquals(-left[i], frame.getRightSamples()[i], 0);

			send(out, 'E', ByteBuffer.allocate(0));
			awaitState(PlaybackState.STOPPED);
		}
	}

	@Test
	void senderThatDropsWithoutItsEndEndsTheRun() throws Exception {
		int port = startLiveInput(new Main());
		try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), port)) {
			send(sender.getOutputStream(), 'I', ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(RATE));
			awaitState(PlaybackState.ANALYZING_REALTIME);
			// The connection stays open briefly after analysis has started, and is then dropped
			// with no end message.
			Thread.sleep(100);
		}
		awaitState(PlaybackState.STOPPED);
	}
}
