/*
 * Adjusts the running client for a phone: sizes the canvas from the phone view, switches chat and
 * tab overlays by login and resized state, and applies default brightness and graphics quality.
 * resizeToPhone is the central path: it feeds the view size to MobileDisplay, reads back the
 * canvas size, and pushes it to the client only when size, login or resized state differ from the
 * last applied values in static fields. The login, display-mode and login-change hooks force a
 * resize by setting the remembered size to -1. A resizing flag makes nested calls return early,
 * and client calls are wrapped so failures only log.
 */
package com.valnenia.desktop;

import android.util.Log;

import com.client.Client;
import com.client.engine.impl.MouseHandler;
import com.client.features.settings.Preferences;
import com.client.graphics.interfaces.impl.SettingsTabWidget;

/**
 * Mobile-specific Client helpers: canvas sizing for the phone view,
 * HUD overlay flags and safe settings defaults.
 */
public final class MobileClientTweaks {
    private static final String TAG = "MobileTweaks";
    private static final double BRIGHTNESS = 0.8;
    /**
     * Set while resizeToPhone runs so nested calls, and the hooks below that check it, return at
     * once instead of resizing again.
     */
    private static volatile boolean resizing;
    /**
     * Last size that reached the change check; the canvas is never below 320x240, so both the
     * initial 0 and the -1 the hooks write always force the next resize through.
     */
    private static volatile int lastAppliedW;
    private static volatile int lastAppliedH;
    private static volatile boolean lastLoggedIn;
    private static volatile boolean lastResized = true;

    private MobileClientTweaks() {
    }

    /**
     * Apply safe mobile-friendly defaults (HUD style, brightness in range,
     * graphics quality). Safe to call multiple times.
     */
    public static void applySafeDefaults() {
        try {
            // Nothing is applied until a client exists.
            if (Client.instance == null) {
                return;
            }
            applyMobileHudStyle();

            // Reasonable defaults the player can still override in Settings.
            Preferences prefs = Preferences.getPreferences();
            // Without Preferences the default 0.8 is assumed, which is in range, so no request is
            // made; a stored 0.4 is reset to 0.8 in preferences and on the slider, while 0.7 is
            // kept.
            double currentBrightness = prefs != null ? prefs.brightness : BRIGHTNESS;
            if (!MobileBrightness.inRange(currentBrightness)) {
                MobileBrightness.request(BRIGHTNESS);
                try {
                    if (SettingsTabWidget.brightnessSlider != null) {
                        SettingsTabWidget.brightnessSlider.setValue(BRIGHTNESS);
                    }
                } catch (Throwable ignored) {
                }
            }

            // Takes effect only when logged in, and then only once per login.
            MobileGraphicsQuality.ensureApplied();
        } catch (Throwable t) {
            Log.w(TAG, "applySafeDefaults failed", t);
        }
    }

    /**
     * Enables the chat/tab overlay areas only when logged in on a resized canvas.
     */
    public static void applyMobileHudStyle() {
        try {
            boolean loggedIn = Client.loggedIn;
            boolean resized = Client.instance != null && Client.instance.isResized();
            // Overlays are on only for the logged-in, resized combination; any other state,
            // including a missing client, turns both off.
            if (loggedIn && resized) {
                Client.changeChatArea = true;
                Client.changeTabArea = true;
            } else {
                Client.changeChatArea = false;
                Client.changeTabArea = false;
            }
            // Chat components stay visible in every state.
            Client.showChatComponents = true;
        } catch (Throwable t) {
            Log.w(TAG, "applyMobileHudStyle failed", t);
        }
    }

