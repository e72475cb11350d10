package com.client;

/** Stand-in for the desktop game client's 2D rasterizer: the frame buffer and two box fills. */
public final class Rasterizer2D {
    public static int[] Rasterizer2D_pixels;
    public static int Rasterizer2D_width;
    public static int Rasterizer2D_height;

    private Rasterizer2D() {
    }

    /** Blends rgb over the box at alpha 0..255 (255 opaque), clipped to the buffer. */
    public static void drawAlphaBox(int x, int y, int w, int h, int rgb, int alpha) {
        int inv = 255 - alpha;
        for (int py = Math.max(0, y); py < Math.min(Rasterizer2D_height, y + h); py++) {
            for (int px = Math.max(0, x); px < Math.min(Rasterizer2D_width, x + w); px++) {
                int d = Rasterizer2D_pixels[py * Rasterizer2D_width + px];
                int r = ((rgb >> 16 & 0xFF) * alpha + (d >> 16 & 0xFF) * inv) / 255;
                int g = ((rgb >> 8 & 0xFF) * alpha + (d >> 8 & 0xFF) * inv) / 255;
                int b = ((rgb & 0xFF) * alpha + (d & 0xFF) * inv) / 255;
                Rasterizer2D_pixels[py * Rasterizer2D_width + px] = r << 16 | g << 8 | b;
            }
        }
    }

    public static void drawBoxOutline(int x, int y, int w, int h, int rgb) {
        drawAlphaBox(x, y, w, 1, rgb, 255);
        drawAlphaBox(x, y + h - 1, w, 1, rgb, 255);
        drawAlphaBox(x, y, 1, h, rgb, 255);
        drawAlphaBox(x + w - 1, y, 1, h, rgb, 255);
    }
}
