/*
 * Runs GameConnection on a reader thread over a loopback socket pair and plays the server from the
 * test. Each packet is an opcode offset by the next key of an IsaacCipher seeded like the client's
 * inbound cipher, so the opcodes must be sent in order. The world-sync payloads are built from a
 * fixed head, an NPC block and slot blocks with or without marker shorts. The test checks the
 * WorldState status text, hit points, players, NPCs, inventory and equipment that GameConnection
 * fills from them. A logout opcode has to end the reader thread.
 */
package com.valnenia.mobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How GameConnection reads the server's packets into the world the HUD shows. */
@RunWith(RobolectricTestRunner.class)
public class GameConnectionTest {

    /**
     * The seed given both to serverCipher and to one of the session's ciphers, so that the
     * reader's keys stay in step with the opcodes sent.
     */
    private static final int[] SEED = {11, 22, 33, 44};

    private Socket server;
    private OutputStream toClient;
    private IsaacCipher serverCipher;
    private final WorldState world = new WorldState();
    private Thread reader;

    @Before
    public void setUp() throws Exception {
        // Backlog 1 on loopback. The client socket connects before accept() takes it, and only the
        // listening socket is closed when the try block ends.
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(listen.getInetAddress(), listen.getLocalPort());
            server = listen.accept();
            toClient = server.getOutputStream();
            serverCipher = new IsaacCipher(SEED);
            // The reader thread holds the client end of the socket and keeps reading until the
            // server sends logout or the socket is closed.
            GameSession session = new GameSession(client, new IsaacCipher(new int[4]), new IsaacCipher(SEED), "erin", 0);
            reader = new Thread(new GameConnection(session, world));
            reader.start();
        }
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Sends one world sync and waits until the world shows it. */
    private void sync(byte[] payload) throws Exception {
        String before = world.getStatus();
        // Opcode 250 plus the next cipher key, masked to one byte, and then the length as two
        // big-endian bytes, which caps a payload at 65535.
        toClient.write((250 + serverCipher.getNextKey()) & 0xFF);
        toClient.write(payload.length >> 8);
        toClient.write(payload.length);
        toClient.write(payload);
        toClient.flush();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms until the status text changes, with a 5-second limit; the assertions
        // that follow catch a sync that never arrived.
        while (world.getStatus().equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Position 3200,3201, hp 7/9, one other player, then what follows. */
    private static DataOutputStream head(ByteArrayOutputStream bytes) throws IOException {
        // The fields are short x, short y, a plane byte of 0, short hp 7, short max 9, a player
        // count byte of 1 and that player's short x and y.
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(3200);
        d.writeShort(3201);
        d.write(0);
        d.writeShort(7);
        d.writeShort(9);
        d.write(1);
        d.writeShort(3205);
        d.writeShort(3206);
        return d;
    }

    private static void npcs(DataOutputStream d) throws IOException {
        // One NPC, with index 5 at 3202,3203 and type 398.
        d.write(1);
        d.writeShort(5);
        d.writeShort(3202);
        d.writeShort(3203);
        d.writeShort(398);
    }

    private static void slots(DataOutputStream d, int count, int firstId) throws IOException {
        for (int i = 0; i < count; i++) {
            // Only the first two slots hold an item, with ids firstId and firstId + 1 and amount
            // 10. The rest are id 0, amount 0.
            d.writeShort(i < 2 ? firstId + i : 0);
            d.writeInt(i < 2 ? 10 : 0);
        }
    }

    @Test
    public void shortSyncsApplyWhatTheyHold() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        head(bytes);
        sync(bytes.toByteArray());
        // The sync stops after the head, so no items are counted, the status marks the inventory
        // as early and no NPCs are kept.
        assertEquals("X:3200 Y:3201 · inv 0 · eq 0 · bank 0 · INV-EARLY", world.getStatus());
        assertEquals(7, world.getHp());
        assertEquals(3205, world.getPlayers().get(0).x);
        assertTrue(world.getNpcs().isEmpty());

        bytes.reset();
        DataOutputStream d = head(bytes);
        npcs(d);
        // A count byte comes only before a full block of slots, so a cut block has none.
        d.writeShort(41242);
        slots(d, 5, 995);
        sync(bytes.toByteArray());
        // The inventory marker is followed by 5 slots, and both filled slots count: "TRUNC@5×2" is
        // 5 slots read with 2 items.
        assertEquals("X:3200 Y:3201 · inv 2 · eq 0 · bank 0 · INV-TRUNC@5×2", world.getStatus());
        assertEquals(398, world.getNpcs().get(0).id);
        assertEquals(5, world.getNpcs().get(0).index);
    }

    @Test
    public void markersSelectTheInventoryAndEquipmentBlocks() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = head(bytes);
        npcs(d);
        // With no marker, the 28 slots are read as the old inventory form. Slot 1 holds 1277 + 1 =
        // 1278.
        slots(d, 28, 1277);
        sync(bytes.toByteArray());
        assertEquals("X:3200 Y:3201 · inv 2 · eq 0 · bank 0 · INV-OLD×2", world.getStatus());
        assertEquals(1278, world.getInventory()[1].id);

        bytes.reset();
        d = head(bytes);
        npcs(d);
        // 41242 starts the inventory block with a count byte of 2, and 57630 starts a 14-slot
        // equipment block with its own count. The final short 7 becomes the bank count.
        d.writeShort(41242);
        d.write(2);
        slots(d, 28, 995);
        d.writeShort(57630);
        d.write(2);
        slots(d, 14, 1155);
        d.writeShort(7);
        sync(bytes.toByteArray());
        assertEquals("X:3200 Y:3201 · inv 2/srv2 · eq 2 · bank 7 · OK×2", world.getStatus());
        // Equipment slot 1 is 1155 + 1 = 1156, with the amount 10 that slots wrote.
        assertEquals(1156, world.getEquipment()[1].id);
        assertEquals(10, world.getEquipment()[1].amount);
    }

    @Test
    public void logoutPacketStopsTheConnection() throws Exception {
        // Opcode 109 is enciphered the same way, with no length bytes following.
        toClient.write((109 + serverCipher.getNextKey()) & 0xFF);
        toClient.flush();
        // Waits at most 5 seconds; the thread must have ended by then and left the logout status.
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals("Server logout packet", world.getStatus());
    }
}
