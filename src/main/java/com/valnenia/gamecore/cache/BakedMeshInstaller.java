package com.valnenia.gamecore.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Copies the baked meshes that ship in the APK's assets/meshes into the app's files. */
public final class BakedMeshInstaller {

    private BakedMeshInstaller() {
    }

    public static File meshesDir(Context context) {
        return new File(context.getFilesDir(), "baked/meshes");
    }

    public static void installFromAssets(Context context) throws IOException {
        // Uses the region copier, so same-named files are replaced and a missing folder copies
        // nothing.
        BakedRegionInstaller.copyAssets(context, "meshes", meshesDir(context));
    }
}
