package com.valnenia.gamecore.scene;

/** Maps NPC ids to display labels, falling back to a generic label for
 *  unknown ids. */
public final class NpcNames {
    private NpcNames() { }

    public static String forId(int id) {
        switch (id) {
            case 311: return "Banker";
            case 398: return "Guard";
            case 399: return "Guard";
            case 400: return "Guard";
            case 5525: return "Guide";
            case 7209: return "Dog";
            default:
                // Unlisted positive ids show their number; zero and negative ids get the plain
                // label.
                if (id > 0) return "Npc " + id;
                return "NPC";
        }
    }
}
