/*
 * Locates the on-disk game cache under an app files directory and tracks whether it is usable.
 * init must run first: it fixes the root directory, and getRoot, which most other methods call,
 * throws until then. The live directory is wherever main_file_cache.dat2 turns up in a bounded
 * search, falling back to a LIVE folder under the root; it is cached in a static field that
 * refreshLiveDir or setReady(true) recomputes after the files change. The ready flag starts as
 * whether both version.dat and a .dat2 file exist on disk.
 */
package com.valnenia.gamecore.cache;

import java.io.File;

public final class CacheStore {
    private static File rootDir;
    private static File liveDir;
    private static boolean ready;

    private CacheStore() {
    }

    /**
     * The root is created before the live directory is resolved, so the search runs on an existing
     * directory; ready is read from disk, so a cache already extracted earlier counts as ready
     * without a download.
     */
    public static synchronized void init(File filesDir) {
        rootDir = new File(filesDir, "ethereal_cache");
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        liveDir = resolveLiveDir();
        ready = isCachePresent();
    }

    public static File getRoot() {
        if (rootDir == null) {
            throw new IllegalStateException("CacheStore not initialized");
        }
        return rootDir;
    }

    /** Root directory path with a trailing separator. */
    public static String getCacheDirectory() {
        return getRoot().getAbsolutePath() + File.separator;
    }

    public static File getLiveDir() {
        if (liveDir == null) {
            liveDir = resolveLiveDir();
        }
        return liveDir;
    }

    public static void refreshLiveDir() {
        liveDir = resolveLiveDir();
    }

    public static File getVersionFile() {
        return new File(getRoot(), "version.dat");
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean value) {
        ready = value;
        // Only true recomputes the live directory, so it then points at the folder holding the
        // .dat2 now present; false keeps the current one.
        if (value) {
            refreshLiveDir();
        }
    }

    public static boolean isCachePresent() {
        File v = getVersionFile();
        File dat2 = findDat2(getRoot());
        return v.isFile() && dat2 != null;
    }

    public static int countLiveFiles() {
        File live = getLiveDir();
        if (!live.isDirectory()) {
            return 0;
        }
        return countRecursive(live);
    }

    public static File findDat2() {
        return findDat2(getRoot());
    }

    private static File resolveLiveDir() {
        File dat2 = findDat2(getRoot());
        if (dat2 != null) {
            return dat2.getParentFile();
        }
        return new File(getRoot(), "LIVE");
    }

    /**
     * Search order is the .dat2 directly in dir, then LIVE/, then LIVE/LIVE/, then a depth-limited
     * walk of LIVE, and finally a walk of dir itself; the first hit wins, and null means none was
     * found.
     */
    private static File findDat2(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        File direct = new File(dir, "main_file_cache.dat2");
        if (direct.isFile()) {
            return direct;
        }
        File live = new File(dir, "LIVE");
        if (live.isDirectory()) {
            File nested = new File(live, "main_file_cache.dat2");
            if (nested.isFile()) {
                return nested;
            }
            File nested2 = new File(live, "LIVE/main_file_cache.dat2");
            if (nested2.isFile()) {
                return nested2;
            }
            File found = findDat2Recursive(live, 0);
            if (found != null) {
                return found;
            }
        }
        return findDat2Recursive(dir, 0);
    }

    /**
     * Files at each level are checked before any subdirectory, so a shallower match wins within a
     * subtree; the start directory and up to four levels beneath it are searched, and an
     * unlistable directory yields null.
     */
    private static File findDat2Recursive(File dir, int depth) {
        if (depth > 4 || dir == null) {
            return null;
        }
        File[] kids = dir.listFiles();
        if (kids == null) {
            return null;
        }
        for (File f : kids) {
            if (f.isFile() && f.getName().equals("main_file_cache.dat2")) {
                return f;
            }
        }
        for (File f : kids) {
            if (f.isDirectory()) {
                File found = findDat2Recursive(f, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only regular files are counted, at any depth; directories add nothing themselves, and an
     * unlistable one adds 0.
     */
    private static int countRecursive(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int n = 0;
        for (File f : files) {
            if (f.isDirectory()) {
                n += countRecursive(f);
            } else {
                n++;
            }
        }
        return n;
    }
}
