package com.client.engine.impl;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for the desktop game client's key handler: a queue of injected key presses. */
public final class KeyHandler {
    private static final ConcurrentLinkedQueue<int[]> KEYS = new ConcurrentLinkedQueue<>();

    private KeyHandler() {
    }

    public static void injectKey(int keyCode, char keyChar) {
        KEYS.add(new int[] {keyCode, keyChar});
    }

    /** The next key as {key code, char}, or null; the client takes one per call. */
    public static int[] poll() {
        return KEYS.poll();
    }
}
