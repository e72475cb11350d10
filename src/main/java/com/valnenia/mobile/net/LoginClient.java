/*
 * Performs the login handshake over a fresh TCP socket and returns a LoginResult. The client sends
 * a request carrying a name hash, skips 8 bytes and reads a status, then reads a server seed and
 * answers a proof-of-work challenge solved by PowHash. It then sends a credentials block, finished
 * by doKeys, inside a login packet. The two cipher seeds are built from two random ints and the
 * server seed. On response 2 the socket passes to a new active GameSession; otherwise it is closed
 * and the code maps to a failed, captcha or error result. Every exception becomes an ERROR result.
 */
package com.valnenia.mobile.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Locale;

public final class LoginClient {

	private static final String TAG = "AnubisLogin";
	/**
	 * Applies to the connect and to each read during login; success resets the read timeout to 0
	 * so the game loop can block indefinitely.
	 */
	private static final int SOCKET_TIMEOUT_MS = 15_000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String host;
	private final int port;
	private final int clientVersion;
	private final String deviceMac;
	private final String fingerprint;
	private final int uuid;

	public LoginClient(String host, int port, int clientVersion, String deviceMac, String fingerprint, int uuid) {
		this.host = host;
		this.port = port;
		this.clientVersion = clientVersion;
		// Null device values fall back to fixed strings so writeString always gets text.
		this.deviceMac = deviceMac != null ? deviceMac : "android";
		this.fingerprint = fingerprint != null ? fingerprint : "android-mobile";
		this.uuid = uuid;
	}

	public interface Progress {
		void onProgress(String message);
	}

	public LoginResult login(String username, String password, String captcha, Progress progress) {
		Socket socket = null;
		try {
			progress.onProgress("Connecting to " + host + ":" + port + "…");
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT_MS);
			socket.setSoTimeout(SOCKET_TIMEOUT_MS);
			socket.setTcpNoDelay(true);

			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			PacketBuffer s = new PacketBuffer(5000);
			PacketBuffer sIn = new PacketBuffer(5000);
			PacketBuffer loginPacket = new PacketBuffer(5000);

			long encodedName = NameUtils.longForName(username);
			// Bits 16 to 20 of the encoded name, giving 0..31; an encoded value of 0x1F0000 yields
			// 31.
			int nameHash = (int) (encodedName >> 16 & 31L);

			// 1) Initial login request
			s.pos = 0;
			s.writeUnsignedByte(14);
			s.writeUnsignedByte(nameHash);
			out.write(s.payload, 0, 2);
			out.flush();

			// skip 8 padding bytes
			for (int skip = 0; skip < 8; skip++) {
				readFully(in, 1);
			}

			int firstResponse = readByte(in);
			Log.i(TAG, "Initial response=" + firstResponse);

			// Any nonzero first status ends the attempt, with the code mapped by describeCode.
			if (firstResponse != 0) {
				socket.close();
				return LoginResult.failed(firstResponse, describeCode(firstResponse));
			}

			progress.onProgress("Server hello OK. Running security check…");

			// 2) Read server seed (QWORD)
			readFully(in, sIn.payload, 0, 8);
			sIn.pos = 0;
			// The 64-bit server seed later supplies the high and low cipher seed words.
			long serverSeed = sIn.readQWord();

			// 3) Proof-of-work request
			s.pos = 0;
			s.writeUnsignedByte(19);
			out.write(s.payload, 0, 1);
			out.flush();

			int powStatus = readByte(in);
			// 60 means a challenge follows; any other value fails with that code.
			if (powStatus != 60) {
				socket.close();
				return LoginResult.failed(powStatus, "POW request failed (" + powStatus + ")");
			}

			// Two-byte length, high byte first: bytes 0x00 and 0x40 give 64 challenge bytes.
			int powLength = (readByte(in) << 8) + (readByte(in) & 0xFF);
			readFully(in, sIn.payload, 0, powLength);
			sIn.pos = 0;
			int challengeId = sIn.readUShort();
			int difficulty = sIn.readUShort();
			String challenge = sIn.readNewString();

			progress.onProgress("Solving login puzzle (difficulty " + difficulty + ")…");
			long nonce = PowHash.run(challengeId, difficulty, challenge);

			PacketBuffer powResult = new PacketBuffer(32);
			powResult.writeByte(20);
			powResult.writeQWord(nonce);
			out.write(powResult.payload, 0, powResult.pos);
			out.flush();

			int powOutcome = readByte(in);
			// Outcome 0 is followed by 8 bytes that are read and discarded; other outcomes
			// continue without reading more.
			if (powOutcome == 0) {
				readFully(in, sIn.payload, 0, 8);
				sIn.pos = 0;
				sIn.readQWord();
			}

			progress.onProgress("Sending credentials…");

			int[] isaacSeed = new int[4];
			// Two random values in 0..99999998, combined with the server seed's halves below.
			isaacSeed[0] = (int) (RANDOM.nextDouble() * 99999999D);
			isaacSeed[1] = (int) (RANDOM.nextDouble() * 99999999D);
			isaacSeed[2] = (int) (serverSeed >> 32);
			isaacSeed[3] = (int) serverSeed;

			s.pos = 0;
			s.writeUnsignedByte(10);
			s.writeInt(isaacSeed[0]);
			s.writeInt(isaacSeed[1]);
			s.writeInt(isaacSeed[2]);
			s.writeInt(isaacSeed[3]);
			s.writeInt(uuid);
			s.writeString(username);
			s.writeString(password);
			// A null captcha is sent as an empty string.
			s.writeString(captcha == null ? "" : captcha);
			s.writeString(deviceMac);
			s.writeString(fingerprint);
			s.doKeys();

			loginPacket.pos = 0;
			loginPacket.writeUnsignedByte(16);
			// The length counts everything after this byte: 1 + 2 + 1 header bytes, 36 zero bytes,
			// and the credentials block.
			loginPacket.writeUnsignedByte(s.pos + 36 + 1 + 1 + 2);
			loginPacket.writeUnsignedByte(255);
			loginPacket.writeWord(clientVersion);
			loginPacket.writeUnsignedByte(0);
			// Nine zero ints, 36 bytes, matching the 36 counted in the length byte.
			for (int j = 0; j < 9; j++) {
				loginPacket.writeInt(0);
			}
			loginPacket.writeBytes(s.payload, s.pos, 0);

			IsaacCipher output = new IsaacCipher(isaacSeed);
			// Each inbound seed word is the outbound word plus 50, e.g. 1000 becomes 1050.
			int[] inSeed = new int[isaacSeed.length];
			for (int j = 0; j < inSeed.length; j++) {
				inSeed[j] = isaacSeed[j] + 50;
			}
			IsaacCipher input = new IsaacCipher(inSeed);

			out.write(loginPacket.payload, 0, loginPacket.pos);
			out.flush();

			int response = readByte(in);
			Log.i(TAG, "Login response=" + response);

			// Response 1 closes the socket and restarts the whole handshake after 2 s; this
			// recursion has no limit while the server keeps answering 1, until the thread is
			// interrupted.
			if (response == 1) {
				// Server queued login — wait and retry
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					socket.close();
					return LoginResult.failed(response, "Login cancelled.");
				}
				socket.close();
				return login(username, password, captcha, progress);
			}

