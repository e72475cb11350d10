/*
 * Holds the phone's latest view of the local world: position, hitpoints, nearby players and NPCs,
 * inventory, equipment and bank usage. applySync replaces it wholesale, and plain getters read it
 * from other threads. Every field is volatile and written together under the object lock in
 * applySync, but the getters read without locking, so a reader may see parts of two consecutive
 * syncs. Each sync also rebuilds the one-line status string from counts of occupied slots.
 */
package com.valnenia.mobile.net;

import java.util.Collections;
import java.util.List;

/**
 * Phone local-world view built from sync data.
 */
public final class WorldState {

    public static final class EntityDot {
        public final int index;
        public final int x;
        public final int y;
        public final int id;

        public EntityDot(int index, int x, int y, int id) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.id = id;
        }
    }

    public static final class InvSlot {
        public final int id;
        public final int amount;

        public InvSlot(int id, int amount) {
            this.id = id;
            this.amount = amount;
        }
    }

    private volatile boolean hasPosition;
    private volatile int localX;
    private volatile int localY;
    private volatile int height;
    private volatile int hp;
    /**
     * Starts at 1, and applySync clamps it to at least 1, so a caller dividing hp by hpMax never
     * divides by zero.
     */
    private volatile int hpMax = 1;
    private volatile List<EntityDot> players = Collections.emptyList();
    private volatile List<EntityDot> npcs = Collections.emptyList();
    /** Slots are id+amount only; 28 empty slots until the first sync. */
    private volatile InvSlot[] inventory = emptyInv();
    /** 14 empty slots until the first sync. */
    private volatile InvSlot[] equipment = emptyEquip();
    /**
     * A value of -1 means no server count was given; the status line then leaves out the "/srv"
     * part.
     */
    private volatile int serverInvFilled = -1;
    private volatile int bankUsed;
    private volatile String status = "Waiting for world sync…";

    /** One-line inventory/equipment diagnostic from the last sync. */
    private volatile String invDiag = "";

    private static InvSlot[] emptyInv() {
        InvSlot[] s = new InvSlot[28];
        for (int i = 0; i < 28; i++) s[i] = new InvSlot(0, 0);
        return s;
    }

    private static InvSlot[] emptyEquip() {
        InvSlot[] s = new InvSlot[14];
        for (int i = 0; i < 14; i++) s[i] = new InvSlot(0, 0);
        return s;
    }

    public synchronized void applySync(int x, int y, int height, int hp, int hpMax,
            List<EntityDot> players, List<EntityDot> npcs, InvSlot[] inventory) {
        // The shorter overloads pass empty equipment, a server count of -1 and a bank count of 0.
        // This one passes the current invDiag, so the previous diagnostic is kept.
        applySync(x, y, height, hp, hpMax, players, npcs, inventory, emptyEquip(), -1, 0, invDiag);
    }

    public synchronized void applySync(int x, int y, int height, int hp, int hpMax,
            List<EntityDot> players, List<EntityDot> npcs, InvSlot[] inventory,
            String invDiagnostic) {
        applySync(x, y, height, hp, hpMax, players, npcs, inventory, emptyEquip(), -1, 0,
                invDiagnostic);
    }

    public synchronized void applySync(int x, int y, int height, int hp, int hpMax,
            List<EntityDot> players, List<EntityDot> npcs, InvSlot[] inventory, InvSlot[] equipment,
            int serverInvFilled, int bankUsed, String invDiagnostic) {
        localX = x;
        localY = y;
        this.height = height;
        this.hp = hp;
        // For example, an hpMax of 0 or -5 is stored as 1.
        this.hpMax = Math.max(1, hpMax);
        hasPosition = true;
        // The lists and arrays are stored as given, without copying, so later changes by the
        // caller show through the getters.
        this.players = players;
        this.npcs = npcs;
        this.inventory = inventory != null ? inventory : emptyInv();
        this.equipment = equipment != null ? equipment : emptyEquip();
        this.serverInvFilled = serverInvFilled;
        this.bankUsed = bankUsed;
        // A null diagnostic keeps the old text instead of clearing it.
        if (invDiagnostic != null) invDiag = invDiagnostic;
        // A slot counts as filled only when it is non-null with a positive id. For example, ids
        // {5, 0, 12, null} give invFilled 2.
        int invFilled = 0;
        for (InvSlot s : this.inventory) {
            if (s != null && s.id > 0) invFilled++;
        }
        int eqFilled = 0;
        for (InvSlot s : this.equipment) {
            if (s != null && s.id > 0) eqFilled++;
        }
        // Worked example: x 3200, y 3200, 4 filled inventory slots, server count 4, 2 equipped,
        // bank 10 and no diagnostic give "X:3200 Y:3200 · inv 4/srv4 · eq 2 · bank 10".
        status = "X:" + x + " Y:" + y
                + " · inv " + invFilled
                + (serverInvFilled >= 0 ? "/srv" + serverInvFilled : "")
                + " · eq " + eqFilled
                + " · bank " + bankUsed
                + (invDiag.isEmpty() ? "" : " · " + invDiag);
    }

    public boolean hasPosition() {
        return hasPosition;
    }

    public int getLocalX() {
        return localX;
    }

    public int getLocalY() {
        return localY;
    }

    public int getHeight() {
        return height;
    }

    public int getHp() {
        return hp;
    }

    public int getHpMax() {
        return hpMax;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The value set here lasts only until the next applySync rebuilds the status.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public List<EntityDot> getPlayers() {
        return players;
    }

    public List<EntityDot> getNpcs() {
        return npcs;
    }

    public InvSlot[] getInventory() {
        return inventory;
    }

    public InvSlot[] getEquipment() {
        return equipment;
    }

    public int getBankUsed() {
        return bankUsed;
    }

    public int getServerInvFilled() {
        return serverInvFilled;
    }

    /** Manhattan-nearest NPC within radius, or null. */
    public EntityDot findNpcNear(int tileX, int tileY, int radius) {
        // Distance is |dx| + |dy|. Only a strictly smaller distance replaces the best, so ties
        // keep the earlier NPC in list order, and a negative radius always yields null. Example:
        // target (10,10), radius 3, NPCs at (11,12) with d=3 and (12,10) with d=2 returns the
        // second.
        EntityDot best = null;
        int bestDist = Integer.MAX_VALUE;
        for (EntityDot n : npcs) {
            int d = Math.abs(n.x - tileX) + Math.abs(n.y - tileY);
            if (d <= radius && d < bestDist) {
                bestDist = d;
                best = n;
            }
        }
        return best;
    }
}
