/*
 * Drives desktop mode on a landscape 1920 by 1080 screen with the touches, pinches and
 * soft-keyboard input a player would give. Each test starts a DesktopActivity over a three-byte
 * cache seed, waits for the client to come up, then feeds events into its DesktopSurfaceView and
 * checks the client's static fields. The touch helper maps canvas points to view pixels. The login
 * helper types through the input connection until the client reports it is logged in with a
 * 960-wide canvas. Because that state is static and outlives a test, tearDown finishes the
 * activity so the client is shut down before the next test starts.
 */
package com.valnenia.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.client.Client;
import com.client.Rasterizer2D;
import com.client.Rasterizer3D;
import com.client.SceneGraph;
import com.client.engine.impl.MouseHandler;
import com.client.features.settings.Preferences;
import com.valnenia.TestSupport;
import com.valnenia.mobile.ui.DesktopActivity;
import com.valnenia.mobile.ui.DesktopSurfaceView;
import com.valnenia.mobile.ui.FrameDoubleBuffer;
import com.valnenia.mobile.ui.LoginActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Desktop mode as a player on a 1920×1080 phone screen drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DesktopModeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<DesktopActivity> controller;
    private DesktopSurfaceView view;

    @Before
    public void setUp() throws Exception {
        // The seed folder holds one three-byte file; startPreparesTheCacheAndFramesReachTheView
        // checks that those three bytes reach both cache folders.
        File seed = tmp.newFolder();
        Files.write(new File(seed, "main_file_cache.dat2").toPath(), new byte[] {1, 2, 3});
        System.setProperty("ethereal.cache.seed", seed.getAbsolutePath());
        // setup() runs the activity through create, start and resume, so onCreate has already
        // started the client.
        controller = Robolectric.buildActivity(DesktopActivity.class).setup();
        // DesktopActivity sets the view as its content view, so it is the content frame's only
        // child.
        view = (DesktopSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.waitUntil(() -> Client.instance != null && MobileDisplay.isActive());
    }

    @After
    public void tearDown() {
        System.clearProperty("ethereal.cache.seed");
        // Calling finish() before destroy() makes isFinishing() true, which is what makes
        // DesktopActivity.onDestroy shut the client down; destroy alone would leave it running, as
        // a recreate does.
        controller.get().finish();
        controller.destroy();
    }

    /** A touch at a point of the client's canvas, pressed for holdMs. */
    private void touch(int gx, int gy, long holdMs) throws InterruptedException {
        // Adding 0.5 aims at the pixel's centre before scaling canvas to view; with a 960-wide
        // canvas, gx 300 maps to x = 300.5 * 1920 / 960 = 601.
        float x = (gx + 0.5f) * 1920 / Client.canvasWidth;
        float y = (gy + 0.5f) * 1080 / Client.canvasHeight;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The finger stays down for a few client cycles, as a person's does.
        Thread.sleep(100);
        // The up event carries time t + holdMs, so the event times record how long the finger was
        // held.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        // Waits after the release so the client can take it before the caller's next step.
        Thread.sleep(100);
    }

    private boolean keyboardShown() {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return shadowOf(imm).isSoftInputVisible();
    }

    /** Taps the name field and types the name and password through the soft keyboard. */
    private void login() throws Exception {
        touch(382, 231, 40);
        // Each SEND action moves the client to the next login field, as the cursor moving from 0
        // to 1 shows in typedLoginSubmitsAndFitsTheCanvasToTheView.
        InputConnection ime = view.onCreateInputConnection(new EditorInfo());
        ime.commitText("zed", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
        ime.commitText("pw", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
        // Login counts as finished only once the canvas is 960 by 540, half the view in each
        // direction.
        TestSupport.waitUntil(() -> Client.loggedIn && Client.canvasWidth == 960);
    }

    @Test
    public void startPreparesTheCacheAndFramesReachTheView() throws Exception {
        File root = new File(view.getContext().getFilesDir(), "ethereal_cache");
        // Seeded into LIVE from the folder the property names, then copied for the client.
        assertEquals(3, new File(root, "LIVE/main_file_cache.dat2").length());
        assertEquals(3, new File(root, "cache/main_file_cache.dat2").length());
        // The private frameBuffers field is read by reflection to take a frame the view received.
        Field buffers = DesktopSurfaceView.class.getDeclaredField("frameBuffers");
        buffers.setAccessible(true);
        Bitmap frame = ((FrameDoubleBuffer) buffers.get(view)).poll(2000);
        assertNotNull(frame);
        // The first frame, from before any login, is 765 wide and shows this colour at (5, 5).
        assertEquals(765, frame.getWidth());
        assertEquals(0xFF1A1410, frame.getPixel(5, 5));
        assertEquals(1920, MobileDisplay.viewWidth());
        assertEquals(0.8, Preferences.getPreferences().brightness, 0);
        // The preference holds 0.8 at once, but Rasterizer3D gets it later, so the test waits for
        // it instead of asserting.
        TestSupport.waitUntil(() -> Rasterizer3D.brightness == 0.8);
        // The phone's launcher lists both ways of playing.
        assertNotNull(TestSupport.launcherIntent(DesktopActivity.class));
        assertNotNull(TestSupport.launcherIntent(LoginActivity.class));
    }

    @Test
    public void aRecreatedScreenGetsTheRunningClientsFrames() throws Exception {
        Client running = Client.instance;
        // A recreate destroys the activity without finishing it, so the client keeps running and
        // must be the same instance afterwards.
        controller.recreate();
        // The recreated activity builds a new view, so it is looked up again.
        view = (DesktopSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(running, Client.instance);
        Field buffers = DesktopSurfaceView.class.getDeclaredField("frameBuffers");
        buffers.setAccessible(true);
        assertNotNull(((FrameDoubleBuffer) buffers.get(view)).poll(2000));
    }

    @Test
    public void bridgeGivesDeviceIdsAndOpensLinksInTheBrowser() {
        String id = Settings.Secure.getString(view.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both ids are built from ANDROID_ID with their prefixes; a null id gives the "unknown"
        // forms.
        assertEquals(id == null ? "android-unknown" : "android-" + id, AndroidBridge.getDeviceMac());
        assertEquals(id == null ? "anubis-mobile-unknown" : "anubis-mobile-" + id, AndroidBridge.getFingerprint());
        // A link given without a scheme must open as an https ACTION_VIEW.
        AndroidBridge.openUrl("example.org/news");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());
    }

    @Test
    public void typedLoginSubmitsAndFitsTheCanvasToTheView() throws Exception {
        // Set to true first, so the final assertFalse shows that logging in clears it.
        Rasterizer3D.lowMem = true;
        touch(382, 231, 40);
        assertTrue(keyboardShown());
        assertEquals(0, Client.instance.loginScreenCursorPos);
        InputConnection ime = view.onCreateInputConnection(new EditorInfo());
        ime.commitText("zed", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.waitUntil(() -> Client.instance.loginScreenCursorPos == 1);
        // Idling the main looper lets keyboard changes settle before checking that it still shows
        // for the password.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboardShown());
        ime.commitText("pw", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.waitUntil(() -> Client.loggedIn && Client.canvasWidth == 960);
        // After the password is submitted, the keyboard is hidden.
        assertFalse(keyboardShown());
        assertEquals(540, Client.canvasHeight);
        assertTrue(MobileHudLayout.isActive());
        assertFalse(Rasterizer3D.lowMem);
    }

    @Test
    public void railTapSwitchesTabAndTogglesThePanel() throws Exception {
        login();
        int[] cell = MobileHudLayout.tabCell(4);
        // Both axes add half of cell[2], which aims at the middle of a square cell.
        touch(cell[0] + cell[2] / 2, cell[1] + cell[2] / 2, 40);
        assertEquals(4, Client.tabID);
        assertTrue(Client.showTabComponents);
        // Tapping the tab that is already selected hides its panel.
        touch(cell[0] + cell[2] / 2, cell[1] + cell[2] / 2, 40);
        assertFalse(Client.showTabComponents);
    }

    @Test
    public void worldTapClicksAndLongPressOpensTheMenu() throws Exception {
        login();
        // Resetting to -1 means that any value of 0 or more afterwards proves the tap clicked a
        // tile.
        SceneGraph.clickedTileX = -1;
        touch(300, 200, 40);
        TestSupport.waitUntil(() -> SceneGraph.clickedTileX >= 0);
        assertFalse(Client.instance.menuOpen);
        // A 40 ms tap must not open the menu, but a 600 ms hold at the same point must.
        touch(300, 200, 600);
        TestSupport.waitUntil(() -> Client.instance.menuOpen);
    }

    @Test
    public void longPressOnTheChatRightClicksWhereTheChatIsDrawnNatively() throws Exception {
        login();
        int x = 0;
        int y = Client.canvasHeight - 40;
        // Walks right along the row 40 pixels above the bottom while the next column is still
        // chat, so x ends on the chat's last column, and the touch falls 20 pixels inside it.
        while (MobileHudLayout.isChat(x + 1, y)) {
            x++;
        }
        touch(x - 20, y, 600);
        TestSupport.waitUntil(() -> Client.instance.menuOpen);
        // The mouse must sit at the chat-native point that toChat gives for the touch.
        assertArrayEquals(MobileHudLayout.toChat(x - 20, y), new int[] {MouseHandler.mouseX, MouseHandler.mouseY});
    }

    private static int stripes() {
        int n = 0;
        // Counts the pixels in the rasterizer's buffer that have exactly this colour, so the pinch
        // test can compare counts from before and after.
        for (int i = 0; i < Rasterizer2D.Rasterizer2D_width * Rasterizer2D.Rasterizer2D_height; i++) {
            n += Rasterizer2D.Rasterizer2D_pixels[i] == 0x2F5220 ? 1 : 0;
        }
        return n;
    }

    private static MotionEvent pinch(long t, int action, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Two pointers at y 400, placed the same distance left and right of x 700.
            coords[i].x = 700 + (i == 0 ? -spread : spread);
            coords[i].y = 400;
        }
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchInTheWorldZoomsWithoutClicking() throws Exception {
        login();
        SceneGraph.clickedTileX = -1;
        Thread.sleep(100);
        int before = stripes();
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone; the second is then added as pointer index 1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
        view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 16 ms apart widen the spread from 130 (step 1) to 400 (step 10), which is
            // also the spread at which the second finger lifts.
            view.dispatchTouchEvent(pinch(t + step * 16, MotionEvent.ACTION_MOVE, 100 + step * 30));
        }
        view.dispatchTouchEvent(pinch(t + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 300, 400, 0));
        // Fewer matching pixels show the view changed, and clickedTileX staying -1 shows that
        // neither finger's lift counted as a click.
        TestSupport.waitUntil(() -> stripes() < before);
        assertEquals(-1, SceneGraph.clickedTileX);
    }
}
