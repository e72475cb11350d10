/*
 * Wraps a WorldState and presents it through the WorldSnapshot interface. Scalar getters pass
 * straight through, while the entity and slot getters copy the wrapped state's lists and arrays
 * into the interface's own Entity and InvSlot types. Each such call builds a fresh array from
 * whatever the wrapped state holds at that moment.
 */
package com.valnenia.mobile.net;

import com.valnenia.gamecore.scene.WorldSnapshot;

import java.util.List;

/** Adapts the Android {@link WorldState} to the host-agnostic {@link WorldSnapshot} interface. */
public final class WorldSnapshotAdapter implements WorldSnapshot {

    private final WorldState world;

    public WorldSnapshotAdapter(WorldState world) {
        this.world = world;
    }

    @Override public boolean hasPosition() { return world.hasPosition(); }
    @Override public int getLocalX() { return world.getLocalX(); }
    @Override public int getLocalY() { return world.getLocalY(); }
    @Override public int getHp() { return world.getHp(); }
    @Override public int getHpMax() { return world.getHpMax(); }
    @Override public String getStatus() { return world.getStatus(); }

    @Override
    public Entity[] getNpcs() {
        // The list reference is read once and only this local copy is iterated, so a concurrent
        // applySync that swaps in a new list cannot mix two syncs in one result.
        List<WorldState.EntityDot> src = world.getNpcs();
        Entity[] out = new Entity[src.size()];
        for (int i = 0; i < src.size(); i++) {
            WorldState.EntityDot e = src.get(i);
            out[i] = new Entity(e.index, e.x, e.y, e.id);
        }
        return out;
    }

    @Override
    public Entity[] getPlayers() {
        // Same copy as getNpcs, taken from the players list.
        List<WorldState.EntityDot> src = world.getPlayers();
        Entity[] out = new Entity[src.size()];
        for (int i = 0; i < src.size(); i++) {
            WorldState.EntityDot e = src.get(i);
            out[i] = new Entity(e.index, e.x, e.y, e.id);
        }
        return out;
    }

    @Override
    public InvSlot[] getInventory() {
        return mapSlots(world.getInventory());
    }

    @Override
    public InvSlot[] getEquipment() {
        return mapSlots(world.getEquipment());
    }

    private static InvSlot[] mapSlots(WorldState.InvSlot[] src) {
        // A null source yields an empty array instead of null. A null slot inside becomes id 0,
        // amount 0, which matches how WorldState fills slots before the first sync.
        if (src == null) return new InvSlot[0];
        InvSlot[] out = new InvSlot[src.length];
        for (int i = 0; i < src.length; i++) {
            WorldState.InvSlot s = src[i];
            out[i] = (s == null) ? new InvSlot(0, 0) : new InvSlot(s.id, s.amount);
        }
        return out;
    }
}
