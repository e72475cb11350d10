/*
 * Drives the static Rasterizer2D and Rasterizer3D drawing code against a 10×10
 * AndroidRasterProvider, which setUp makes the current target before each test. Checks read the
 * provider's pixel array back: fills staying within the clip window, outlines and alpha blending,
 * the shared-edge fill rule for triangles, and the mapping of the viewport origin and of touches
 * into the buffer.
 */
package com.valnenia.gamecore.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clipping, blending and triangle edges of the software raster. */
@RunWith(RobolectricTestRunner.class)
public class RasterRulesTest {

    /**
     * 10×10, so the pixel at (x, y) sits at index y × 10 + x in the arrays that count and at read.
     */
    private final AndroidRasterProvider raster = new AndroidRasterProvider(10, 10);

    @Before
    public void setUp() {
        // Makes this provider's pixels the target that the static rasterizers draw into.
        raster.setRaster();
    }

    private int count(int rgb) {
        int n = 0;
        for (int p : raster.getPixels()) {
            n += p == rgb ? 1 : 0;
        }
        return n;
    }

    private int at(int x, int y) {
        return raster.getPixels()[y * 10 + x];
    }

    @Test
    public void fillsStayInsideTheClipWindow() {
        // The clip ends are exclusive: x runs 2 to 7 and y 3 to 8, which gives the 6 × 6 = 36
        // pixels counted below.
        Rasterizer2D.Rasterizer2D_xClipStart = 2;
        Rasterizer2D.Rasterizer2D_yClipStart = 3;
        Rasterizer2D.Rasterizer2D_xClipEnd = 8;
        Rasterizer2D.Rasterizer2D_yClipEnd = 9;
        Rasterizer2D.fillRectangle(-5, -5, 30, 30, 0x00FF00);
        assertEquals(6 * 6, count(0x00FF00));
        assertEquals(0, at(1, 5));
        assertEquals(0x00FF00, at(2, 3));
        // (8, 8) is on the end edge and so outside the clip, while (2, 3) is the first pixel
        // inside it.
        assertEquals(0, at(8, 8));
        // A triangle with every coordinate far off the buffer must write nothing and must not
        // fail.
        Rasterizer3D.drawFlatTriangle(-100, -100, 100, -100, 100, -100, 0x0000FF);
        assertEquals(0, at(9, 9));
    }

    @Test
    public void outlineLeavesTheInsideAndAlphaBlends() {
        Rasterizer2D.drawRectangle(1, 1, 4, 4, 0xFFFFFF);
        // A 4×4 outline covers 16 − 4 = 12 pixels, with (2, 2) inside it left untouched.
        assertEquals(12, count(0xFFFFFF));
        assertEquals(0, at(2, 2));
        Rasterizer2D.clear(0x000080);
        Rasterizer2D.fillRectangleAlpha(0, 0, 1, 1, 0xFF0000, 255);
        Rasterizer2D.fillRectangleAlpha(1, 0, 1, 1, 0xFF0000, 0);
        // Alpha 51 of 255 blends red over 0x000080. Red becomes 255 × 51 / 255 = 51 = 0x33, and
        // blue becomes 128 × 204 / 255, about 102.4, which rounds down to 102 = 0x66. Alpha 255
        // replaces the pixel, and alpha 0 leaves it.
        Rasterizer2D.fillRectangleAlpha(2, 0, 1, 1, 0xFF0000, 51);
        assertArrayEquals(new int[] {0xFF0000, 0x000080, 0x330066}, new int[] {at(0, 0), at(1, 0), at(2, 0)});
    }

    @Test
    public void trianglesCoverTopLeftEdgesOnlySoNeighboursNeverOverlap() {
        // Two halves of the square (1,1)-(5,5), filled in two colours.
        Rasterizer3D.drawFlatTriangle(1, 1, 5, 1, 5, 1, 0x111111);
        Rasterizer3D.drawFlatTriangle(1, 5, 5, 5, 5, 1, 0x222222);
        // The two halves fill 16 pixels, exactly the 4×4 square from 1 to 4, with 10 going to the
        // first. None is drawn twice and none is left out.
        assertEquals(16, count(0x111111) + count(0x222222));
        assertEquals(10, count(0x111111));
        assertEquals(0x111111, at(1, 1));
        assertEquals(0x111111, at(4, 1));
        assertEquals(0x222222, at(4, 2));
        // Column 5 and row 5 stay empty, so the right and bottom edges are not filled.
        assertEquals(0, at(5, 1));
        assertEquals(0, at(1, 5));
    }

    @Test
    public void viewportAndTouchesMapIntoTheBuffer() {
        Rasterizer3D.useViewport();
        // The viewport origin is half the 10-pixel width.
        assertEquals(5, Rasterizer3D.originViewX);
        // Touches scale from the 200×50 view into the 10×10 buffer: x 100 → 100 × 10 / 200 = 5,
        // and y −3 is clamped to 0.
        assertArrayEquals(new int[] {5, 0}, raster.mapTouchToBuffer(100, -3, 200, 50));
        // Touches past the view clamp to the last pixel, (9, 9).
        assertArrayEquals(new int[] {9, 9}, raster.mapTouchToBuffer(500, 80, 200, 50));
    }
}
