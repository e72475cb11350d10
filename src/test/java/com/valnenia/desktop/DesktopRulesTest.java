/*
 * Checks the desktop-mode rules against the client's static state. MobileDisplay sizes the canvas
 * from the view, MobileBrightness clamps and defers brightness changes, and a chat submit passes
 * through the AndroidCallbacks loop into the KeyHandler queue. SwingUtilities runs posted tasks in
 * order, and MobileHudLayout maps touches onto the tab rail, panel, chat and minimap. Every test
 * starts from the Client set up in setUp and leaves the shared statics reset in tearDown, because
 * these are global and outlive a single test.
 */
package com.valnenia.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import anubis.swing.SwingUtilities;

import com.client.Client;
import com.client.Rasterizer3D;
import com.client.engine.impl.KeyHandler;
import com.client.features.settings.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules desktop mode sizes, brightens and lays out the client by. */
public class DesktopRulesTest {

    @Before
    public void setUp() {
        // A fresh Client each time so that canvas and frame state from an earlier test cannot leak
        // in; the layout rules below read it through Client.instance.
        Client.instance = new Client();
        Client.instance.frameMode(true);
        Client.loggedIn = true;
        // Tabs 0 to 13 each get a distinct interface id, 100 to 113, so no tab counts as empty
        // when the HUD lays out its rail.
        for (int tab = 0; tab < 14; tab++) {
            Client.tabInterfaceIDs[tab] = 100 + tab;
        }
        Client.showTabComponents = true;
    }

    /**
     * Undoes the statics the tests change, including backDialogID, which the chat keyboard test
     * sets and then clears.
     */
    @After
    public void tearDown() {
        Client.instance = null;
        Client.loggedIn = false;
        Client.backDialogID = -1;
    }

    @Test
    public void canvasFitsTheViewWithinItsClamps() {
        // A 2400×1080 view gives 960×432, which is the view scaled by 0.4 with its aspect kept.
        MobileDisplay.setViewSize(2400, 1080);
        assertArrayEquals(new int[] {960, 432}, new int[] {MobileDisplay.width(), MobileDisplay.height()});
        // An 800×600 view gives 720×540, which is the same aspect at 0.9.
        MobileDisplay.setViewSize(800, 600);
        assertArrayEquals(new int[] {720, 540}, new int[] {MobileDisplay.width(), MobileDisplay.height()});
        // Never enlarged, but never under 400×280; the view itself is at least 320×240.
        MobileDisplay.setViewSize(100, 100);
        assertArrayEquals(new int[] {320, 240}, new int[] {MobileDisplay.viewWidth(), MobileDisplay.viewHeight()});
        assertArrayEquals(new int[] {400, 280}, new int[] {MobileDisplay.width(), MobileDisplay.height()});
        // Logged out, the canvas ignores the view and uses the fixed 765×503 size.
        Client.loggedIn = false;
        MobileDisplay.setViewSize(2400, 1080);
        assertArrayEquals(new int[] {765, 503}, new int[] {MobileDisplay.width(), MobileDisplay.height()});
        // Setting a size directly is also clamped: the width 10000 is cut to 3840 and the height
        // 10 is raised to 240.
        MobileDisplay.setSize(10000, 10);
        assertArrayEquals(new int[] {3840, 240}, new int[] {MobileDisplay.width(), MobileDisplay.height()});
    }

    @Test
    public void brightnessIsClampedAndAppliedOnlyWhenDrained() {
        // The clamp maps NaN to the 0.8 default, values over 1.0 down to 1.0, and values under 0.6
        // up to 0.6, so 0.59 is out of range.
        assertEquals(0.8, MobileBrightness.clamp(Double.NaN), 0);
        assertEquals(1.0, MobileBrightness.clamp(1.4), 0);
        assertEquals(0.6, MobileBrightness.clamp(0.2), 0);
        assertFalse(MobileBrightness.inRange(0.59));
        Rasterizer3D.setBrightness(0.7);
        // The request is clamped from 0.3 to 0.6 and stored in the preferences at once, but the
        // rasterizer keeps 0.7 until drain() runs.
        MobileBrightness.request(0.3);
        assertEquals(0.6, Preferences.getPreferences().brightness, 0);
        assertEquals(0.7, Rasterizer3D.brightness, 0);
        MobileBrightness.drain();
        assertEquals(0.6, Rasterizer3D.brightness, 0);
        // A second drain with no new request must leave a brightness set directly in the meantime
        // alone, so each request is applied once.
        Rasterizer3D.setBrightness(0.9);
        MobileBrightness.drain();
        assertEquals(0.9, Rasterizer3D.brightness, 0);
    }

