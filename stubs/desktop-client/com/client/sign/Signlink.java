package com.client.sign;

import net.runelite.client.RuneLite;

import java.io.File;

/** Stand-in for the desktop game client's Signlink: where the client keeps its cache. */
public final class Signlink {

    private Signlink() {
    }

    /** The cache folder the host set through RuneLite.setDirs, with a trailing separator. */
    public static String getCacheDirectory() {
        File dir = RuneLite.CACHE_DIR;
        return dir == null ? null : dir.getAbsolutePath() + File.separator;
    }
}