    /**
     * Apply the phone viewport to the engine canvas, sized by
     * {@link MobileDisplay#applyCanvasForCurrentMode()}. Skips work when
     * nothing changed since the last call.
     */
    public static void resizeToPhone(int viewW, int viewH) {
        if (resizing) {
            return;
        }
        resizing = true;
        // Invalid sizes return before any state changes, clearing the guard that was just set.
        if (viewW <= 0 || viewH <= 0) {
            resizing = false;
            return;
        }
        try {
            // setViewSize raises the view to at least 320x240 and marks the display active; the
            // canvas size is then derived from the view plus the current login and resized state.
            MobileDisplay.setViewSize(viewW, viewH);
            MobileDisplay.applyCanvasForCurrentMode();
            int w = MobileDisplay.width();
            int h = MobileDisplay.height();
            boolean loggedIn = false;
            // Same defaults as MobileDisplay uses: not logged in, and resized when the client
            // cannot be read.
            boolean resized = true;
            try { loggedIn = Client.loggedIn; } catch (Throwable ignored) {}
            try {
                if (Client.instance != null) {
                    resized = Client.instance.isResized();
                }
            } catch (Throwable ignored) {}
            // Unchanged inputs only refresh the overlay flags and skip the canvas work; rotating
            // back to the same view while logged out yields 765x503 again and stops here.
            if (w == lastAppliedW && h == lastAppliedH
                    && loggedIn == lastLoggedIn && resized == lastResized) {
                applyMobileHudStyle();
                return;
            }
            // Stored before the client check below, so a call made without a client still counts
            // as the last applied state.
            lastAppliedW = w;
            lastAppliedH = h;
            lastLoggedIn = loggedIn;
            lastResized = resized;

            if (Client.instance == null) {
                Log.i(TAG, "view=" + viewW + "x" + viewH
                        + " canvas=" + w + "x" + h + " (no client yet)");
                return;
            }
            // Each client step is guarded separately so one failure does not skip the later steps.
            try {
                Preferences prefs = Preferences.getPreferences();
                if (prefs != null) {
                    prefs.resized = resized;
                }
            } catch (Throwable ignored) {}
            try {
                Client.instance.setSize(w, h);
            } catch (Throwable ignored) {}
            try {
                Client.instance.setMaxCanvasWidth(w);
                Client.instance.setMaxCanvasHeight(h);
            } catch (Throwable ignored) {}
            try {
                Client.instance.resizeCanvas();
            } catch (Throwable t) {
                Log.w(TAG, "resizeCanvas failed", t);
            }
            Client.canvasWidth = w;
            Client.canvasHeight = h;
            // Reapplies the overlay flags against the new state and re-checks brightness and
            // graphics quality; it runs while the guard is still set.
            applySafeDefaults();

            Log.i(TAG, "view=" + viewW + "x" + viewH
                    + " canvas=" + w + "x" + h
                    + " loggedIn=" + loggedIn
                    + " resized=" + resized
                    + " worldScale=" + (loggedIn && resized ? MobileViewport.worldScale : 1f)
                    + " chatArea=" + Client.changeChatArea
                    + " tabArea=" + Client.changeTabArea);
        } catch (Throwable t) {
            Log.w(TAG, "resizeToPhone failed", t);
        } finally {
            // Cleared in finally so an exception or early return inside the try cannot leave later
            // resizes blocked.
            resizing = false;
        }
    }

    /**
     * Called after login to apply the in-game phone viewport and HUD settings.
     */
    public static void applyAfterLogin() {
        try {
            if (Client.instance == null || !Client.loggedIn) {
                return;
            }
            // Sync preference flags with resized mode.
            try {
                Preferences prefs = Preferences.getPreferences();
                if (prefs != null) {
                    // Marks the session as resized, not fixed, matching the frameMode(true) call
                    // below.
                    prefs.resized = true;
                    prefs.fixed = false;
                }
            } catch (Throwable ignored) {}
            try {
                Client.instance.frameMode(true);
            } catch (Throwable ignored) {}
            // Clearing the once-per-login flag lets ensureApplied apply its settings again for
            // this login.
            MobileGraphicsQuality.resetForRelog();
            MobileGraphicsQuality.ensureApplied();
            Client.showTabComponents = false;
            if (MobileDisplay.isActive()) {
                // Forgetting the last size forces resizeToPhone past its change check, so the
                // in-game canvas is applied even when the view size is unchanged.
                lastAppliedW = -1;
                lastAppliedH = -1;
                resizeToPhone(MobileDisplay.viewWidth(), MobileDisplay.viewHeight());
            }
            applyMobileHudStyle();
            Client.showTabComponents = false;
            applySafeDefaults();
        } catch (Throwable t) {
            Log.w(TAG, "applyAfterLogin failed", t);
        }
    }

    /** Display mode changes: re-fit the canvas while preserving login vs in-game split. */
    public static void onDisplayModeChanged() {
        if (resizing) {
            return;
        }
        try {
            if (!MobileDisplay.isActive()) {
                return;
            }
            try {
                // Left clicks are suppressed for 600 ms while the canvas is re-fitted.
                MouseHandler.suppressLeftClicks(600L);
            } catch (Throwable ignored) {}
            lastAppliedW = -1;
            lastAppliedH = -1;
            resizeToPhone(MobileDisplay.viewWidth(), MobileDisplay.viewHeight());
            applyMobileHudStyle();
        } catch (Throwable t) {
            Log.w(TAG, "onDisplayModeChanged failed", t);
        }
    }

    /** Call when game login state may have changed — syncs canvas pre/in-game like a relog. */
    public static void onLoginStateMaybeChanged() {
        // Skipped while a resize is running, since that resize reads the current login state
        // itself.
        if (!MobileDisplay.isActive() || resizing) {
            return;
        }
        boolean loggedIn = false;
        try { loggedIn = Client.loggedIn; } catch (Throwable ignored) {}
        // Only a change from the last applied login state forces a resize; logging out compares
        // false against a stored true and re-fits to 765x503.
        if (loggedIn != lastLoggedIn) {
            lastAppliedW = -1;
            lastAppliedH = -1;
            resizeToPhone(MobileDisplay.viewWidth(), MobileDisplay.viewHeight());
        }
    }
}
