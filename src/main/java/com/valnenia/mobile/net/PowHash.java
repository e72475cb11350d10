package com.valnenia.mobile.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Solves the login puzzle. */
public final class PowHash {

	private PowHash() {
	}

	/**
	 * Returns the smallest nonce from 0 up whose SHA-256 over the challenge id (4 bytes, big-endian),
	 * the challenge text (UTF-8) and the nonce (8 bytes, big-endian) begins with difficulty zero
	 * bits.
	 */
	public static long run(int challengeId, int difficulty, String challenge) {
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] text = challenge.getBytes(StandardCharsets.UTF_8);
		byte[] nonceBytes = new byte[8];
		for (long nonce = 0; ; nonce++) {
			for (int i = 0; i < 8; i++) {
				nonceBytes[i] = (byte) (nonce >>> (56 - 8 * i));
			}
			sha.update(new byte[] {(byte) (challengeId >>> 24), (byte) (challengeId >>> 16),
					(byte) (challengeId >>> 8), (byte) challengeId});
			sha.update(text);
			byte[] hash = sha.digest(nonceBytes);
			if (leadingZeroBits(hash) >= difficulty) {
				return nonce;
			}
		}
	}

	private static int leadingZeroBits(byte[] hash) {
		int bits = 0;
		for (byte b : hash) {
			if (b != 0) {
				return bits + Integer.numberOfLeadingZeros(b & 0xFF) - 24;
			}
			bits += 8;
		}
		return bits;
	}
}
