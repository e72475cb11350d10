/*
 * Keeps the phone's view size and the game canvas size computed from it as static volatile values
 * shared across threads. setViewSize records the view and recomputes the canvas;
 * applyCanvasForCurrentMode picks 765x503 unless the client is logged in and resized, where the
 * view is scaled down to fit within 960x540. Nothing is recomputed until the first setViewSize or
 * setSize marks the display active.
 */
package com.valnenia.desktop;

import com.client.Client;

/**
 * Phone logical viewport dimensions and the game canvas size derived from them.
 */
public final class MobileDisplay {

    /** Upper bound for the in-game resized canvas. */
    public static final int GAME_CANVAS_MAX_W = 960;
    public static final int GAME_CANVAS_MAX_H = 540;

    public static final float IN_GAME_UI_SCALE = 1f;

    private static volatile boolean active;
    /**
     * Both sizes start at 765x503, which the getters return until the first resize.
     */
    private static volatile int width = 765;
    private static volatile int height = 503;
    private static volatile int viewWidth = 765;
    private static volatile int viewHeight = 503;

    private MobileDisplay() {
    }

    public static void setViewSize(int w, int h) {
        // Views are raised to at least 320x240; larger values are not capped here.
        viewWidth = Math.max(320, w);
        viewHeight = Math.max(240, h);
        active = true;
        applyCanvasForCurrentMode();
    }

    /** Low-level canvas target (normally set via {@link #applyCanvasForCurrentMode()}). */
    public static void setSize(int w, int h) {
        // The canvas is clamped between 320x240 and 3840x2160, so setSize(100, 5000) stores
        // 320x2160.
        width = Math.min(3840, Math.max(320, w));
        height = Math.min(2160, Math.max(240, h));
        active = true;
    }

    /**
     * Canvas sizing:
     * <ul>
     *   <li>Not logged in, or in fixed mode: desktop 765×503.</li>
     *   <li>In game, resized: aspect-fit clamped to {@link #GAME_CANVAS_MAX_W}×H.</li>
     * </ul>
     */
    public static void applyCanvasForCurrentMode() {
        if (!active) {
            return;
        }
        boolean loggedIn = false;
        // When the client cannot be read the mode counts as resized, so the login state alone
        // decides.
        boolean resized = true;
        try {
            loggedIn = Client.loggedIn;
            if (Client.instance != null) {
                resized = Client.instance.isResized();
            }
        } catch (Throwable ignored) {}

        int w, h;
        if (!loggedIn) {
            w = 765;
            h = 503;
        } else if (!resized) {
            w = 765;
            h = 503;
        } else {
            int[] fit = fitGameCanvas(viewWidth, viewHeight);
            w = fit[0];
            h = fit[1];
        }
        setSize(w, h);
    }

    public static boolean isActive() {
        return active;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    public static int viewWidth() {
        return viewWidth;
    }

    public static int viewHeight() {
        return viewHeight;
    }

    /** Aspect-fit inside {@link #GAME_CANVAS_MAX_W}×{@link #GAME_CANVAS_MAX_H}, at least 400×280. */
    private static int[] fitGameCanvas(int viewW, int viewH) {
        viewW = Math.max(320, viewW);
        viewH = Math.max(240, viewH);
        float scaleX = (float) GAME_CANVAS_MAX_W / viewW;
        float scaleY = (float) GAME_CANVAS_MAX_H / viewH;
        // The scale never exceeds 1, so views already inside 960x540 keep their size.
        float scale = Math.min(1f, scaleX);
        scale = Math.min(scale, scaleY);
        // For a 2400x1080 view, scaleX is 0.4 and scaleY 0.5, so scale 0.4 gives 960x432 after
        // rounding.
        int w = (int) (viewW * scale + 0.5f);
        int h = (int) (viewH * scale + 0.5f);
        if (w > GAME_CANVAS_MAX_W) {
            w = GAME_CANVAS_MAX_W;
        }
        if (h > GAME_CANVAS_MAX_H) {
            h = GAME_CANVAS_MAX_H;
        }
        // The 400x280 floor can change the aspect ratio: a 320x240 view keeps scale 1 and becomes
        // 400x280.
        w = Math.max(400, w);
        h = Math.max(280, h);
        return new int[]{w, h};
    }
}
