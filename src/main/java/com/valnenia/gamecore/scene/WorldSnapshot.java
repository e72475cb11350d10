package com.valnenia.gamecore.scene;

/** Single copy of the engine's drawable state for one frame. */
public interface WorldSnapshot {
    int getLocalX();
    int getLocalY();
    boolean hasPosition();
    int getHp();
    int getHpMax();
    Entity[] getPlayers();
    Entity[] getNpcs();
    InvSlot[] getInventory();
    /** Worn / held items. Empty by default. */
    default InvSlot[] getEquipment() { return new InvSlot[0]; }
    /** Status line text. */
    String getStatus();

    final class Entity {
        public final int index;
        public final int x;
        public final int y;
        public final int id;
        /**
         * Fields are final, so an entity is fixed for the life of the snapshot that holds it.
         */
        public Entity(int index, int x, int y, int id) {
            this.index = index; this.x = x; this.y = y; this.id = id;
        }
    }

    final class InvSlot {
        public final int id;
        public final int amount;
        public InvSlot(int id, int amount) {
            this.id = id; this.amount = amount;
        }
    }
}
