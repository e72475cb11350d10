package com.valnenia.desktop;

import com.client.engine.impl.KeyHandler;

/**
 * Requests a chat "submit" by injecting an Enter key press, and keeps
 * a pending flag so the press can be repeated once when drained.
 */
public final class MobileChatBridge {
    private static volatile boolean submitPending;

    private MobileChatBridge() {
    }

    /**
     * Enter is injected now and again on the next drain, so one request can submit twice.
     */
    public static void requestSubmit() {
        submitPending = true;
        try {
            // 10 = Enter key code
            KeyHandler.injectKey(10, '\n');
        } catch (Throwable ignored) {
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
