/*
 * Switches the client to high-memory, full-detail rendering once a player is logged in, and
 * remembers that it did so until resetForRelog clears the flag. ensureApplied does nothing without
 * a client or while logged out, so callers can invoke it freely and it takes effect on the first
 * call after login. If the client's memory-mode call throws, the low-memory flags are cleared
 * directly and 128-pixel textures chosen.
 */
package com.valnenia.desktop;

import android.util.Log;

import com.client.Client;
import com.client.MapRegion;
import com.client.Rasterizer3D;
import com.client.SceneGraph;
import com.client.definitions.ObjectDefinition;
import com.client.graphics.textures.TextureProvider;

/**
 * Locks high-detail graphics (128px textures, native world scale) once per login.
 */
public final class MobileGraphicsQuality {
    private static final String TAG = "MobileGfx";
    private static volatile boolean applied;

    private MobileGraphicsQuality() {
    }

    public static void ensureApplied() {
        if (applied) {
            return;
        }
        try {
            if (Client.instance == null || !Client.loggedIn) {
                return;
            }
            // Native world scale.
            MobileViewport.worldScale = 1f;

            try {
                // false selects high-memory mode; the fallback sets the same flags directly.
                Client.instance.changeMemoryMode(false);
            } catch (Throwable t) {
                try {
                    SceneGraph.lowMem = false;
                    Rasterizer3D.lowMem = false;
                    MapRegion.lowMem = false;
                    ObjectDefinition.lowMem = false;
                    if (Rasterizer3D.textureLoader
                            instanceof TextureProvider) {
                        ((TextureProvider)
                                Rasterizer3D.textureLoader).setTextureSize(128);
                    }
                } catch (Throwable ignored) {
                }
                Log.w(TAG, "changeMemoryMode fallback", t);
            }

            // Set even when the fallback ran or partly failed, so nothing is retried until
            // resetForRelog.
            applied = true;
            Log.i(TAG, "high-detail graphics locked (128px textures, native world scale)");
        } catch (Throwable t) {
            Log.w(TAG, "ensureApplied failed", t);
        }
    }

    public static void resetForRelog() {
        applied = false;
    }
}
