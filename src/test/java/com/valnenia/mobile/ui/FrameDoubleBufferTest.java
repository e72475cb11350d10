/*
 * Checks how frames pass from a publishing thread through FrameDoubleBuffer's two Bitmap slots to
 * a consumer that polls and then releases. The first test runs single-threaded: poll is empty
 * until a publish, each frame is handed out once, the next frame lands in the other Bitmap without
 * touching the first, and a new width gives a bitmap of that width. The second test has a thread
 * publishing nonstop and changing width every 20 frames while the test polls 400 times, and checks
 * that every frame is whole.
 */
package com.valnenia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How frames pass from the client's thread to the drawing thread. */
@RunWith(RobolectricTestRunner.class)
public class FrameDoubleBufferTest {

    @Test
    public void framesAlternateSlotsAndOnlyNewOnesAreHandedOut() {
        FrameDoubleBuffer buffers = new FrameDoubleBuffer();
        // Nothing has been published yet, so there is nothing to hand out.
        assertNull(buffers.poll(1));
        buffers.publish(new int[] {0x336699, 1, 2, 3}, 2, 2);
        Bitmap first = buffers.poll(1);
        // Published pixels carry no alpha but come back opaque: 0x336699 reads as 0xFF336699.
        assertEquals(0xFF336699, first.getPixel(0, 0));
        // A frame that was already handed out is not returned again.
        assertNull(buffers.poll(1));

        // While the first slot is drawn, the next frame goes into the other one.
        buffers.publish(new int[] {0x112233, 1, 2, 3}, 2, 2);
        Bitmap second = buffers.poll(1);
        assertNotSame(first, second);
        assertEquals(0xFF112233, second.getPixel(0, 0));
        // The earlier bitmap keeps its pixels, because the second publish went into the other
        // slot.
        assertEquals(0xFF336699, first.getPixel(0, 0));
        // Ends use of the polled frame, as the threaded test does after every frame it checks.
        buffers.release();

        buffers.publish(new int[] {5, 6, 7, 8, 9, 10}, 3, 2);
        // Six pixels published as 3×2 come back as a bitmap 3 pixels wide.
        assertEquals(3, buffers.poll(1).getWidth());
    }

    @Test
    public void framesArriveWholeWhileTheClientKeepsPublishingAndResizing() throws Exception {
        FrameDoubleBuffer buffers = new FrameDoubleBuffer();
        AtomicBoolean running = new AtomicBoolean(true);
        // Each frame is one colour, and the colour's low byte is the frame's width.
        Thread client = new Thread(() -> {
            for (int i = 0; running.get(); i++) {
                // i / 20 % 2 switches between 0 and 1 every 20 frames, so frames 0–19 are 64 wide
                // and frames 20–39 are 65 wide.
                int w = 64 + i / 20 % 2;
                int[] frame = new int[w * 64];
                // Worked example: frame 300 has w = 64 + 15 % 2 = 65 and colour (300 & 0xFF) << 8
                // | 65 = 0x2C41, whose low byte 0x41 is 65, the width.
                Arrays.fill(frame, (i & 0xFF) << 8 | w);
                buffers.publish(frame, w, 64);
            }
        });
        client.start();
        try {
            for (int n = 0; n < 400; n++) {
                Bitmap frame = buffers.poll(10);
                if (frame == null) {
                    continue;
                }
                int[] pixels = new int[frame.getWidth() * frame.getHeight()];
                frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                // A frame mixed from two publishes would show two colours here.
                for (int p : pixels) {
                    assertEquals(pixels[0], p);
                }
                // The width stored in the colour must match the bitmap's width, so size and
                // contents came from the same publish.
                assertEquals(frame.getWidth(), pixels[0] & 0xFF);
                buffers.release();
            }
        } finally {
            // Runs even when an assertion fails, so the publishing loop stops and the thread is
            // joined.
            running.set(false);
            client.join();
        }
    }
}
