/*
 * Process-wide singleton that listens on a configurable port and keeps up to maxConnections
 * TcpConnection objects in a queue. start binds the socket and launches an accept thread and a
 * one-second timer that prunes inactive connections; both notify the ConnectionsListener when the
 * set changes. stop cancels the timer and closes each connection's socket and the server socket.
 * restart, reached through setPort, rebinds only once start has run.
 */
package com.ixtavik.hraa.audio.source.tcp;

import com.ixtavik.hraa.gui.playback.PlayerControl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectionServer {

	private static final Object LOCK = new Object();
	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object.
	 */
	private static volatile ConnectionServer instance;
	private int            maxConnections = 1;
	private int            port;
	private InetAddress    bindAddress;
	private final LinkedBlockingQueue<TcpConnection> connections;

	private ServerSocket       serverSocket;
	private ConnectionsListener listener;
	private Thread              acceptThread;
	private Timer               timer;
	private PlayerControl       playerControl = null;

	private ConnectionServer() {
		connections = new LinkedBlockingQueue<>();
	}

	public static ConnectionServer getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new ConnectionServer();
				}
			}
		}
		return instance;
	}

	public synchronized void start() throws IOException {

		// Does nothing while an accept thread is still running, so repeated calls don't bind
		// twice.
		if (acceptThread == null || !acceptThread.isAlive()) {

			connections.clear();
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			try {
				// The backlog equals maxConnections; on failure the socket is closed before
				// rethrowing so the port isn't held.
				serverSocket.bind(new InetSocketAddress(bindAddress, port), maxConnections);
			} catch (IOException e) {
				serverSocket.close();
				throw e;
			}

			acceptThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!serverSocket.isClosed() && !Thread.currentThread().isInterrupted()) {
						try {
							Socket sock = serverSocket.accept();
							// a connection that has ended no longer counts, though the timer has not dropped it yet
							connections.removeIf(c -> !c.isActive());
							// With the default maximum of 1, a second client is closed at once
							// while the first is active.
							if (connections.size() < maxConnections) {
								sock.setKeepAlive(true);
								connections.add(new TcpConnection(sock, playerControl));
								if (listener != null) {
									listener.onConnectionsChanged();
								}
							} else {
								sock.close();
							}
						} catch (IOException e) {
						}
					}
				}
			});

			timer = new Timer();

			// Periodically drops connections that are no longer active
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// LinkedBlockingQueue iteration is weakly consistent, so removing during this
					// loop doesn't throw.
					for (TcpConnection c : connections) {
						if (!c.isActive()) {
							connections.remove(c);
							if (listener != null) {
								listener.onConnectionsChanged();
							}
						}
					}
				}
			}, 1000, 1000);

			acceptThread.start();
		}
	}

	public synchronized void stop() {
		if (acceptThread != null && acceptThread.isAlive()) {
			timer.cancel();
			timer = null;
			acceptThread.interrupt();
			try {
				for (TcpConnection conn : connections) {
					conn.stopReading();
				}
				// Closing the server socket unblocks accept, letting the accept thread see the
				// closed socket and exit.
				serverSocket.close();
			} catch (IOException e) {
			}
			acceptThread = null;
		}
	}

	public void restart() throws IOException {
		// Before the first start this does nothing, so setPort only records the port until then.
		if (acceptThread != null) {
			stop();
			start();
		}
	}

	public void setListener(ConnectionsListener listener) {
		this.listener = listener;
	}

	public TcpConnection peekConnection() {
		return connections.peek();
	}

	public Collection<TcpConnection> getConnections() {
		// A read-only live view; callers see later additions and removals.
		return Collections.unmodifiableCollection(connections);
	}

	public void setPort(int port) throws IOException {
		if (this.port != port) {
			this.port = port;
			restart();
		}
	}

	public void setPlayerControl(PlayerControl playerControl) {
		this.playerControl = playerControl;
	}
}
