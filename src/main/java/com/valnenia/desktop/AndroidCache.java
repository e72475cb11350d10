/*
 * Sets up the game cache under the app's private files directory and fills it from a seed copy
 * when one is available. prepare is the entry point: it creates ethereal_cache/cache, points
 * RuneLite's directories and user.home at ethereal_cache, seeds ethereal_cache/LIVE from the first
 * candidate folder holding main_file_cache.dat2, then copies LIVE into cache. Copying is recursive
 * and skips any file already present with the same length, so repeated launches only copy what is
 * missing or differs in size. A failed copy is logged per file and does not stop the rest.
 */
package com.valnenia.desktop;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.runelite.client.RuneLite;

/**
 * Places RuneLite/Ethereal cache under app private files so game assets load.
 * Copies a prepared {@value CACHE_DIR_NAME}/LIVE/{@code main_file_cache.*} from a seed directory when found.
 */
public final class AndroidCache {
    private static final String TAG = "EtherealCache";
    private static final String CACHE_DIR_NAME = "ethereal_cache";

    private AndroidCache() {
    }

    public static File cacheRoot(Context context) {
        File base = new File(context.getFilesDir(), CACHE_DIR_NAME);
        if (!base.exists()) {
            //noinspection ResultOfMethodCallIgnored
            base.mkdirs();
        }
        return base;
    }

    public static File liveDir(Context context) {
        File live = new File(cacheRoot(context), "LIVE");
        if (!live.exists()) {
            //noinspection ResultOfMethodCallIgnored
            live.mkdirs();
        }
        return live;
    }

    /**
     * Points {@link net.runelite.client.RuneLite} dirs at the private cache root and
     * copies {@code main_file_cache.*} from {@code LIVE} (seeded from external storage when found) into {@code cache}.
     */
    public static File prepare(Context context) {
        File runeliteDir = cacheRoot(context);
        File cacheDir = new File(runeliteDir, "cache");
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
        RuneLite.setDirs(runeliteDir, cacheDir);
        // Any code that builds paths from the home directory now lands inside private storage; the
        // property changes for the whole process.
        System.setProperty("user.home", runeliteDir.getAbsolutePath());

        File live = liveDir(context);
        // Seeding runs before the copy below so that a freshly seeded LIVE is mirrored into cache
        // in the same call.
        maybeSeed(context, live);
        // Client CacheDownloader looks under cacheDir/main_file_cache.dat2.
        copyMissing(live, cacheDir);
        Log.i(TAG, "cache ready at " + cacheDir.getAbsolutePath()
                + " liveDat2=" + new File(live, "main_file_cache.dat2").exists()
                + " rootDat2=" + new File(cacheDir, "main_file_cache.dat2").exists()
                + " (missing LIVE \u2192 Client CacheDownloader uses https://game-files.example/downloads/cache.zip)");
        return cacheDir;
    }

    private static void maybeSeed(Context context, File live) {
        // Once LIVE holds the .dat2 file no seed folder is consulted again, even if one holds
        // other files.
        if (new File(live, "main_file_cache.dat2").isFile()) {
            return;
        }
        // Candidates are tried in this order and null entries skipped; the system property is null
        // unless set, and a null external files dir makes the path resolve relative to the working
        // directory.
        String[] candidates = new String[]{
                System.getProperty("ethereal.cache.seed"),
                new File(context.getExternalFilesDir(null), "EtherealCache").getAbsolutePath(),
                new File(context.getFilesDir(), "ethereal_seed/LIVE").getAbsolutePath(),
                "/sdcard/EtherealCache/LIVE",
        };
        for (String path : candidates) {
            if (path == null) {
                continue;
            }
            File seed = new File(path);
            // Only the .dat2 file qualifies a folder as a seed; the other cache files are copied
            // along without being checked.
            if (new File(seed, "main_file_cache.dat2").isFile()) {
                Log.i(TAG, "seeding cache from " + seed.getAbsolutePath());
                // The first match wins, so earlier candidates take priority over later ones.
                copyMissing(seed, live);
                return;
            }
        }
        Log.w(TAG, "No LIVE seed found - place main_file_cache.* under "
                + new File(context.getExternalFilesDir(null), "EtherealCache").getAbsolutePath());
    }

    private static void copyMissing(File from, File to) {
        // A missing or non-directory source is ignored, which turns an absent seed or empty LIVE
        // into a no-op.
        if (from == null || !from.isDirectory()) {
            return;
        }
        if (!to.exists()) {
            //noinspection ResultOfMethodCallIgnored
            to.mkdirs();
        }
        File[] files = from.listFiles();
        // listFiles returns null on an I/O error, in which case nothing is copied.
        if (files == null) {
            return;
        }
        for (File f : files) {
            File dest = new File(to, f.getName());
            if (f.isDirectory()) {
                copyMissing(f, dest);
                continue;
            }
            // Equal length is the only freshness check: a same-length file with different content
            // is kept, while a partial copy of different length is redone on the next call.
            if (dest.exists() && dest.length() == f.length()) {
                continue;
            }
            try {
                copyFile(f, dest);
            } catch (Exception e) {
                Log.e(TAG, "copy failed " + f.getName(), e);
            }
        }
    }

    private static void copyFile(File from, File to) throws Exception {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // FileOutputStream truncates the destination, so an earlier partial copy is replaced from
        // its start.
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
