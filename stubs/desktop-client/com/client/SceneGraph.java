package com.client;

/** Stand-in for the desktop game client's scene: its memory mode and the clicked tile. */
public final class SceneGraph {
    public static boolean lowMem;
    /** The tile column a world click picked, -1 for none. */
    public static int clickedTileX = -1;

    private SceneGraph() {
    }
}
