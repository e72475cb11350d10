package com.valnenia.desktop;

import android.content.Context;
import android.util.Log;

import com.client.Client;
import com.client.Configuration;

import java.lang.reflect.Field;

import net.runelite.api.hooks.Callbacks;

/**
 * Creates the game {@link Client} instance and wires mobile callbacks.
 */
public final class DesktopClientBootstrap {
    private static final String TAG = "DesktopBoot";

    /**
     * Guarded by the class lock that start and shutdown both take.
     */
    private static Client client;

    private DesktopClientBootstrap() {
    }

    /**
     * Idempotent: a second call, such as a recreated screen's, returns the running client and
     * hands its frames to the new listener.
     */
    public static synchronized Client start(Context context,
                                            FramePresenter.Listener frameListener) {
        if (client != null) {
            FramePresenter.install(frameListener);
            return client;
        }
        // Cache dirs must be set before the Client is created, since it resolves cache paths from
        // RuneLite dirs.
        AndroidCache.prepare(context);
        AndroidBridge.init(context);
        FramePresenter.install(frameListener);

        try {
            // Production backend, no developer features.
            Configuration.LOCALHOST = false;
            Configuration.developerMode = false;
            Configuration.dumpDataLists = false;

            client = new Client();
            // The field is private, so reflection sets it before init, which may already fire
            // callbacks.
            injectCallbacks(client, new AndroidCallbacks());

            // The client is started without arguments, so server and port are set here.
            Client.server = "203.0.113.10";
            Client.port = 52778;

            // Server and port must be set before init and start, which connect using them.
            client.init();

            client.start();

            // Size the canvas for the phone view, or fall back to resized frame mode.
            try {
                if (MobileDisplay.isActive()) {
                    MobileClientTweaks.resizeToPhone(
                            MobileDisplay.viewWidth(),
                            MobileDisplay.viewHeight());
                } else {
                    client.frameMode(true);
                }
            } catch (Throwable t) {
                Log.w(TAG, "initial resize failed", t);
            }

            // Apply mobile UI defaults + safe settings defaults.
            try {
                MobileClientTweaks.applySafeDefaults();
            } catch (Throwable t) {
                Log.w(TAG, "MobileClientTweaks boot failed", t);
            }

            Log.i(TAG, "Client.init/start OK");
            return client;
        } catch (Throwable t) {
            Log.e(TAG, "Client boot failed", t);
            // Cleared so a later start can retry instead of returning a half-started client.
            client = null;
            throw new RuntimeException("Desktop client boot failed: " + t.getMessage(), t);
        }
    }

    public static Client getClient() {
        return client;
    }

    /**
     * Stop failures are swallowed so the state is always reset and the listener dropped. A start
     * still booting finishes first, so its client is the one stopped.
     */
    public static synchronized void shutdown() {
        try {
            if (client != null) {
                client.stop();
            }
        } catch (Throwable ignored) {
        }
        client = null;
        FramePresenter.clear();
    }

    private static void injectCallbacks(Client c, Callbacks callbacks) throws Exception {
        Field f = Client.class.getDeclaredField("callbacks");
        f.setAccessible(true);
        f.set(c, callbacks);
    }
}
