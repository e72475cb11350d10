package com.valnenia.gamecore.raster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Owns a software pixel buffer for the rasterizers and draws it onto an Android canvas.
 */
public final class AndroidRasterProvider {
    public int width;
    public int height;
    private int[] pixels;
    private int[] opaque;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dest = new Rect();

    public AndroidRasterProvider(int w, int h) {
        resize(w, h);
    }

    /** Replaces the buffer with a new, black one of the given size. */
    public void resize(int w, int h) {
        width = w;
        height = h;
        // Both arrays are replaced, so callers must fetch them again after a resize through
        // getPixels or setRaster; e.g. 765x503 gives 384,795 zeroed ints.
        pixels = new int[w * h];
        opaque = new int[w * h];
        // Recreated at the new size on the next blit.
        bitmap = null;
    }

    /** Makes this buffer the one Rasterizer2D draws into, with the clip covering all of it. */
    public void setRaster() {
        Rasterizer2D.Rasterizer2D_pixels = pixels;
        Rasterizer2D.Rasterizer2D_width = width;
        Rasterizer2D.Rasterizer2D_height = height;
        Rasterizer2D.Rasterizer2D_xClipStart = 0;
        Rasterizer2D.Rasterizer2D_yClipStart = 0;
        Rasterizer2D.Rasterizer2D_xClipEnd = width;
        Rasterizer2D.Rasterizer2D_yClipEnd = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    /** Maps a point of a viewW×viewH view, stretched over the buffer, to a buffer pixel. */
    public int[] mapTouchToBuffer(float viewX, float viewY, int viewW, int viewH) {
        // Math.max guards a zero view size; e.g. viewX 540 on a 1080-wide view over a 765-wide
        // buffer gives 382.
        int bx = (int) (viewX * width / Math.max(1, viewW));
        int by = (int) (viewY * height / Math.max(1, viewH));
        // Clamped so touches on the edge stay inside the buffer.
        return new int[] {
                Math.max(0, Math.min(width - 1, bx)),
                Math.max(0, Math.min(height - 1, by))
        };
    }

    /** Draws the buffer stretched over the whole canvas, every pixel opaque. */
    public void blitTo(Canvas canvas) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        for (int i = 0; i < pixels.length; i++) {
            // Rasterizers write 0xRRGGBB with alpha 0; OR-ing 0xFF000000 stops the bitmap drawing
            // as transparent.
            opaque[i] = 0xFF000000 | pixels[i];
        }
        bitmap.setPixels(opaque, 0, width, 0, 0, width, height);
        dest.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, null, dest, paint);
    }
}
