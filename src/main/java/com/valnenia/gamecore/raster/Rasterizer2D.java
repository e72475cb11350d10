package com.valnenia.gamecore.raster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 2D drawing into the current int[] pixel buffer (0xRRGGBB per pixel, row by row). Every call is
 * clipped to the clip window, whose end values are exclusive.
 */
public final class Rasterizer2D {
    /**
     * Every draw call targets this array; AndroidRasterProvider.setRaster swaps it and the sizes
     * together.
     */
    public static int[] Rasterizer2D_pixels;
    public static int Rasterizer2D_width;
    public static int Rasterizer2D_height;
    public static int Rasterizer2D_xClipStart;
    public static int Rasterizer2D_xClipEnd;
    public static int Rasterizer2D_yClipStart;
    public static int Rasterizer2D_yClipEnd;

    private static final Paint TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        TEXT_PAINT.setTypeface(Typeface.DEFAULT);
        // Size in bitmap pixels, before the buffer is stretched onto the screen.
        TEXT_PAINT.setTextSize(11f);
    }

    private Rasterizer2D() {}

    /** Fills the whole buffer, ignoring the clip window. */
    public static void clear(int rgb) {
        int[] px = Rasterizer2D_pixels;
        // Assumes the array holds at least width*height entries.
        int n = Rasterizer2D_width * Rasterizer2D_height;
        for (int i = 0; i < n; i++) {
            px[i] = rgb;
        }
    }

    public static void fillRectangle(int x, int y, int w, int h, int rgb) {
        int x0 = Math.max(x, Rasterizer2D_xClipStart);
        int y0 = Math.max(y, Rasterizer2D_yClipStart);
        // Ends are exclusive; a zero or negative w or h draws nothing.
        int x1 = Math.min(x + w, Rasterizer2D_xClipEnd);
        int y1 = Math.min(y + h, Rasterizer2D_yClipEnd);
        for (int row = y0; row < y1; row++) {
            // Pixel (col, row) sits at row*width + col.
            int off = row * Rasterizer2D_width;
            for (int col = x0; col < x1; col++) {
                Rasterizer2D_pixels[off + col] = rgb;
            }
        }
    }

    /** One-pixel outline of the w×h box at (x, y). */
    public static void drawRectangle(int x, int y, int w, int h, int rgb) {
        fillRectangle(x, y, w, 1, rgb);
        // Where w or h is 1 the edges overlap, which only repaints the same pixels.
        fillRectangle(x, y + h - 1, w, 1, rgb);
        fillRectangle(x, y, 1, h, rgb);
        fillRectangle(x + w - 1, y, 1, h, rgb);
    }

    /** Blends rgb over the box; alpha 255 is opaque and 0 leaves the pixels as they were. */
    public static void fillRectangleAlpha(int x, int y, int w, int h, int rgb, int alpha) {
        // Example: white at alpha 128 over black gives 255*128/255 = 128 per channel.
        int a = Math.max(0, Math.min(255, alpha));
        int inv = 255 - a;
        int sr = (rgb >> 16 & 0xFF) * a;
        int sg = (rgb >> 8 & 0xFF) * a;
        int sb = (rgb & 0xFF) * a;
        int x0 = Math.max(x, Rasterizer2D_xClipStart);
        int y0 = Math.max(y, Rasterizer2D_yClipStart);
        int x1 = Math.min(x + w, Rasterizer2D_xClipEnd);
        int y1 = Math.min(y + h, Rasterizer2D_yClipEnd);
        for (int row = y0; row < y1; row++) {
            int off = row * Rasterizer2D_width;
            for (int col = x0; col < x1; col++) {
                int d = Rasterizer2D_pixels[off + col];
                int r = (sr + (d >> 16 & 0xFF) * inv) / 255;
                int g = (sg + (d >> 8 & 0xFF) * inv) / 255;
                int b = (sb + (d & 0xFF) * inv) / 255;
                Rasterizer2D_pixels[off + col] = r << 16 | g << 8 | b;
            }
        }
    }

    /**
     * Draws text in the platform's default typeface with its top-left corner at (x, y): the text is
     * rendered by android.graphics into a bitmap and its covered pixels are set to rgb.
     */
    public static void drawString(String text, int x, int y, int rgb) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Paint.FontMetricsInt fm = TEXT_PAINT.getFontMetricsInt();
        int w = (int) Math.ceil(TEXT_PAINT.measureText(text));
        // ascent is negative, so descent - ascent is the full line height.
        int h = fm.descent - fm.ascent;
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A baseline at -ascent puts the top of the text at the bitmap's top row.
        new Canvas(bmp).drawText(text, 0, -fm.ascent, TEXT_PAINT);
        int[] glyphs = new int[w * h];
        bmp.getPixels(glyphs, 0, w, 0, 0, w, h);
        // A bitmap is made and freed on every call.
        bmp.recycle();
        for (int row = 0; row < h; row++) {
            int py = y + row;
            if (py < Rasterizer2D_yClipStart || py >= Rasterizer2D_yClipEnd) {
                continue;
            }
            for (int col = 0; col < w; col++) {
                int px = x + col;
                // Half-covered edge pixels and above count as ink.
                if (px >= Rasterizer2D_xClipStart && px < Rasterizer2D_xClipEnd
                        && (glyphs[row * w + col] >>> 24) >= 128) {
                    Rasterizer2D_pixels[py * Rasterizer2D_width + px] = rgb;
                }
            }
        }
    }
}
