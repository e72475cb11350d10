package com.valnenia.mobile.net;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * A byte buffer with a position: big-endian reads and writes, the byte-transformed forms some
 * packets use, and the RSA step of the login block.
 */
public final class PacketBuffer {

	/** The public half of the project's 1024-bit login key; the server holds the private half. */
	private static final BigInteger RSA_MODULUS = new BigInteger(
			"99adbc5fa3e8db4b586c74d84eff1db470a55c189c0c362faddcb2a465f67dc6" +
			"052e206d16214806c7704defb6c5d588489b258b1821c3034a6f9b1c762f382c" +
			"66afa7eac29445c862c2c20c15b081c4574304159e2b1333a45813bc7235dd27" +
			"d29957347a54364c37bfa566c5372cd8eb36903e77323e8dce42212a84bd9279", 16);
	private static final BigInteger RSA_EXPONENT = BigInteger.valueOf(65537);

	public byte[] payload;
	public int pos;

	public PacketBuffer(int capacity) {
		payload = new byte[capacity];
	}

	public PacketBuffer(byte[] payload) {
		this.payload = payload;
	}

	public void writeUnsignedByte(int i) {
		payload[pos++] = (byte) i;
	}

	public void writeByte(int i) {
		payload[pos++] = (byte) i;
	}

	public void writeWord(int i) {
		payload[pos++] = (byte) (i >> 8);
		payload[pos++] = (byte) i;
	}

	public void writeInt(int i) {
		payload[pos++] = (byte) (i >> 24);
		payload[pos++] = (byte) (i >> 16);
		payload[pos++] = (byte) (i >> 8);
		payload[pos++] = (byte) i;
	}

	public void writeQWord(long l) {
		writeInt((int) (l >> 32));
		writeInt((int) l);
	}

	/** Writes the string's bytes followed by the terminator byte 10. */
	public void writeString(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		writeBytes(bytes, bytes.length, 0);
		payload[pos++] = 10;
	}

	public void writeBytes(byte[] src, int len, int off) {
		System.arraycopy(src, off, payload, pos, len);
		pos += len;
	}

	/** Negated byte. */
	public void writeNegatedByte(int i) {
		payload[pos++] = (byte) -i;
	}

	/** Little-endian short. */
	public void writeLittleEndianWord(int i) {
		payload[pos++] = (byte) i;
		payload[pos++] = (byte) (i >> 8);
	}

	/** Big-endian short whose low byte is offset by 128. */
	public void writeWordPlus128(int i) {
		payload[pos++] = (byte) (i >> 8);
		payload[pos++] = (byte) (i + 128);
	}

	/** Little-endian short whose low byte is offset by 128. */
	public void writeLittleEndianWordPlus128(int i) {
		payload[pos++] = (byte) (i + 128);
		payload[pos++] = (byte) (i >> 8);
	}

	/**
	 * Encrypts the bytes written so far with the server's public key and replaces them with a
	 * length byte and the encrypted bytes; pos ends after them.
	 */
	public void doKeys() {
		byte[] block = new byte[pos];
		System.arraycopy(payload, 0, block, 0, pos);
		byte[] encrypted = new BigInteger(block).modPow(RSA_EXPONENT, RSA_MODULUS).toByteArray();
		pos = 0;
		writeUnsignedByte(encrypted.length);
		writeBytes(encrypted, encrypted.length, 0);
	}

	public int readUnsignedByte() {
		return payload[pos++] & 0xFF;
	}

	public int readUShort() {
		pos += 2;
		return ((payload[pos - 2] & 0xFF) << 8) + (payload[pos - 1] & 0xFF);
	}

	public int readDWord() {
		pos += 4;
		return ((payload[pos - 4] & 0xFF) << 24) + ((payload[pos - 3] & 0xFF) << 16)
				+ ((payload[pos - 2] & 0xFF) << 8) + (payload[pos - 1] & 0xFF);
	}

	public long readQWord() {
		long high = readDWord() & 0xFFFFFFFFL;
		long low = readDWord() & 0xFFFFFFFFL;
		return (high << 32) + low;
	}

	/** Reads up to the terminator byte 10, which is consumed. */
	public String readNewString() {
		int start = pos;
		while (payload[pos++] != 10) {
		}
		return new String(payload, start, pos - start - 1, StandardCharsets.ISO_8859_1);
	}
}
