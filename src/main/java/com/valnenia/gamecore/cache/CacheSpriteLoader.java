package com.valnenia.gamecore.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Decodes sprite images (.png files) found under the cache's live dir. */
public final class CacheSpriteLoader {

    private CacheSpriteLoader() {
    }

    /** The first sprite, in path order, that decodes; null when there is none. */
    public static Bitmap loadFirstSprite() {
        // An empty part matches every file name.
        return loadByNameContains("");
    }

    /** The first sprite, in path order, whose file name contains part and that decodes. */
    public static Bitmap loadByNameContains(String part) {
        File live;
        try {
            // Thrown before the cache is set up; treated as having no sprites.
            live = CacheStore.getLiveDir();
        } catch (IllegalStateException notInitialized) {
            return null;
        }
        List<File> images = new ArrayList<>();
        collectImages(live, images);
        // listFiles has no fixed order; sorting makes the chosen sprite the same on every run.
        Collections.sort(images);
        for (File f : images) {
            if (f.getName().contains(part)) {
                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bmp != null) {
                    return bmp;
                }
            }
        }
        return null;
    }

    private static void collectImages(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        // Null for a non-directory or an I/O error; that branch is skipped.
        if (kids == null) {
            return;
        }
        for (File f : kids) {
            if (f.isDirectory()) {
                collectImages(f, out);
            } else if (f.getName().toLowerCase().endsWith(".png")) {
                out.add(f);
            }
        }
    }
}
