package com.valnenia.mobile.net;

/** Player-name helpers. */
public final class NameUtils {

	private NameUtils() {
	}

	/**
	 * Base-37 encoding of at most the first 12 characters: 1..26 letters in either case, 27..36
	 * digits and 0 for anything else (space and underscore); trailing zero digits are dropped.
	 */
	public static long longForName(String name) {
		long l = 0L;
		for (int i = 0; i < name.length() && i < 12; i++) {
			char c = name.charAt(i);
			l *= 37L;
			if (c >= 'A' && c <= 'Z') {
				l += 1 + c - 'A';
			} else if (c >= 'a' && c <= 'z') {
				l += 1 + c - 'a';
			} else if (c >= '0' && c <= '9') {
				l += 27 + c - '0';
			}
		}
		while (l % 37L == 0L && l != 0L) {
			l /= 37L;
		}
		return l;
	}
}
