/*
 * Wraps one connected socket together with its streams, the outbound and inbound ciphers set up at
 * login, and the account name and rights. It also keeps a single process-wide active session.
 * setActive closes any previous session before replacing it, and clear closes and forgets it; both
 * are synchronized with getActive, so threads agree on the current instance. GameConnection takes
 * all of its I/O and cipher state from here.
 */
package com.valnenia.mobile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Holds an open game-server connection. */
public final class GameSession {

	/**
	 * The session that LoginClient installs on a successful login; guarded by the class lock.
	 */
	private static GameSession active;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final IsaacCipher outCipher;
	private final IsaacCipher inCipher;
	private final String username;
	private final int rights;

	public GameSession(Socket socket, IsaacCipher outCipher, IsaacCipher inCipher, String username, int rights) throws IOException {
		this.socket = socket;
		// Streams are fetched once here, so construction fails with IOException if the socket
		// cannot supply them.
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		this.outCipher = outCipher;
		this.inCipher = inCipher;
		this.username = username;
		this.rights = rights;
	}

	public static synchronized void setActive(GameSession session) {
		if (active != null) {
			active.closeQuietly();
		}
		active = session;
	}

	public static synchronized GameSession getActive() {
		return active;
	}

	public static synchronized void clear() {
		if (active != null) {
			active.closeQuietly();
			active = null;
		}
	}

	public String getUsername() {
		return username;
	}

	public int getRights() {
		return rights;
	}

	public IsaacCipher getOutCipher() {
		return outCipher;
	}

	public IsaacCipher getInCipher() {
		return inCipher;
	}

	public InputStream getIn() {
		return in;
	}

	public OutputStream getOut() {
		return out;
	}

	public boolean isConnected() {
		// Socket.isConnected stays true after close, so the isClosed check is what makes a closed
		// session report false.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void closeQuietly() {
		try {
			// Closing the socket also closes both streams, which unblocks a reader waiting on
			// them.
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
