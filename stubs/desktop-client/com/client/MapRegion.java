package com.client;

/** Stand-in for the desktop game client's map loader: only its memory mode flag. */
public final class MapRegion {
    public static boolean lowMem;

    private MapRegion() {
    }
}
