/*
 * Loads one banner bitmap on first use and copies it pixel by pixel into the Rasterizer2D buffer,
 * clipped to the rasterizer's clip rectangle.
 */
package com.valnenia.gamecore.ui;

import android.graphics.Bitmap;

import com.valnenia.gamecore.cache.CacheSpriteLoader;
import com.valnenia.gamecore.raster.Rasterizer2D;

/**
 * Draws the first cache sprite (or one whose name contains "logo") as a UI banner when available.
 */
public final class SpritePanel {

    /**
     * Holds the loaded bitmap; attempted makes loading happen at most once, so a failed load is
     * not retried.
     */
    private Bitmap banner;
    private boolean attempted;

    public void ensureLoaded() {
        if (attempted) {
            return;
        }
        attempted = true;
        banner = CacheSpriteLoader.loadFirstSprite();
        if (banner == null) {
            banner = CacheSpriteLoader.loadByNameContains("logo");
        }
    }

    public void drawBanner(int x, int y, int maxW, int maxH) {
        ensureLoaded();
        if (banner == null || banner.isRecycled()) {
            return;
        }
        // Copies only the top-left part that fits in maxW × maxH; the bitmap is not scaled.
        int bw = Math.min(maxW, banner.getWidth());
        int bh = Math.min(maxH, banner.getHeight());
        int[] row = new int[bw];
        for (int sy = 0; sy < bh; sy++) {
            banner.getPixels(row, 0, bw, 0, sy, bw, 1);
            int dy = y + sy;
            if (dy < Rasterizer2D.Rasterizer2D_yClipStart || dy >= Rasterizer2D.Rasterizer2D_yClipEnd) {
                continue;
            }
            // Row start in the flat buffer; adding sx reaches dx, since dy*width + x + sx =
            // dy*width + dx.
            int offset = dy * Rasterizer2D.Rasterizer2D_width + x;
            for (int sx = 0; sx < bw; sx++) {
                int dx = x + sx;
                if (dx < Rasterizer2D.Rasterizer2D_xClipStart || dx >= Rasterizer2D.Rasterizer2D_xClipEnd) {
                    continue;
                }
                int c = row[sx];
                // skip nearly transparent pixels
                if (((c >>> 24) & 0xFF) < 16) {
                    continue;
                }
                // Pixels with alpha of 16 or more are written fully opaque with no blending.
                Rasterizer2D.Rasterizer2D_pixels[offset + sx] = 0xFF000000 | c;
            }
        }
    }

    public boolean hasBanner() {
        ensureLoaded();
        return banner != null;
    }
}
