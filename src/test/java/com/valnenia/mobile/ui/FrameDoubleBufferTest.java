package com.valnenia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How frames pass from the client's thread to the drawing thread. */
@RunWith(RobolectricTestRunner.class)
public class FrameDoubleBufferTest {

    @Test
    public void framesAlternateSlotsAndOnlyNewOnesAreHandedOut() {
        FrameDoubleBuffer buffers = new FrameDoubleBuffer();
        assertNull(buffers.poll(1));
        buffers.publish(new int[] {0x336699, 1, 2, 3}, 2, 2);
        Bitmap first = buffers.poll(1);
        assertEquals(0xFF336699, first.getPixel(0, 0));
        assertNull(buffers.poll(1));

        // While the first slot is drawn, the next frame goes into the other one.
        buffers.publish(new int[] {0x112233, 1, 2, 3}, 2, 2);
        Bitmap second = buffers.poll(1);
        assertNotSame(first, second);
        assertEquals(0xFF112233, second.getPixel(0, 0));
        assertEquals(0xFF336699, first.getPixel(0, 0));
        buffers.release();

        buffers.publish(new int[] {5, 6, 7, 8, 9, 10}, 3, 2);
        assertEquals(3, buffers.poll(1).getWidth());
    }
}
