/*
 * Runs the in-game network traffic on top of a GameSession. run() reads packets one at a time: it
 * subtracts the inbound cipher key from each opcode byte, sizes the body from PacketSizes, and
 * passes the body to handlePacket, which turns the mobile sync packet into a WorldState update. A
 * daemon thread started by run() sends a one-byte keepalive every 1.5 s. The public action methods
 * write outbound packets whose opcode byte has the outbound cipher key added. Every writer holds
 * writeLock, so packets and their draws from the outbound cipher reach the wire in the same order.
 * Both threads share the running flag: stop(), a keepalive write failure, a logout packet or a
 * read error clears it, and each loop ends when it next checks the flag.
 */
package com.valnenia.mobile.net;

import com.valnenia.gamecore.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GameConnection implements Runnable {

	/**
	 * Inbound opcode routed to parseMobileSync; the action opcode below is the outbound one used
	 * by openBank.
	 */
	public static final int MOBILE_SYNC_OPCODE = 250;
	public static final int MOBILE_ACTION_OPCODE = 251;
	/**
	 * Interface id written into the item use and wear packets alongside the slot and item id.
	 */
	public static final int INVENTORY_INTERFACE = 3214;

	private final GameSession session;
	private final WorldState world;
	private final AtomicBoolean running = new AtomicBoolean(true);
	private final Object writeLock = new Object();
	/**
	 * -1 means no opcode is pending; readPacket reads a new opcode only in that state, and run()
	 * resets it after each packet is handled. packetSize first holds the table entry, then the
	 * real body length.
	 */
	private int incomingOpcode = -1;
	private int packetSize;

	public GameConnection(GameSession session, WorldState world) {
		this.session = session;
		this.world = world;
	}

	public void stop() {
		running.set(false);
	}

	@Override
	public void run() {
		InputStream in = session.getIn();
		// Bodies longer than this buffer are rejected by readPacket rather than read.
		byte[] incoming = new byte[50000];
		// Daemon, so this thread does not keep the process alive once the read loop has ended.
		Thread keepAlive = new Thread(this::keepAliveLoop, "anubis-keepalive");
		keepAlive.setDaemon(true);
		keepAlive.start();
		try {
			while (running.get() && session.isConnected()) {
				readPacket(in, incoming);
				handlePacket(incomingOpcode, incoming, packetSize);
				incomingOpcode = -1;
			}
		} catch (Exception e) {
			AppLog.e("Net", "Game loop ended", e);
			world.setStatus("Disconnected: " + e.getMessage());
		} finally {
			// Clearing the flag here also stops the keepalive loop at its next check.
			running.set(false);
		}
	}

	private void keepAliveLoop() {
		// Sleeps before sending, so the first keepalive goes out 1.5 s after run() starts; an
		// interrupt ends the loop.
		while (running.get() && session.isConnected()) {
			try {
				Thread.sleep(1500);
				sendKeepAlive();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void sendKeepAlive() {
		if (!session.isConnected()) {
			return;
		}
		synchronized (writeLock) {
			try {
				OutputStream out = session.getOut();
				PacketBuffer o = new PacketBuffer(4);
				// Opcode 0 plus the next outbound key, masked to a byte; for a key of 300 the byte
				// is 300 & 0xFF = 44.
				o.writeUnsignedByte((0 + session.getOutCipher().getNextKey()) & 0xFF);
				out.write(o.payload, 0, o.pos);
				out.flush();
			} catch (IOException e) {
				AppLog.w("Net", "Keepalive failed: " + e.getMessage());
				// A failed write clears running, which also ends the read loop once its current
				// read returns.
				running.set(false);
			}
		}
	}

	/**
	 * Reads one inbound packet using decoded opcode sizes.
	 */
	private boolean readPacket(InputStream in, byte[] incoming) throws IOException {
		// Only a fresh packet reads the opcode byte; otherwise the pending opcode and size are
		// reused.
		if (incomingOpcode == -1) {
			int raw = in.read();
			if (raw < 0) {
				throw new IOException("EOF");
			}
			// Subtracting the key and masking keeps the result in 0..255; raw 10 with key 15 gives
			// -5 & 0xFF = 251. The following check then rejects opcodes past the end of the size
			// table.
			incomingOpcode = (raw - session.getInCipher().getNextKey()) & 0xFF;
			if (incomingOpcode < 0 || incomingOpcode >= PacketSizes.SIZES.length) {
				throw new IOException("Bad opcode " + incomingOpcode);
			}
			// A table entry is either a fixed body length, or -1 or -2 for a one- or two-byte
			// length prefix.
			packetSize = PacketSizes.SIZES[incomingOpcode];
		}
		if (packetSize == -1) {
			packetSize = in.read() & 0xFF;
		}
		// Two-byte length, high byte first: bytes 0x01 and 0x2C give 256 + 44 = 300.
		if (packetSize == -2) {
			int hi = in.read() & 0xFF;
			int lo = in.read() & 0xFF;
			packetSize = (hi << 8) + lo;
		}
		// Keeps the length within the buffer, so readFully never writes past its end.
		if (packetSize < 0 || packetSize > incoming.length) {
			throw new IOException("Bad size " + packetSize + " for opcode " + incomingOpcode);
		}
		readFully(in, incoming, 0, packetSize);
		return true;
	}

	private void handlePacket(int opcode, byte[] data, int size) {
		// Other opcodes are ignored; their bodies have already been read, so the stream stays
		// aligned.
		if (opcode == MOBILE_SYNC_OPCODE) {
			parseMobileSync(data, size);
			return;
		}
		if (opcode == 109) {
			world.setStatus("Server logout packet");
			stop();
		}
	}

	/**
	 * Parses the sync layout in order: position, height, hp, players, npcs, then an optional
	 * inventory and equipment tail. Each stage stops early when the bytes run out, so short
	 * packets still apply partial state.
	 */
	private void parseMobileSync(byte[] data, int size) {
		PacketBuffer s = new PacketBuffer(data);
		s.pos = 0;
		// The fixed header is 10 bytes (four shorts and two single bytes); a shorter packet is
		// dropped without touching the world.
		if (size < 10) {
			return;
		}
		int x = s.readUShort();
		int y = s.readUShort();
		int height = s.readUnsignedByte();
		int hp = s.readUShort();
		int maxHp = s.readUShort();
		int playerCount = s.readUnsignedByte();
		List<WorldState.EntityDot> players = new ArrayList<WorldState.EntityDot>();
		// Each player entry is 4 bytes. The loop stops at the claimed count or when fewer than 4
		// bytes remain, so an overstated count is cut short.
		for (int i = 0; i < playerCount && s.pos + 4 <= size; i++) {
			players.add(new WorldState.EntityDot(-1, s.readUShort(), s.readUShort(), -1));
		}
		// Nothing follows the players, so the other applySync overload gets no NPCs, an empty
		// inventory and the "INV-EARLY" marker.
		if (s.pos >= size) {
			world.applySync(x, y, height, hp, maxHp, players, new ArrayList<WorldState.EntityDot>(),
					emptyInv(), "INV-EARLY");
			return;
		}
		int npcCount = s.readUnsignedByte();
		List<WorldState.EntityDot> npcs = new ArrayList<WorldState.EntityDot>();
		// Each NPC entry is 8 bytes: instance key, x, y and entity id.
		for (int i = 0; i < npcCount && s.pos + 8 <= size; i++) {
			int key = s.readUShort();
			int nx = s.readUShort();
			int ny = s.readUShort();
			int entityId = s.readUShort();
			npcs.add(new WorldState.EntityDot(key, nx, ny, entityId));
		}

		int remaining = size - s.pos;
		WorldState.InvSlot[] inv = emptyInv();
		WorldState.InvSlot[] equipment = emptyEquip();
		int filled = 0;
		int serverInvCount = -1;
		int equipmentFilled = 0;
		int bankCount = 0;
		String invMarker = "INV-NONE";

		// At least one 6-byte inventory slot must remain for the tail to be parsed at all.
		if (remaining >= 6) {
			int marker = s.readUShort();
			// With this marker the layout may carry a server slot count, read only if 169 bytes
			// remain: 1 count byte plus 28 slots × 6 bytes.
			if (marker == 41242) {
				invMarker = "OK";
				if (size - s.pos >= 169) {
					serverInvCount = s.readUnsignedByte();
				}
			} else {
				// No marker: rewinds the two bytes so they are read as the first slot's item id.
				s.pos -= 2;
				invMarker = "INV-OLD";
			}
			for (int i = 0; i < 28; i++) {
				// A truncated tail records the failing slot index in the marker; that slot and
				// later ones stay empty.
				if (s.pos + 6 > size) {
					invMarker = "INV-TRUNC@" + i;
					break;
				}
				int id = s.readUShort();
				int amt = s.readDWord();
				if (id < 0) {
					id = 0;
				}
				// Negative amounts are clamped to 0 before the slot is stored.
				if (amt < 0) {
					amt = 0;
				}
				inv[i] = new WorldState.InvSlot(id, amt);
				if (id > 0) {
					filled++;
				}
			}
			// Optional equipment block (magic 57630)
			if (s.pos + 3 <= size) {
				// Saves the position so that bytes which are not the equipment marker are left for
				// nothing else to misread.
				int saved = s.pos;
				int eqMagic = s.readUShort();
				if (eqMagic == 57630) {
					int srvEqCount = s.readUnsignedByte();
					// Up to 14 equipment slots of 6 bytes each; unlike the inventory, a short
					// block just stops without changing the marker.
					for (int i = 0; i < 14 && s.pos + 6 <= size; i++) {
						int id = s.readUShort();
						int amt = s.readDWord();
						if (id < 0) {
							id = 0;
						}
						if (amt < 0) {
							amt = 0;
						}
						equipment[i] = new WorldState.InvSlot(id, amt);
						if (id > 0) {
							equipmentFilled++;
						}
					}
					// The bank count is an optional trailing short and stays 0 when absent.
					if (s.pos + 2 <= size) {
						bankCount = s.readUShort();
					}
					AppLog.i("Net", "equip srv=" + srvEqCount + " filled=" + equipmentFilled
							+ " bank=" + bankCount);
				} else {
					s.pos = saved;
				}
			}
			AppLog.i("Net", invMarker + " filled=" + filled + " srvFilled=" + serverInvCount
					+ " size=" + size + " npcs=" + npcs.size());
		} else {
			AppLog.w("Net", "No inventory bytes after NPCs remaining=" + remaining
					+ " size=" + size + " npcs=" + npcs.size());
		}

		// The status tag joins the marker and the filled count, e.g. "OK×28" for a full inventory
		// with the marker.
		world.applySync(x, y, height, hp, maxHp, players, npcs, inv, equipment,
				serverInvCount, bankCount,
				invMarker + "×" + filled);
	}

	private static WorldState.InvSlot[] emptyEquip() {
		// Fourteen slots of item 0, amount 0, so callers never see null entries; each call returns
		// a new array that the parser can overwrite.
		WorldState.InvSlot[] eq = new WorldState.InvSlot[14];
		for (int i = 0; i < eq.length; i++) {
			eq[i] = new WorldState.InvSlot(0, 0);
		}
		return eq;
	}

	private static WorldState.InvSlot[] emptyInv() {
		// Twenty-eight empty slots, built the same way as the equipment array.
		WorldState.InvSlot[] inv = new WorldState.InvSlot[28];
		for (int i = 0; i < inv.length; i++) {
			inv[i] = new WorldState.InvSlot(0, 0);
		}
		return inv;
	}

	public void walkTo(int sceneX, int sceneY, boolean runOn) {
		// Nothing is sent and no status is set when the socket is closed.
		if (!session.isConnected()) {
			return;
		}
		synchronized (writeLock) {
			try {
				OutputStream out = session.getOut();
				PacketBuffer s = new PacketBuffer(16);
				// The cipher key is drawn inside the lock, so it matches this packet's place in
				// the outbound stream.
				s.writeUnsignedByte((164 + session.getOutCipher().getNextKey()) & 0xFF);
				// Body length 5: two 2-byte coordinates and one flag byte.
				s.writeUnsignedByte(5);
				s.writeLittleEndianWordPlus128(sceneX);
				s.writeLittleEndianWord(sceneY);
				s.writeNegatedByte(runOn ? 1 : 0);
				out.write(s.payload, 0, s.pos);
				out.flush();
				world.setStatus("Walk → " + sceneX + "," + sceneY);
			} catch (IOException e) {
				AppLog.e("Net", "Walk failed", e);
			}
		}
	}

	public void attackNpc(int instanceKey) {
		// Keys of zero or less are ignored; valid keys come from the NPC entries of the sync
		// packet.
		if (!session.isConnected() || instanceKey <= 0) {
			return;
		}
		synchronized (writeLock) {
			try {
				OutputStream out = session.getOut();
				PacketBuffer s = new PacketBuffer(8);
				s.writeUnsignedByte((72 + session.getOutCipher().getNextKey()) & 0xFF);
				s.writeWordPlus128(instanceKey);
				out.write(s.payload, 0, s.pos);
				out.flush();
				world.setStatus("Attack NPC #" + instanceKey);
			} catch (IOException e) {
				AppLog.e("Net", "Attack failed", e);
			}
		}
	}

	/** Uses an inventory slot (option 1) — opcode 122. */
	public void useInventoryItem(int slot, int itemId) {
		// Item id 0 marks an empty slot, so nothing is sent for it.
		if (!session.isConnected() || itemId <= 0) {
			return;
		}
		synchronized (writeLock) {
			try {
				OutputStream out = session.getOut();
				PacketBuffer s = new PacketBuffer(16);
				s.writeUnsignedByte((122 + session.getOutCipher().getNextKey()) & 0xFF);
				// Body is three words: interface, slot, item id.
				s.writeWord(INVENTORY_INTERFACE);
				s.writeWord(slot);
				s.writeWord(itemId);
				out.write(s.payload, 0, s.pos);
				out.flush();
				world.setStatus("Use item " + itemId + " slot " + slot);
			} catch (IOException e) {
				AppLog.e("Net", "Use item failed", e);
			}
		}
	}

	/** Wear / wield from inventory (option 2). */
	public void wearInventoryItem(int slot, int itemId) {
		if (!session.isConnected() || itemId <= 0) {
			return;
		}
		synchronized (writeLock) {
			try {
				OutputStream out = session.getOut();
				PacketBuffer s = new PacketBuffer(16);
				s.writeUnsignedByte((41 + session.getOutCipher().getNextKey()) & 0xFF);
				// Field order differs from the use packet: item id, slot, then interface.
				s.writeWord(itemId);
				s.writeWordPlus128(slot);
				s.writeWordPlus128(INVENTORY_INTERFACE);
				out.write(s.payload, 0, s.pos);
				out.flush();
				world.setStatus("Wear item " + itemId);
			} catch (IOException e) {
				AppLog.e("Net", "Wear failed", e);
			}
		}
	}

	/** Opcode 251 — asks the server to bank the carried inventory. */
	public void openBank() {
		if (!session.isConnected()) {
			return;
		}
		synchronized (writeLock) {
			try {
				OutputStream out = session.getOut();
				PacketBuffer s = new PacketBuffer(8);
				s.writeUnsignedByte((MOBILE_ACTION_OPCODE + session.getOutCipher().getNextKey()) & 0xFF);
				// Sub-action byte 1 selects banking under the shared mobile action opcode.
				s.writeUnsignedByte(1);
				out.write(s.payload, 0, s.pos);
				out.flush();
				world.setStatus("Banking inventory…");
			} catch (IOException e) {
				AppLog.e("Net", "Bank failed", e);
			}
		}
	}

	private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int read = 0;
		// A single read may return fewer bytes than requested, so it loops; EOF partway through
		// becomes an IOException.
		while (read < len) {
			int n = in.read(b, off + read, len - read);
			if (n < 0) {
				throw new IOException("EOF");
			}
			read += n;
		}
	}
}
