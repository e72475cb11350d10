package com.valnenia.gamecore.raster;

/**
 * Trig tables and flat-shaded triangle fill for the 3D view, drawn into Rasterizer2D's buffer.
 */
public final class Rasterizer3D {
    /** sin and cos of 2048 steps per full turn, scaled by 65536. */
    public static final int[] SINE = new int[2048];
    public static final int[] COSINE = new int[2048];

    /** Screen position of the view axis; projections are offset from it. */
    public static int originViewX;
    public static int originViewY;

    static {
        for (int i = 0; i < 2048; i++) {
            // 2048 steps per turn: SINE[512] is 65536 and COSINE[512] is 0, a quarter turn.
            SINE[i] = (int) (65536.0 * Math.sin(i * Math.PI / 1024.0));
            COSINE[i] = (int) (65536.0 * Math.cos(i * Math.PI / 1024.0));
        }
    }

    private Rasterizer3D() {}

    /** Centres the view origin on the current buffer. */
    public static void useViewport() {
        originViewX = Rasterizer2D.Rasterizer2D_width / 2;
        // Integer halves; a 765-wide buffer gives 382.
        originViewY = Rasterizer2D.Rasterizer2D_height / 2;
    }

    /**
     * Fills the triangle in one colour. Rows run from the top vertex down to, but not including,
     * the bottom one, and each row from its left edge up to, but not including, its right edge,
     * so triangles sharing an edge never overlap.
     */
    public static void drawFlatTriangle(int y1, int y2, int y3, int x1, int x2, int x3, int rgb) {
        // Sort the vertices by y: (ya, xa) top, (yb, xb) middle, (yc, xc) bottom.
        int ya = y1, xa = x1, yb = y2, xb = x2, yc = y3, xc = x3, t;
        if (yb < ya) { t = ya; ya = yb; yb = t; t = xa; xa = xb; xb = t; }
        if (yc < ya) { t = ya; ya = yc; yc = t; t = xa; xa = xc; xc = t; }
        if (yc < yb) { t = yb; yb = yc; yc = t; t = xb; xb = xc; xc = t; }
        // Zero height covers no row, and skipping it also avoids dividing by yc - ya.
        if (yc == ya) {
            return;
        }
        int top = Math.max(ya, Rasterizer2D.Rasterizer2D_yClipStart);
        int bottom = Math.min(yc, Rasterizer2D.Rasterizer2D_yClipEnd);
        for (int y = top; y < bottom; y++) {
            // The long keeps the product from overflowing int before the divide.
            int longX = xa + (int) ((long) (xc - xa) * (y - ya) / (yc - ya));
            // Above the middle vertex the short edge runs top to middle, below it middle to
            // bottom; each branch runs only when its divisor is positive.
            int shortX = y < yb
                    ? xa + (int) ((long) (xb - xa) * (y - ya) / (yb - ya))
                    : xb + (int) ((long) (xc - xb) * (y - yb) / (yc - yb));
            int left = Math.max(Math.min(longX, shortX), Rasterizer2D.Rasterizer2D_xClipStart);
            int right = Math.min(Math.max(longX, shortX), Rasterizer2D.Rasterizer2D_xClipEnd);
            int off = y * Rasterizer2D.Rasterizer2D_width;
            for (int x = left; x < right; x++) {
                // Assumes the clip end does not pass the buffer width, or rows would spill into
                // the next row.
                Rasterizer2D.Rasterizer2D_pixels[off + x] = rgb;
            }
        }
    }
}
