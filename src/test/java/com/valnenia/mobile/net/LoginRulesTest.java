/*
 * Checks the client's login building blocks against values worked out inside the tests: base-37
 * name encoding, the proof-of-work nonce search, ISAAC keystream determinism, PacketBuffer byte
 * orders, and the size of the block doKeys encrypts. The proof-of-work test uses its own SHA-256
 * count in leadingZeroBits rather than trusting PowHash. Every test builds its own objects, so no
 * state passes between them.
 */
package com.valnenia.mobile.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

/** The rules the login rests on. */
public class LoginRulesTest {

    @Test
    public void namesEncodeInBase37UpToTwelveCharacters() {
        // "a" is digit 1, so a one-letter name encodes to exactly 1, and upper and lower case give
        // the same value.
        assertEquals(1L, NameUtils.longForName("a"));
        assertEquals(NameUtils.longForName("Alice"), NameUtils.longForName("alice"));
        // Space and underscore are digit 0; trailing zero digits are dropped.
        assertEquals(1L * 37 * 37 + 2, NameUtils.longForName("a b"));
        assertEquals(NameUtils.longForName("a_b"), NameUtils.longForName("a b"));
        assertEquals(NameUtils.longForName("al"), NameUtils.longForName("al  "));
        // Digits come after the letters: '0' is 27 and '9' is 36, so "09" is 27 * 37 + 36 = 1035.
        assertEquals(27L * 37 + 36, NameUtils.longForName("09"));
        // Characters beyond the twelfth are ignored, so both names encode to the same long.
        assertEquals(NameUtils.longForName("abcdefghijkl"), NameUtils.longForName("abcdefghijklmnop"));
    }

    /**
     * Recomputes the hash by hand: SHA-256 over the id as 4 big-endian bytes, then the challenge's
     * UTF-8 bytes, then the nonce as 8 big-endian bytes. It then counts the hash's leading zero
     * bits.
     */
    private static int leadingZeroBits(int id, String challenge, long nonce) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(ByteBuffer.allocate(4).putInt(id).array());
        sha.update(challenge.getBytes(StandardCharsets.UTF_8));
        byte[] hash = sha.digest(ByteBuffer.allocate(8).putLong(nonce).array());
        int bits = 0;
        for (byte b : hash) {
            if (b != 0) {
                // numberOfLeadingZeros counts over 32 bits, and b & 0xFF fills only the low 8, so
                // subtracting 24 leaves the zeros inside this byte. For example, two zero bytes
                // then 0x10 give 16 + 27 - 24 = 19.
                return bits + Integer.numberOfLeadingZeros(b & 0xFF) - 24;
            }
            bits += 8;
        }
        // Only an all-zero digest gets here, giving 32 * 8 = 256.
        return bits;
    }

    @Test
    public void powHashReturnsTheSmallestNonceWithEnoughZeroBits() throws Exception {
        // With difficulty 0 any hash qualifies, so the first candidate, nonce 0, is returned.
        assertEquals(0L, PowHash.run(7, 0, "abc"));
        long nonce = PowHash.run(7, 10, "abc");
        assertTrue(leadingZeroBits(7, "abc", nonce) >= 10);
        // Every smaller nonce must fall short, which shows the search returns the first match and
        // not just any match.
        for (long n = 0; n < nonce; n++) {
            assertTrue(leadingZeroBits(7, "abc", n) < 10);
        }
        // The id is hashed too, so with these inputs id 8 must lead to a different nonce.
        assertNotEquals(nonce, PowHash.run(8, 10, "abc"));
    }

    @Test
    public void isaacStreamsFollowTheirSeedAcrossRefills() {
        // a and b share a seed; c differs only in its last word.
        IsaacCipher a = new IsaacCipher(new int[] {1, 2, 3, 4});
        IsaacCipher b = new IsaacCipher(new int[] {1, 2, 3, 4});
        IsaacCipher c = new IsaacCipher(new int[] {1, 2, 3, 5});
        int[] wa = new int[600];
        int[] wc = new int[600];
        // 600 words run past two 256-word refills, so determinism is checked across batch
        // boundaries too.
        for (int i = 0; i < 600; i++) {
            wa[i] = a.getNextKey();
            assertEquals(wa[i], b.getNextKey());
            wc[i] = c.getNextKey();
        }
        assertFalse(Arrays.equals(wa, wc));
        // Each 256-word batch is new, not the previous one again.
        assertFalse(Arrays.equals(Arrays.copyOfRange(wa, 0, 256), Arrays.copyOfRange(wa, 256, 512)));
    }

    @Test
    public void packetBufferEncodings() {
        PacketBuffer out = new PacketBuffer(64);
        out.writeWord(0xBEEF);
        out.writeInt(-2);
        out.writeQWord(0x0123456789ABCDEFL);
        out.writeString("hi");
        // The reader wraps the writer's array. Equal positions afterwards show that the reads used
        // exactly the bytes that were written.
        PacketBuffer in = new PacketBuffer(out.payload);
        assertEquals(0xBEEF, in.readUShort());
        assertEquals(-2, in.readDWord());
        assertEquals(0x0123456789ABCDEFL, in.readQWord());
        assertEquals("hi", in.readNewString());
        assertEquals(out.pos, in.pos);

        PacketBuffer t = new PacketBuffer(8);
        t.writeLittleEndianWordPlus128(0x1234);
        t.writeLittleEndianWord(0x1234);
        t.writeWordPlus128(0x1234);
        t.writeNegatedByte(5);
        // Traced: the "Plus128" little-endian word writes its low byte plus 128 first (0x34 + 0x80
        // = 0xB4), then 0x12. The plain little-endian word writes 0x34, 0x12. The big-endian
        // "Plus128" word writes 0x12, then 0xB4. The negated byte writes -5. The eighth byte is
        // never written and stays 0.
        assertArrayEquals(new byte[] {(byte) 0xB4, 0x12, 0x34, 0x12, 0x12, (byte) 0xB4, -5, 0}, t.payload);
    }

    @Test
    public void doKeysLeavesTheLengthAndTheEncryptedBlockSmallEnoughForTheLoginPacket() {
        // Fills a block with twelve-character names and long device strings, so the encrypted size
        // is checked near its upper end.
        PacketBuffer s = new PacketBuffer(5000);
        s.writeUnsignedByte(10);
        for (int i = 0; i < 5; i++) {
            s.writeInt(-1);
        }
        s.writeString("abcdefghijkl");
        s.writeString("abcdefghijkl");
        s.writeString("ABCDEF");
        s.writeString("android-0123456789abcdef");
        s.writeString("anubis-mobile-0123456789abcdef");
        // The plaintext is copied before doKeys rewrites the payload, so it can be compared
        // afterwards.
        byte[] plain = Arrays.copyOf(s.payload, s.pos);
        s.doKeys();
        // After doKeys, byte 0 holds the length of the encrypted block that follows it, so the
        // position must end at 1 + len.
        int len = s.payload[0] & 0xFF;
        assertEquals(1 + len, s.pos);
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(s.payload, 1, 1 + plain.length)));
        // LoginClient's length byte counts the block plus 40 bytes and must stay under 256.
        assertTrue(s.pos + 40 < 256);
    }
}
