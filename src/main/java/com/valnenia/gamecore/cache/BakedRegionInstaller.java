package com.valnenia.gamecore.cache;

import android.content.Context;

import com.valnenia.gamecore.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies the baked regions that ship in the APK's assets/regions into the app's files. */
public final class BakedRegionInstaller {

    private BakedRegionInstaller() {
    }

    public static File regionsDir(Context context) {
        return new File(context.getFilesDir(), "baked/regions");
    }

    public static void installFromAssets(Context context) throws IOException {
        copyAssets(context, "regions", regionsDir(context));
    }

    /**
     * Creates target and copies every file of the asset folder into it, replacing files of the
     * same name; an empty or missing asset folder copies nothing.
     */
    static void copyAssets(Context context, String assetDir, File target) throws IOException {
        // Checks first because mkdirs returns false when the directory already exists.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        String[] names = context.getAssets().list(assetDir);
        // Null is treated like an empty folder: nothing is copied or logged.
        if (names == null) {
            return;
        }
        // One 64 KiB buffer is reused for every file.
        byte[] buf = new byte[65536];
        for (String name : names) {
            try (InputStream in = context.getAssets().open(assetDir + "/" + name);
                 OutputStream out = new FileOutputStream(new File(target, name))) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        }
        AppLog.i("Map", "installed " + names.length + " assets/" + assetDir + " into " + target);
    }
}
