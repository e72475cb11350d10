/*
 * Reads big-endian values from a byte array, advancing the public cursor pos by the number of
 * bytes each read consumes. Callers share the cursor across calls, so reads must happen in the
 * order the data was written.
 */
package com.valnenia.gamecore.cache;

/** Minimal RS2-style stream reader. */
public final class RsBuffer {
  private final byte[] payload;
  public int pos;

  public RsBuffer(byte[] payload) {
    // A null payload becomes an empty array, so remaining() returns 0 rather than failing.
    this.payload = payload != null ? payload : new byte[0];
    this.pos = 0;
  }

  public int remaining() {
    return payload.length - pos;
  }

  public int readUnsignedByte() {
    return payload[pos++] & 0xff;
  }

  public int readUShort() {
    pos += 2;
    return ((payload[pos - 2] & 0xff) << 8) + (payload[pos - 1] & 0xff);
  }

  public int readShort() {
    int v = readUShort();
    // Sign-extends 16 bits, e.g. 0xFFFE = 65534 becomes -2.
    if (v > 32767) v -= 65536;
    return v;
  }

  public int readInt() {
    return (readUnsignedByte() << 24)
        + (readUnsignedByte() << 16)
        + (readUnsignedByte() << 8)
        + readUnsignedByte();
  }

  public int readUSmart() {
    // The top bit of the next byte picks the width: below 128 it is one byte (0..127), otherwise
    // two bytes minus 32768, e.g. 0x80 0x80 gives 128.
    if ((payload[pos] & 0xff) < 128) return readUnsignedByte();
    return readUShort() - 32768;
  }

  public int readSmart() {
    // One byte gives -64..63; two bytes minus 49152 give -16384..16383.
    if ((payload[pos] & 0xff) < 128) return readUnsignedByte() - 64;
    return readUShort() - 49152;
  }

  public int readUSmart2() {
    int base = 0;
    int last;
    // Each 32767 adds to the total and another smart follows, e.g. 32767 then 5 yields 32772; the
    // loop stops early when no bytes remain.
    while ((last = readUSmart()) == 32767) {
      base += 32767;
      if (remaining() <= 0) break;
    }
    return base + last;
  }

  public int readUnsignedIntSmartShortCompat() {
    int total = 0;
    int v = readUSmart();
    while (v == 32767) {
      total += 32767;
      if (remaining() <= 0) break;
      v = readUSmart();
    }
    return total + v;
  }
}
