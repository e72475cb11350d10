package com.valnenia.mobile.net;

/**
 * The ISAAC random generator: each side seeds one per direction and offsets every opcode with its
 * next word.
 */
public final class IsaacCipher {

	private static final int SIZE = 256;

	private final int[] results = new int[SIZE];
	private final int[] memory = new int[SIZE];
	private int count;
	private int accumulator;
	private int lastResult;
	private int counter;

	/** The seed words fill the start of the result array before the state is mixed. */
	public IsaacCipher(int[] seed) {
		System.arraycopy(seed, 0, results, 0, seed.length);
		init();
	}

	public int getNextKey() {
		if (count-- == 0) {
			isaac();
			count = SIZE - 1;
		}
		return results[count];
	}

	private void isaac() {
		lastResult += ++counter;
		for (int i = 0; i < SIZE; i++) {
			int x = memory[i];
			switch (i & 3) {
				case 0:
					accumulator ^= accumulator << 13;
					break;
				case 1:
					accumulator ^= accumulator >>> 6;
					break;
				case 2:
					accumulator ^= accumulator << 2;
					break;
				default:
					accumulator ^= accumulator >>> 16;
					break;
			}
			accumulator += memory[(i + 128) & 0xFF];
			int y = memory[(x >> 2) & 0xFF] + accumulator + lastResult;
			memory[i] = y;
			lastResult = memory[(y >> 10) & 0xFF] + x;
			results[i] = lastResult;
		}
	}

	private void init() {
		int[] m = new int[8];
		for (int i = 0; i < 8; i++) {
			m[i] = 0x9E3779B9;
		}
		for (int i = 0; i < 4; i++) {
			mix(m);
		}
		for (int pass = 0; pass < 2; pass++) {
			// The first pass mixes in the seed, the second the memory it produced.
			int[] source = pass == 0 ? results : memory;
			for (int i = 0; i < SIZE; i += 8) {
				for (int j = 0; j < 8; j++) {
					m[j] += source[i + j];
				}
				mix(m);
				System.arraycopy(m, 0, memory, i, 8);
			}
		}
		isaac();
		count = SIZE;
	}

	private static void mix(int[] m) {
		m[0] ^= m[1] << 11;
		m[3] += m[0];
		m[1] += m[2];
		m[1] ^= m[2] >>> 2;
		m[4] += m[1];
		m[2] += m[3];
		m[2] ^= m[3] << 8;
		m[5] += m[2];
		m[3] += m[4];
		m[3] ^= m[4] >>> 16;
		m[6] += m[3];
		m[4] += m[5];
		m[4] ^= m[5] << 10;
		m[7] += m[4];
		m[5] += m[6];
		m[5] ^= m[6] >>> 4;
		m[0] += m[5];
		m[6] += m[7];
		m[6] ^= m[7] << 8;
		m[1] += m[6];
		m[7] += m[0];
		m[7] ^= m[0] >>> 9;
		m[2] += m[7];
		m[0] += m[1];
	}
}
