/*
 * Drives GameActivity under Robolectric as a player would, against a local GameServer. setUp logs
 * "dave" in through LoginClient, builds the activity and waits until the HUD shows the starting
 * state. Tests map raster points to view touches and step the engine by hand with frame(). Each
 * then polls the HUD or hint text until it reflects the server's reply. GameSession is static, so
 * tearDown clears it and closes the server before the next test starts.
 */
package com.valnenia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnenia.TestSupport;
import com.valnenia.gamecore.engine.MobileGameEngine;
import com.valnenia.mobile.R;
import com.valnenia.mobile.net.GameSession;
import com.valnenia.mobile.net.LoginClient;
import com.valnenia.mobile.net.LoginResult;
import com.valnenia.stub.GameServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game screen against the server stand-in, as a player drives it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private GameServer server;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GameSurfaceView surface;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(false);
        // The message callback ignores progress text; only the returned status is checked.
        LoginResult result = new LoginClient("127.0.0.1", server.getPort(), 127, null, null, 1)
                .login("dave", "pw", "", message -> { });
        assertEquals(LoginResult.Status.SUCCESS, result.status);
        controller = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("username", "dave")).setup();
        activity = controller.get();
        surface = activity.findViewById(R.id.gameSurface);
        // Starting state: HP 10/10, N2 and inv 3. Later tests wait for these parts to change, such
        // as N1 or inv 2.
        TestSupport.waitUntil(() -> hud().startsWith("dave · HP 10/10 · N2 · inv 3 · "));
        assertEquals(10, ((ProgressBar) activity.findViewById(R.id.hpBar)).getProgress());
    }

    @After
    public void tearDown() throws Exception {
        // Clears the static session so the next test's setUp does not find one left over.
        GameSession.clear();
        server.close();
    }

    private String hud() {
        return ((TextView) activity.findViewById(R.id.gameStatus)).getText().toString();
    }

    private String hint() {
        return ((TextView) activity.findViewById(R.id.gameHint)).getText().toString();
    }

    /** One pass of the surface's render loop: a client tick, then a frame. */
    private MobileGameEngine frame() throws InterruptedException {
        Thread.sleep(40);
        // Runs one client tick and then one graphics tick, the order the Javadoc gives for a pass
        // of the render loop.
        surface.getEngine().clientTick();
        surface.getEngine().graphicsTick();
        return surface.getEngine();
    }

    /** Taps (or long-presses) the view where raster point (bx, by) is shown. */
    private void touch(int bx, int by, boolean longPress) throws InterruptedException {
        // Scales from the 765×503 raster to the view's size, adding 0.5 to hit the pixel's centre.
        // For example, bx 382 on a 1530-wide view gives 382.5 * 1530 / 765 = 765.
        float x = (bx + 0.5f) * surface.getWidth() / 765f;
        float y = (by + 0.5f) * surface.getHeight() / 503f;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advances the main looper 600 ms while the finger is still down, so the view's
            // long-press can fire before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One engine pass so the touch is processed before the test checks its effect.
        frame();
        if (longPress) {
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
    }

    /** The raster point where an NPC at the tile stands, from the camera of the last frame. */
    private int[] onScreen(int tileX, int tileY, int height) throws InterruptedException {
        frame();
        int[] xy = new int[2];
        // World coordinates use 128 units per tile, plus 64 for the tile's centre: tile 3223
        // becomes 3223 * 128 + 64 = 412608. The height is passed as the middle coordinate.
        surface.getEngine().getScene().getCamera().project(tileX * 128 + 64, height, tileY * 128 + 64, xy);
        return xy;
    }

    @Test
    public void tapOnTheGroundWalksThere() throws Exception {
        int[] p = onScreen(3223, 3219, 0);
        touch(p[0], p[1], false);
        TestSupport.waitUntil(() -> hint().startsWith("X:3223 Y:3219 "));
    }

    @Test
    public void tapOnAnNpcAttacksItUntilItIsGone() throws Exception {
        int[] p = onScreen(3221, 3214, 36);
        touch(p[0], p[1], false);
        // The NPC count dropping from N2 to N1 shows the attacked NPC is gone.
        TestSupport.waitUntil(() -> hud().contains("N1 · "));
    }

    @Test
    public void longPressOpensTheMenuWhoseChoicesAct() throws Exception {
        int[] p = onScreen(3221, 3214, 36);
        touch(p[0], p[1], true);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attack Guard", menu.getListView().getAdapter().getItem(0));
        assertEquals("Walk here", menu.getListView().getAdapter().getItem(1));
        assertEquals("Examine Guard", menu.getListView().getAdapter().getItem(2));
        // Position 1 is "Walk here", so the player walks to the NPC's tile instead of attacking.
        menu.getListView().performItemClick(null, 1, 1);
        TestSupport.waitUntil(() -> hint().startsWith("X:3221 Y:3214 "));
    }

    /** Opens the inventory overlay and taps bag slot 0 or 1. */
    private void tapSlot(int slot) throws InterruptedException {
        activity.findViewById(R.id.btnInv).performClick();
        frame();
        // Scans the whole 765×503 raster and taps the first point that hitTestSlot maps to the
        // slot. If no point matches, nothing is tapped.
        for (int y = 0; y < 503; y++) {
            for (int x = 0; x < 765; x++) {
                if (surface.getEngine().getUi().hitTestSlot(x, y) == slot) {
                    touch(x, y, false);
                    return;
                }
            }
        }
    }

    @Test
    public void slotTapUsesTheItem() throws Exception {
        tapSlot(1);
        // The bag going from 3 items to 2 shows the item was used.
        TestSupport.waitUntil(() -> hud().contains("inv 2 "));
    }

    @Test
    public void slotTapInWearModeWearsTheItem() throws Exception {
        activity.findViewById(R.id.btnWearMode).performClick();
        assertEquals("Mode: Wear", ((TextView) activity.findViewById(R.id.btnWearMode)).getText().toString());
        tapSlot(0);
        // In wear mode the same tap equips the item, which shows in the hint as eq 1, not as a
        // use.
        TestSupport.waitUntil(() -> hint().contains("· eq 1 ·"));
        activity.findViewById(R.id.btnInv).performClick();
        assertEquals("Inventory · gear 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void bankEmptiesTheBag() throws Exception {
        activity.findViewById(R.id.btnBank).performClick();
        // All three items leave the bag for the bank.
        TestSupport.waitUntil(() -> hint().contains("inv 0/srv0") && hint().contains("bank 3"));
    }

    @Test
    public void rotatingKeepsTheScreenAndItsOneConnection() throws Exception {
        // Turns the orientation and swaps the width and height in dp, as a real rotation would.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        int w = turned.screenWidthDp;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = w;
        controller.configurationChange(turned);
        // The same instance means the configuration change was handled in place and the activity
        // was not recreated.
        assertSame(activity, controller.get());
        activity.findViewById(R.id.btnBank).performClick();
        // Banking still works, so the connection from before the rotation is still in use.
        TestSupport.waitUntil(() -> hint().contains("bank 3"));
    }

    @Test
    public void logoutEndsTheSession() {
        activity.findViewById(R.id.btnLogout).performClick();
        // Logout drops the static session as well as finishing the screen.
        assertNull(GameSession.getActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutASessionTheScreenAsksToLoginAgain() {
        // Removes the session setUp created, so the activity opens with none.
        GameSession.clear();
        GameActivity alone = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("No session — login again.",
                ((TextView) alone.findViewById(R.id.gameStatus)).getText().toString());
        alone.findViewById(R.id.btnLogout).performClick();
        assertTrue(alone.isFinishing());
    }
}
