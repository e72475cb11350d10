package com.valnenia.mobile.net;

/**
 * Payload size of each packet the server sends, by opcode: -2 means a two-byte length follows the
 * opcode, -1 a one-byte length. The server sends only the world sync (250, two-byte length) and
 * logout (109, empty); every other opcode is empty.
 */
public final class PacketSizes {

	public static final int[] SIZES = new int[256];

	static {
		SIZES[250] = -2;
		SIZES[109] = 0;
	}

	private PacketSizes() {
	}
}
