/*
 * Opens the cache through the cache library as one shared instance and serves raw map data from
 * its index 5. open succeeds only after CacheStore reports ready, then builds the library at the
 * directory holding main_file_cache.dat2; get returns null until then and again after close.
 * getTerrain and getLocs build a group name from the map square, fall back to a numeric region id,
 * and return the first non-empty file of the matching archive, or null when neither lookup finds
 * data.
 */
package com.valnenia.gamecore.cache;

import com.valnenia.gamecore.util.AppLog;
import com.displee.cache.CacheLibrary;
import com.displee.cache.index.Index;
import com.displee.cache.index.archive.Archive;

import java.io.File;
import java.util.Collection;

/**
 * Read-only Js5 archive access for map groups (terrain and locs from the LIVE .dat2 cache).
 */
public final class Js5Cache {
    public static final int INDEX_MAPS = 5;

    private static Js5Cache instance;

    private final CacheLibrary library;
    private final Index maps;

    private Js5Cache(CacheLibrary library) {
        this.library = library;
        this.maps = library.index(INDEX_MAPS);
    }

    /**
     * After a success, later calls return true without reopening; the live directory is
     * re-resolved first so the search sees files extracted since CacheStore.init.
     */
    public static synchronized boolean open() {
        if (instance != null) {
            return true;
        }
        if (!CacheStore.isReady()) {
            return false;
        }
        CacheStore.refreshLiveDir();
        File dat2 = CacheStore.findDat2();
        if (dat2 == null || !dat2.isFile()) {
            AppLog.w("Js5", "No main_file_cache.dat2 under " + CacheStore.getRoot());
            return false;
        }
        File live = dat2.getParentFile();
        CacheLibrary lib = null;
        try {
            AppLog.i("Js5", "ABOUT TO CacheLibrary.create at " + live.getAbsolutePath());
            AppLog.flush();
            // The log is flushed just before this call, so the line above is written out before
            // the library starts reading the cache files.
            lib = CacheLibrary.create(live.getAbsolutePath());
            AppLog.i("Js5", "CacheLibrary.create returned");
            instance = new Js5Cache(lib);
            // Preloading the maps index is best effort; a failure here still leaves the cache open
            // and returns true.
            try { instance.maps.cache(); } catch (Throwable ignored) {}
            AppLog.i("Js5", "Opened LIVE cache ok");
            return true;
        } catch (Throwable t) {
            AppLog.e("Js5", "Failed to open Js5 cache", t);
            instance = null;
            // A library that opened is closed again, so a retry does not leave its files open.
            if (lib != null) try { lib.close(); } catch (Throwable ignored) {}
            return false;
        }
    }

    public static synchronized Js5Cache get() {
        return instance;
    }

    public static synchronized void close() {
        if (instance != null) {
            try {
                instance.library.close();
            } catch (Throwable ignored) {
            }
            instance = null;
        }
    }

    public byte[] getTerrain(int mapX, int mapY) {
        return getMapGroup("m" + mapX + "_" + mapY, mapX, mapY);
    }

    public byte[] getLocs(int mapX, int mapY) {
        return getMapGroup("l" + mapX + "_" + mapY, mapX, mapY);
    }

    private byte[] getMapGroup(String name, int mapX, int mapY) {
        byte[] data = readArchiveByName(name);
        if (data != null) {
            return data;
        }
        // The region id puts mapX above the low 8 bits: mapX 50, mapY 50 gives 12800 | 50 = 12850,
        // tried only when the group named "m50_50" or "l50_50" yields no data.
        int regionId = (mapX << 8) | mapY;
        data = readArchiveById(regionId);
        if (data != null) {
            return data;
        }
        AppLog.w("Js5", "Missing map group " + name + " (region " + regionId + ")");
        return null;
    }

    private byte[] readArchiveByName(String name) {
        try {
            return firstFile(maps.archive(name));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private byte[] readArchiveById(int id) {
        try {
            return firstFile(maps.archive(id));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Restores the archive first, ignoring failure, then prefers file 0 and otherwise takes the
     * first file with data in the archive's file map; an exception in any step just moves on to
     * the next, ending in null.
     */
    private static byte[] firstFile(Archive archive) {
        if (archive == null) {
            return null;
        }
        try {
            archive.restore();
        } catch (Throwable ignored) {
        }
        try {
            com.displee.cache.index.archive.file.File f = archive.file(0);
            if (f != null && f.getData() != null && f.getData().length > 0) {
                return f.getData();
            }
        } catch (Throwable ignored) {
        }
        try {
            Collection<com.displee.cache.index.archive.file.File> files = archive.getFiles().values();
            for (com.displee.cache.index.archive.file.File f : files) {
                if (f != null && f.getData() != null && f.getData().length > 0) {
                    return f.getData();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