			if (response == 2) {
				// Success is followed by a rights byte and a flag byte, where 1 means flagged.
				int rights = readByte(in);
				boolean flagged = readByte(in) == 1;
				// setActive closes any previous active session before this one replaces it.
				socket.setSoTimeout(0);
				GameSession session = new GameSession(socket, output, input, username, rights);
				GameSession.setActive(session);
				progress.onProgress("Login accepted.");
				return LoginResult.success(rights, flagged);
			}

			if (response == 27 || response == 28) {
				// Captcha responses carry a two-byte image length, high byte first, then the
				// image. The socket is closed, so the next attempt reconnects with the typed code.
				int imageLen = (readByte(in) & 0xFF) << 8;
				imageLen += 0xFF & readByte(in);
				byte[] image = new byte[imageLen];
				readFully(in, image, 0, imageLen);
				socket.close();
				progress.onProgress("Captcha received — enter the code.");
				return LoginResult.captcha(response, image);
			}

			socket.close();
			return LoginResult.failed(response, describeCode(response));
		} catch (Exception e) {
			Log.e(TAG, "Login error", e);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			return LoginResult.error(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	private static String describeCode(int code) {
		// Codes without a case fall back to a generic message that includes the number.
		switch (code) {
			case 3:
				return "Invalid username or password.";
			case 4:
				return "Your account has been disabled.";
			case 5:
				return "Your account is already logged in.";
			case 6:
				return "Client outdated — need a new APK (rev mismatch).";
			case 7:
				return "This world is full.";
			case 8:
				return "Unable to connect.";
			case 9:
				return "Login limit exceeded.";
			case 10:
				return "Bad session id.";
			case 27:
				return "Captcha required.";
			case 28:
				return "Incorrect captcha.";
			default:
				return "Login failed (code " + code + ").";
		}
	}

	private static int readByte(InputStream in) throws IOException {
		int v = in.read();
		// Turns EOF into an exception, so callers never treat -1 as a response code.
		if (v < 0) {
			throw new IOException("Connection closed by server");
		}
		return v;
	}

	private static void readFully(InputStream in, int count) throws IOException {
		// Reads exactly count bytes and discards them.
		byte[] tmp = new byte[count];
		readFully(in, tmp, 0, count);
	}

	private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int read = 0;
		while (read < len) {
			int r = in.read(buf, off + read, len - read);
			if (r < 0) {
				throw new IOException("Unexpected EOF reading " + len + " bytes");
			}
			read += r;
		}
	}

	public static String normalizeHost(String host) {
		if (host == null) {
			return "";
		}
		// Locale.ROOT keeps lower-casing independent of the device language.
		return host.trim().toLowerCase(Locale.ROOT);
	}
}
