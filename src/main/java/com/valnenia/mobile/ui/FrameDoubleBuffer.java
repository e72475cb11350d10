package com.valnenia.mobile.ui;

import android.graphics.Bitmap;

/**
 * Two-slot int[] frame handoff. Core engine writes ARGB into slot N;
 * UI thread uploads slot N to a Bitmap and draws.
 */
public final class FrameDoubleBuffer {

    /**
     * Guards published, drawing, gen and drawn, and the slots themselves: a publish fills its slot
     * and a poll uploads its slot while holding it, so neither sees the other's half-done work.
     */
    private final Object lock = new Object();
    private final int[][] pixels = new int[2][];
    private final Bitmap[] bitmaps = new Bitmap[2];
    private int width;
    private int height;
    private int published = -1; // slot ready for UI
    private int drawing = -1;   // slot UI is reading
    private int gen;            // published frame counter
    private int drawn;          // last consumed generation

    /**
     * Runs on the publishing thread inside the lock. A size change replaces both slots and both
     * bitmaps; a bitmap handed out earlier keeps its old pixels.
     */
    private void ensure(int w, int h) {
        if (width == w && height == h && pixels[0] != null) return;
        width = w;
        height = h;
        int n = w * h;
        pixels[0] = new int[n];
        pixels[1] = new int[n];
        bitmaps[0] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmaps[1] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Called inside the lock, so the slot, its bitmap and the size all belong to one frame.
     */
    private Bitmap upload(int slot) {
        int[] buf = pixels[slot];
        Bitmap bmp = bitmaps[slot];
        if (buf == null || bmp == null) return null;
        // Forces alpha to opaque so an engine value with a zero top byte, such as 0x00336699,
        // still draws as 0xFF336699.
        for (int i = 0; i < buf.length; i++) {
            buf[i] |= 0xff000000;
        }
        bmp.setPixels(buf, 0, width, 0, 0, width, height);
        return bmp;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Wait up to timeoutMs for a new frame; returns Bitmap to draw or null. */
    public Bitmap poll(long timeoutMs) {
        int slot;
        synchronized (lock) {
            // Equal counters mean no frame was published since the last poll. A single wait can
            // end early through wake(), a timeout or a spurious wakeup, hence the recheck below.
            if (gen == drawn) {
                try {
                    lock.wait(timeoutMs);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (gen == drawn) return null;
            drawn = gen;
            slot = published;
            // Marks this slot busy so the next publish writes into the other one.
            drawing = slot;
            if (slot < 0) return null;
            return upload(slot);
        }
    }

    /** Publish from engine thread into the slot the UI is not reading. */
    public void publish(int[] src, int w, int h) {
        if (src == null || w <= 0 || h <= 0) return;
        synchronized (lock) {
            ensure(w, h);
            // With no slot being drawn (-1), slot 0 is used.
            int idx = drawing == 0 ? 1 : 0;
            int[] dst = pixels[idx];
            // Copies only the shorter length, so a short source leaves the tail of the slot
            // holding older pixels.
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
            published = idx;
            gen++;
            lock.notifyAll();
        }
    }

    public void release() {
        synchronized (lock) {
            drawing = -1;
        }
    }

    public void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