    @Test
    public void oneChatSubmitInjectsOneEnter() {
        // Empties the static key queue first, since another test may have left keys in it.
        while (KeyHandler.poll() != null) {
        }
        MobileChatBridge.requestSubmit();
        // The loop runs twice for one submit; the single queued event shows the request is
        // consumed on the first tick.
        new AndroidCallbacks().clientMainLoop();
        new AndroidCallbacks().clientMainLoop();
        // One event whose two ints are both 10, because '\n' is char code 10.
        assertArrayEquals(new int[] {10, '\n'}, KeyHandler.poll());
        assertNull(KeyHandler.poll());
    }

    @Test
    public void laterTasksRunOneAtATimeInTheOrderPosted() throws Exception {
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(2);
        // The first task sleeps 100 ms; if the tasks ran at the same time, 2 would be recorded
        // before 1.
        SwingUtilities.invokeLater(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            ran.add(1);
            done.countDown();
        });
        // The list is synchronized and the latch counts both tasks because the tasks run off the
        // test thread.
        SwingUtilities.invokeLater(() -> {
            ran.add(2);
            done.countDown();
        });
        // A five-second bound, so that a task that never runs fails the test instead of hanging
        // it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2), ran);
    }

    @Test
    public void hudLayoutMapsTouchesToTheNativePlacesOnEachCanvas() {
        // The same view is kept while three canvases are tried, including the 765×503 logged-out
        // size, so the layout has to scale to each one.
        MobileDisplay.setViewSize(1920, 1080);
        // Each pass sets Client's canvas size directly, and every layout query below reads that
        // size.
        for (int[] size : new int[][] {{960, 540}, {1280, 720}, {765, 503}}) {
            int w = size[0];
            int h = size[1];
            Client.canvasWidth = w;
            Client.canvasHeight = h;
            assertTrue(MobileHudLayout.isActive());

            // The cell is {x, y, size}, and size serves as both width and height. The cell must
            // fit in the canvas, and a touch one pixel inside it must map back to tab 4 on the
            // rail.
            int[] cell = MobileHudLayout.tabCell(4);
            assertTrue(cell[0] + cell[2] <= w && cell[1] + cell[2] <= h);
            assertEquals(4, MobileHudLayout.tabAt(cell[0] + 1, cell[1] + 1));
            assertTrue(MobileHudLayout.isRail(cell[0] + 1, cell[1] + 1));

            // The panel origin lies left of the tab cell and maps to itself under toPanel, and a
            // touch just inside it blocks the world.
            int px = MobileHudLayout.logicalPanelX();
            int py = MobileHudLayout.logicalPanelY();
            assertTrue(px < cell[0]);
            assertArrayEquals(new int[] {px, py}, MobileHudLayout.toPanel(px, py));
            assertTrue(MobileHudLayout.blocksWorld(px + 1, py + 1));

            // The chat's top-left corner is the logical chat's, one pixel in.
            int chatY = h - 1;
            // Walks up from the bottom row at x = 0 while the row above is still chat, which ends
            // on the chat's top screen row. For h = 503, the expected logical point is (1, 339).
            while (MobileHudLayout.isChat(0, chatY - 1)) {
                chatY--;
            }
            assertArrayEquals(new int[] {1, h - 165 + 1}, MobileHudLayout.toChat(0, chatY));
            // Only a touch near the chat's top row asks for the keyboard; the bottom row does not.
            assertTrue(MobileHudLayout.wantsKeyboard(1, chatY + 1));
            assertFalse(MobileHudLayout.wantsKeyboard(1, h - 1));
            // While a back dialog id is set, even that top-row touch does not ask for the
            // keyboard.
            Client.backDialogID = 4882;
            assertFalse(MobileHudLayout.wantsKeyboard(1, chatY + 1));
            Client.backDialogID = -1;

            // The scaled minimap maps back into the native 217-wide one at the top right.
            assertArrayEquals(new int[] {w - 1, 0}, MobileHudLayout.toMinimap(w - 1, 0));
            // The scaled minimap's leftmost top pixel must land within the native 217-wide
            // minimap, at x from w − 217 to w − 1 and y 0.
            int[] left = MobileHudLayout.toMinimap(cornerOfMap(w), 0);
            assertTrue(left[0] >= w - 217 && left[1] == 0);
            // A point a third of the way across and down is outside every HUD part, so touches
            // there reach the world.
            assertFalse(MobileHudLayout.blocksWorld(w / 3, h / 3));
        }
    }

    /** The leftmost column of the scaled minimap on the top row. */
    private static int cornerOfMap(int w) {
        // Starts at the top-right pixel; if that pixel is not minimap, w − 1 is returned as is.
        int x = w - 1;
        // Steps left while the next column on row 0 is still minimap, and stops on the first
        // column that is.
        while (MobileHudLayout.isMinimap(x - 1, 0)) {
            x--;
        }
        return x;
    }
}
