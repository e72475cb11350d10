package com.valnenia.desktop;

import com.client.engine.impl.KeyHandler;

/**
 * Requests a chat "submit" by injecting an Enter key press, and keeps
 * a pending flag so a press that failed can be repeated once when drained.
 */
public final class MobileChatBridge {
    private static volatile boolean submitPending;

    private MobileChatBridge() {
    }

    /**
     * Enter is injected now, in order with the keys typed around it; only a failed injection is
     * left pending for the next drain.
     */
    public static void requestSubmit() {
        try {
            // 10 = Enter key code
            KeyHandler.injectKey(10, '\n');
        } catch (Throwable ignored) {
            submitPending = true;
        }
    }

    /** Injects Enter again if a submit is pending. */
    public static void drainPending() {
        if (!submitPending) {
            return;
        }
        // Cleared before injecting, so a failed injection is not retried.
        submitPending = false;
        try {
            KeyHandler.injectKey(10, '\n');
        } catch (Throwable ignored) {
        }
    }
}
