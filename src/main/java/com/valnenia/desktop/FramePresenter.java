package com.valnenia.desktop;

/**
 * Bridges finished frames from the game engine to the Android UI.
 */
public final class FramePresenter {
    public interface Listener {
        void onFrame(int[] pixels, int width, int height);
    }

    /**
     * Each install swaps in a new instance; callers holding an old one keep its listener.
     */
    private static volatile FramePresenter instance;

    private volatile Listener listener;

    public static FramePresenter get() {
        return instance;
    }

    public static void install(Listener listener) {
        FramePresenter p = new FramePresenter();
        p.listener = listener;
        instance = p;
    }

    public static void clear() {
        instance = null;
    }

    /** Forwards a non-empty frame to the installed listener. */
    public void present(int[] pixels, int width, int height) {
        Listener l = listener;
        if (l != null && pixels != null && width > 0 && height > 0) {
            l.onFrame(pixels, width, height);
        }
    }
}
