package com.valnenia.desktop;

/**
 * Scale of the in-game world view on a phone; 1 is the client's native scale.
 */
public final class MobileViewport {
    /**
     * Volatile, so a write from another thread is seen without locking.
     */
    public static volatile float worldScale = 1f;

    private MobileViewport() {
    }
}
