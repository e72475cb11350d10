package com.client.engine.impl;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the desktop game client's mouse handler: injected presses queue as clicks for the
 * client's next cycle; moves, drags, the wheel and the middle-button camera drag are kept as state
 * the client reads.
 */
public final class MouseHandler {
    public static final int LEFT = 1;
    public static final int MIDDLE = 2;
    public static final int RIGHT = 3;

    private static final ConcurrentLinkedQueue<int[]> CLICKS = new ConcurrentLinkedQueue<>();
    public static volatile int mouseX = -1;
    public static volatile int mouseY = -1;
    /** The button held down, 0 for none. */
    public static volatile int heldButton;
    private static volatile long leftSuppressedUntil;
    private static int wheel;
    private static int cameraAnchorX;
    private static int cameraAnchorY;
    private static int cameraDx;
    private static int cameraDy;

    private MouseHandler() {
    }

    public static void injectMove(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** A left press inside the suppression window is dropped. */
    public static void injectPress(int x, int y, boolean right) {
        if (!right && isLeftClickSuppressed()) {
            return;
        }
        injectMove(x, y);
        heldButton = right ? RIGHT : LEFT;
        CLICKS.add(new int[] {x, y, heldButton});
    }

    public static void injectRelease() {
        heldButton = 0;
    }

    public static void injectClearClicks() {
        CLICKS.clear();
    }

    /** A move with the button still held. */
    public static void injectDrag(int x, int y) {
        injectMove(x, y);
    }

    public static synchronized void injectWheel(int steps) {
        wheel += steps;
    }

    public static synchronized void injectMiddlePress(int x, int y) {
        injectMove(x, y);
        heldButton = MIDDLE;
        cameraAnchorX = x;
        cameraAnchorY = y;
    }

    public static void injectMiddleRelease() {
        heldButton = 0;
    }

    /** Moves the middle-button drag; the distance from the last point turns the camera. */
    public static synchronized void injectCameraDrag(int x, int y) {
        injectMove(x, y);
        cameraDx += x - cameraAnchorX;
        cameraDy += y - cameraAnchorY;
        cameraAnchorX = x;
        cameraAnchorY = y;
    }

    public static void suppressLeftClicks(long ms) {
        leftSuppressedUntil = System.currentTimeMillis() + ms;
    }

    public static boolean isLeftClickSuppressed() {
        return System.currentTimeMillis() < leftSuppressedUntil;
    }

    /** The next queued click as {x, y, button}, or null. */
    public static int[] pollClick() {
        return CLICKS.poll();
    }

    /** Wheel steps since the last call. */
    public static synchronized int takeWheel() {
        int w = wheel;
        wheel = 0;
        return w;
    }

    /** Camera drag distance {dx, dy} since the last call. */
    public static synchronized int[] takeCameraDrag() {
        int[] d = {cameraDx, cameraDy};
        cameraDx = 0;
        cameraDy = 0;
        return d;
    }
}
