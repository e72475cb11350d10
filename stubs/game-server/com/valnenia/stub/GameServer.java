/*
 * Accepts connections on the loopback address and gives each one a daemon thread that runs
 * `login`. `login` walks through a handshake (opcode 14), a SHA-256 proof-of-work puzzle (opcodes
 * 19 and 20) and an RSA-decrypted login block (opcode 16). That block carries the four ISAAC
 * seeds, the name, the password and the captcha code, and an unknown name is registered with the
 * password it first arrives with. After login, `play` strips the inbound cipher offset from each
 * opcode and records walk targets, attack targets, item use, wearing and banking in the shared
 * `Player`, holding that player's lock. A separate thread calls the synchronized `tick` every 600
 * ms. Each tick respawns dead NPCs, moves each online player one tile per axis toward its
 * destination, damages the NPC it targets and then writes each player an opcode-250 sync under the
 * same per-player lock.
 */
package com.valnenia.stub;

import com.valnenia.mobile.net.IsaacCipher;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game server (a game's server is not rebuilt here): a plain program that speaks
 * the login and game protocol of LoginClient and GameConnection on a port of this machine. Every
 * answer is computed from what it receives and its own world: accounts in memory, each player's
 * tile, hp, 28 inventory slots, 14 equipment slots and bank, and NPCs that die and come back. The
 * world runs on a 600 ms tick that sends each player the world sync (opcode 250).
 *
 * <p>Settings (a properties file, such as server.properties in this folder): port, spawn
 * ("x,y"), npcs ("key:type:x,y;..."), items ("id:amount,..."), captcha (true/false), difficulty
 * (puzzle zero bits), npcHits (hits an NPC takes), respawnTicks.
 */
public final class GameServer implements Closeable {

	/** The private half of the project's login key; the client holds the public half. */
	private static final BigInteger RSA_MODULUS = new BigInteger(
			"99adbc5fa3e8db4b586c74d84eff1db470a55c189c0c362faddcb2a465f67dc6" +
			"052e206d16214806c7704defb6c5d588489b258b1821c3034a6f9b1c762f382c" +
			"66afa7eac29445c862c2c20c15b081c4574304159e2b1333a45813bc7235dd27" +
			"d29957347a54364c37bfa566c5372cd8eb36903e77323e8dce42212a84bd9279", 16);
	private static final BigInteger RSA_PRIVATE_EXPONENT = new BigInteger(
			"156338045ecff14bcc4bbfd13b8bf1758e2328023c1ece4b16c3d07ae513dd24" +
			"e4ce001b9e73aaf8ad38a47d6d999d37abd47d1b9d695420ce48625fca2a3fd8" +
			"baa0717838d7be6d19e7e775d30041613fe87014566c06e2ac029ffabfbc83b1" +
			"455119550f5a18097a0ce2cbdf5cca9984c0de1cff8eae068e475f235a70a9b7", 16);
	private static final int CLIENT_VERSION = 127;
	private static final int TICK_MS = 600;
	private static final int INVENTORY_MARKER = 41242;
	private static final int EQUIPMENT_MARKER = 57630;
	private static final String CAPTCHA_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;
	private final int spawnX;
	private final int spawnY;
	private final String items;
	private final boolean captcha;
	private final int difficulty;
	private final int npcHits;
	private final int respawnTicks;
	private final List<Npc> npcs = new ArrayList<>();
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> captchas = new ConcurrentHashMap<>();
	private final Map<String, Player> online = new ConcurrentHashMap<>();
	private volatile boolean running = true;
	private int nextChallenge;

	public GameServer(Properties settings) throws IOException {
		String[] spawn = settings.getProperty("spawn", "3222,3218").split(",");
		spawnX = Integer.parseInt(spawn[0].trim());
		spawnY = Integer.parseInt(spawn[1].trim());
		items = settings.getProperty("items", "");
		captcha = Boolean.parseBoolean(settings.getProperty("captcha", "false"));
		difficulty = Integer.parseInt(settings.getProperty("difficulty", "8"));
		npcHits = Integer.parseInt(settings.getProperty("npcHits", "3"));
		respawnTicks = Integer.parseInt(settings.getProperty("respawnTicks", "20"));
		for (String npc : settings.getProperty("npcs", "").split(";")) {
			if (!npc.trim().isEmpty()) {
				String[] f = npc.trim().split("[:,]");
				npcs.add(new Npc(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
						Integer.parseInt(f[2]), Integer.parseInt(f[3])));
			}
		}
		server = new ServerSocket(Integer.parseInt(settings.getProperty("port", "43594")), 50,
				InetAddress.getLoopbackAddress());
	}

	/** Starts the server with the settings file named by the first argument. */
	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/game-server/server.properties")) {
			settings.load(in);
		}
		GameServer server = new GameServer(settings);
		System.out.println("Game server stand-in on 127.0.0.1:" + server.getPort());
		server.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Accepts connections and runs the world tick, each on its own thread. */
	public void start() {
		Thread accept = new Thread(() -> {
			while (running) {
				try {
					Socket socket = server.accept();
					Thread t = new Thread(() -> serve(socket), "stub-connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "stub-accept");
		accept.start();
		Thread tick = new Thread(() -> {
			while (running) {
				try {
					Thread.sleep(TICK_MS);
				} catch (InterruptedException e) {
					return;
				}
				tick();
			}
		}, "stub-tick");
		tick.setDaemon(true);
		tick.start();
	}

	/** The captcha code last drawn for a name, or null. */
	public String captchaFor(String name) {
		return captchas.get(name.toLowerCase());
	}

	/** Sends every player the logout packet and stops. */
	@Override
	public void close() throws IOException {
		running = false;
		for (Player p : online.values()) {
			synchronized (p) {
				try {
					p.out.write((109 + p.outCipher.getNextKey()) & 0xFF);
					p.out.flush();
				} catch (IOException ignored) {
				}
			}
			p.socket.close();
		}
		server.close();
	}

	private void serve(Socket socket) {
		Player player = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			player = login(socket, in, out);
			if (player != null) {
				play(player, in);
			}
		} catch (IOException ignored) {
			// A closed socket ends the session.
		} finally {
			if (player != null) {
				online.remove(player.name, player);
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Runs the handshake, puzzle and login block; returns the player on success, else null. */
	private Player login(Socket socket, DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readUnsignedByte() != 14) {
			return null;
		}
		in.readUnsignedByte(); // name hash
		out.write(new byte[8]);
		out.write(0);
		out.writeLong(random.nextLong());
		out.flush();

		if (in.readUnsignedByte() != 19) {
			return null;
		}
		int challengeId;
		synchronized (this) {
			challengeId = ++nextChallenge & 0xFFFF;
		}
		String challenge = Long.toHexString(random.nextLong());
		byte[] text = challenge.getBytes(StandardCharsets.ISO_8859_1);
		out.write(60);
		out.writeShort(4 + text.length + 1);
		out.writeShort(challengeId);
		out.writeShort(difficulty);
		out.write(text);
		out.write(10);
		out.flush();
		if (in.readUnsignedByte() != 20) {
			return null;
		}
		long nonce = in.readLong();
		if (!solves(challengeId, challenge, nonce)) {
			out.write(1);
			out.flush();
			return null;
		}
		out.write(0);
		out.writeLong(nonce);
		out.flush();

		if (in.readUnsignedByte() != 16) {
			return null;
		}
		byte[] packet = new byte[in.readUnsignedByte()];
		in.readFully(packet);
		DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(packet));
		p.readUnsignedByte(); // 255
		int version = p.readUnsignedShort();
		p.skipBytes(1 + 36);
		byte[] rsa = new byte[p.readUnsignedByte()];
		p.readFully(rsa);
		byte[] block = new BigInteger(rsa).modPow(RSA_PRIVATE_EXPONENT, RSA_MODULUS).toByteArray();
		if (version != CLIENT_VERSION || block[0] != 10) {
			return answer(out, 6);
		}
		Block b = new Block(block);
		int[] seed = new int[4];
		for (int i = 0; i < 4; i++) {
			seed[i] = b.readInt();
		}
		b.readInt(); // uuid
		String name = b.readString().trim().toLowerCase();
		String password = b.readString();
		String code = b.readString();
		b.readString(); // device id
		b.readString(); // fingerprint

		if (captcha) {
			String expected = captchas.get(name);
			if (expected == null || !expected.equals(code)) {
				int response = code.isEmpty() ? 27 : 28;
				String drawn = randomCode();
				captchas.put(name, drawn);
				byte[] png = drawCaptcha(drawn);
				out.write(response);
				out.writeShort(png.length);
				out.write(png);
				out.flush();
				return null;
			}
			captchas.remove(name);
		}
		String known = accounts.putIfAbsent(name, password);
		if (known != null && !known.equals(password)) {
			return answer(out, 3);
		}
		int[] inSeed = new int[4];
		for (int i = 0; i < 4; i++) {
			inSeed[i] = seed[i] + 50;
		}
		Player player = new Player(name, socket, out, new IsaacCipher(seed), new IsaacCipher(inSeed));
		if (online.putIfAbsent(name, player) != null) {
			return answer(out, 5);
		}
		player.x = spawnX;
		player.y = spawnY;
		player.destX = spawnX;
		player.destY = spawnY;
		int slot = 0;
		for (String item : items.split(",")) {
			if (!item.trim().isEmpty() && slot < 28) {
				String[] f = item.trim().split(":");
				player.inv[slot] = Integer.parseInt(f[0]);
				player.invAmount[slot++] = Integer.parseInt(f[1]);
			}
		}
		synchronized (player) {
			out.write(2);
			out.write(0); // rights
			out.write(0); // flagged
			out.flush();
		}
		return player;
	}

	private static Player answer(DataOutputStream out, int code) throws IOException {
		out.write(code);
		out.flush();
		return null;
	}

	/** The client's rule: SHA-256 over id, challenge and nonce begins with difficulty zero bits. */
	private boolean solves(int challengeId, String challenge, long nonce) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(new byte[] {(byte) (challengeId >>> 24), (byte) (challengeId >>> 16),
					(byte) (challengeId >>> 8), (byte) challengeId});
			sha.update(challenge.getBytes(StandardCharsets.UTF_8));
			byte[] hash = sha.digest(new byte[] {(byte) (nonce >>> 56), (byte) (nonce >>> 48),
					(byte) (nonce >>> 40), (byte) (nonce >>> 32), (byte) (nonce >>> 24),
					(byte) (nonce >>> 16), (byte) (nonce >>> 8), (byte) nonce});
			return new BigInteger(1, hash).bitLength() <= 256 - difficulty;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String randomCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			sb.append(CAPTCHA_LETTERS.charAt(random.nextInt(CAPTCHA_LETTERS.length())));
		}
		return sb.toString();
	}

	private static byte[] drawCaptcha(String code) throws IOException {
		BufferedImage image = new BufferedImage(140, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE8E0D0));
		g.fillRect(0, 0, 140, 48);
		g.setColor(new Color(0x202020));
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
		g.drawString(code, 14, 34);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** Reads the player's packets by opcode until the socket closes. */
	private void play(Player player, DataInputStream in) throws IOException {
		while (running) {
			int opcode = (in.readUnsignedByte() - player.inCipher.getNextKey()) & 0xFF;
			switch (opcode) {
				case 0: // keepalive
					break;
				case 164: { // walk: length, x (little-endian, low byte +128), y (little-endian), run (negated)
					in.readUnsignedByte();
					int x = ((in.readUnsignedByte() - 128) & 0xFF) | in.readUnsignedByte() << 8;
					int y = in.readUnsignedByte() | in.readUnsignedByte() << 8;
					in.readUnsignedByte();
					synchronized (player) {
						player.destX = x;
						player.destY = y;
					}
					break;
				}
				case 72: { // attack: NPC key (big-endian, low byte +128)
					int key = in.readUnsignedByte() << 8 | ((in.readUnsignedByte() - 128) & 0xFF);
					synchronized (player) {
						player.target = key;
					}
					break;
				}
				case 122: { // use: interface, slot, item
					in.readUnsignedShort();
					int slot = in.readUnsignedShort();
					int item = in.readUnsignedShort();
					synchronized (player) {
						if (slot < 28 && player.inv[slot] == item && --player.invAmount[slot] <= 0) {
							player.inv[slot] = 0;
							player.invAmount[slot] = 0;
						}
					}
					break;
				}
				case 41: { // wear: item, slot (big-endian, low byte +128), interface (same)
					int item = in.readUnsignedShort();
					int slot = in.readUnsignedByte() << 8 | ((in.readUnsignedByte() - 128) & 0xFF);
					in.readUnsignedShort();
					synchronized (player) {
						player.wear(slot, item);
					}
					break;
				}
				case 251: // bank the inventory
					in.readUnsignedByte();
					synchronized (player) {
						player.bankAll();
					}
					break;
				default:
					throw new IOException("Unknown opcode " + opcode);
			}
		}
	}

	/** Moves players a step, runs combat and respawns, then sends each player its sync. */
	private synchronized void tick() {
		for (Npc npc : npcs) {
			if (npc.hp <= 0 && --npc.respawn <= 0) {
				npc.hp = npcHits;
			}
		}
		for (Player p : online.values()) {
			synchronized (p) {
				p.x += Integer.signum(p.destX - p.x);
				p.y += Integer.signum(p.destY - p.y);
				for (Npc npc : npcs) {
					if (npc.key == p.target && npc.hp > 0 && --npc.hp == 0) {
						npc.respawn = respawnTicks;
						p.target = -1;
					}
				}
			}
		}
		for (Player p : online.values()) {
			try {
				sendSync(p);
			} catch (IOException e) {
				online.remove(p.name, p);
			}
		}
	}

	private void sendSync(Player p) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(bytes);
		synchronized (p) {
			s.writeShort(p.x);
			s.writeShort(p.y);
			s.write(0);
			s.writeShort(p.hp);
			s.writeShort(p.maxHp);
			List<Player> others = new ArrayList<>(online.values());
			others.remove(p);
			s.write(others.size());
			for (Player o : others) {
				s.writeShort(o.x);
				s.writeShort(o.y);
			}
			List<Npc> near = new ArrayList<>();
			for (Npc npc : npcs) {
				if (npc.hp > 0 && Math.abs(npc.x - p.x) <= 15 && Math.abs(npc.y - p.y) <= 15) {
					near.add(npc);
				}
			}
			s.write(near.size());
			for (Npc npc : near) {
				s.writeShort(npc.key);
				s.writeShort(npc.x);
				s.writeShort(npc.y);
				s.writeShort(npc.type);
			}
			s.writeShort(INVENTORY_MARKER);
			int filled = 0;
			for (int id : p.inv) {
				filled += id > 0 ? 1 : 0;
			}
			s.write(filled);
			for (int i = 0; i < 28; i++) {
				s.writeShort(p.inv[i]);
				s.writeInt(p.invAmount[i]);
			}
			s.writeShort(EQUIPMENT_MARKER);
			int worn = 0;
			for (int id : p.equip) {
				worn += id > 0 ? 1 : 0;
			}
			s.write(worn);
			for (int i = 0; i < 14; i++) {
				s.writeShort(p.equip[i]);
				s.writeInt(p.equipAmount[i]);
			}
			s.writeShort(p.bank.size());
			byte[] payload = bytes.toByteArray();
			p.out.write((250 + p.outCipher.getNextKey()) & 0xFF);
			p.out.write(payload.length >> 8);
			p.out.write(payload.length);
			p.out.write(payload);
			p.out.flush();
		}
	}

	/** Reads the strings and ints of the decrypted login block. */
	private static final class Block {
		private final byte[] data;
		private int pos = 1;

		Block(byte[] data) {
			this.data = data;
		}

		int readInt() {
			pos += 4;
			return (data[pos - 4] & 0xFF) << 24 | (data[pos - 3] & 0xFF) << 16
					| (data[pos - 2] & 0xFF) << 8 | data[pos - 1] & 0xFF;
		}

		String readString() {
			int start = pos;
			while (data[pos] != 10) {
				pos++;
			}
			return new String(data, start, pos++ - start, StandardCharsets.ISO_8859_1);
		}
	}

	private static final class Npc {
		final int key;
		final int type;
		final int x;
		final int y;
		int hp;
		int respawn;

		Npc(int key, int type, int x, int y) {
			this.key = key;
			this.type = type;
			this.x = x;
			this.y = y;
		}
	}

	private final class Player {
		final String name;
		final Socket socket;
		final OutputStream out;
		final IsaacCipher outCipher;
		final IsaacCipher inCipher;
		int x;
		int y;
		int destX;
		int destY;
		int target = -1;
		int hp = 10;
		int maxHp = 10;
		final int[] inv = new int[28];
		final int[] invAmount = new int[28];
		final int[] equip = new int[14];
		final int[] equipAmount = new int[14];
		final Map<Integer, Integer> bank = new LinkedHashMap<>();

		/** Outbound packets are offset by outCipher; the client's by inCipher. */
		Player(String name, Socket socket, OutputStream out, IsaacCipher inCipher, IsaacCipher outCipher) {
			this.name = name;
			this.socket = socket;
			this.out = out;
			this.inCipher = inCipher;
			this.outCipher = outCipher;
		}

		/** Moves the item into its equipment slot; what was worn there goes to the bag slot. */
		void wear(int slot, int item) {
			if (slot >= 28 || inv[slot] != item || item <= 0) {
				return;
			}
			int e = equipSlot(item);
			int worn = equip[e];
			int wornAmount = equipAmount[e];
			equip[e] = item;
			equipAmount[e] = invAmount[slot];
			inv[slot] = worn;
			invAmount[slot] = wornAmount;
		}

		void bankAll() {
			for (int i = 0; i < 28; i++) {
				if (inv[i] > 0) {
					bank.merge(inv[i], invAmount[i], Integer::sum);
					inv[i] = 0;
					invAmount[i] = 0;
				}
			}
		}
	}

	/** Helmets 0, bodies 4, shields 5, legs 7; everything else is held as a weapon (3). */
	private static int equipSlot(int item) {
		if (item >= 1137 && item <= 1165) {
			return 0;
		}
		if (item >= 1101 && item <= 1135) {
			return 4;
		}
		if (item >= 1171 && item <= 1201) {
			return 5;
		}
		if (item >= 1067 && item <= 1100) {
			return 7;
		}
		return 3;
	}
}
