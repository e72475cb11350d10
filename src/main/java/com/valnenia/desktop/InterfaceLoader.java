/*
 * Runs the engine's interface loading and catches every failure, including OutOfMemoryError, so
 * the calling thread continues with whatever interfaces were built. Used heap is logged before and
 * after; the after reading follows a GC request.
 */
package com.valnenia.desktop;

import android.util.Log;

import com.client.graphics.interfaces.impl.Interfaces;

/**
 * Loads interface definitions via {@link Interfaces}.
 *
 * <p>Heavy parse failures, including out-of-memory, must not kill the calling thread.
 */
public final class InterfaceLoader {
    private static final String TAG = "IfaceLoad";

    private InterfaceLoader() {
    }

    public static void load() {
        long beforeMb = usedMb();
        Log.i(TAG, "Interfaces.loadInterfaces start usedMb=" + beforeMb);

        System.gc();
        try {
            Interfaces.loadInterfaces();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OOM during Interfaces.loadInterfaces \u2014 continuing with partial UI", e);
            System.gc();
        } catch (Throwable t) {
            Log.e(TAG, "Interfaces.loadInterfaces failed", t);
        }

        System.gc();
        long afterMb = usedMb();
        Log.i(TAG, "Interfaces.loadInterfaces done usedMb=" + afterMb + " (was " + beforeMb + ")");
    }

    private static long usedMb() {
        Runtime rt = Runtime.getRuntime();
        // Heap in use, truncated to whole MiB: 150 MiB total with 40.5 MiB free gives 109.
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    }
}
