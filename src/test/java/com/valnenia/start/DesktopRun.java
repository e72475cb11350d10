/*
 * Reads what the desktop client shows from Client's static fields and from MobileDisplay and
 * MobileHudLayout, since the activity's own view exposes only its size. The first wait makes sure
 * Client.instance exists before print reads its cursor field. With -Dusername set, it waits for a
 * second state, logged in and with the canvas no longer 765 wide, before printing again.
 */
package com.valnenia.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.client.Client;
import com.valnenia.TestSupport;
import com.valnenia.desktop.MobileDisplay;
import com.valnenia.desktop.MobileHudLayout;
import com.valnenia.mobile.ui.DesktopActivity;
import com.valnenia.mobile.ui.DesktopSurfaceView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts desktop mode from its launcher entry in its host, Robolectric, on a 1920×1080 phone
 * screen and prints what it shows. With -Dusername and -Dpassword it taps the login text area,
 * types both through the soft keyboard's connection and submits them. Run by the README's start
 * command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DesktopRun {

    @Test
    public void start() throws Exception {
        DesktopActivity activity = Robolectric.buildActivity(DesktopActivity.class,
                TestSupport.launcherIntent(DesktopActivity.class)).setup().get();
        DesktopSurfaceView view = (DesktopSurfaceView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.waitUntil(() -> Client.instance != null && MobileDisplay.isActive());
        print(view);

        String name = System.getProperty("username");
        if (name != null) {
            long t = SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f;
            // Aims 20 raster rows above the centre, scaled from the 503-row raster. On a 1080-tall
            // view, 540 - 20 * 1080 / 503 ≈ 497.
            float y = view.getHeight() / 2f - 20f * view.getHeight() / 503f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
            // Text is committed through an input connection as the soft keyboard would send it,
            // not as key events.
            InputConnection ime = view.onCreateInputConnection(new EditorInfo());
            ime.commitText(name, 1);
            // Each value is followed by a SEND action: the first goes with the username, the
            // second with the password.
            ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
            ime.commitText(System.getProperty("password", "password"), 1);
            ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
            // Waits until the client is logged in and its canvas width has moved off 765.
            TestSupport.waitUntil(() -> Client.loggedIn && Client.canvasWidth != 765);
            // Runs 500 ms of main-looper work so the view has settled before the second print.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            print(view);
        }
        activity.finish();
    }

    private static void print(DesktopSurfaceView view) {
        // The login cursor is printed only on the login screen; once logged in, "in game" replaces
        // it.
        System.out.println("== DesktopActivity: view " + view.getWidth() + "x" + view.getHeight()
                + ", client canvas " + Client.canvasWidth + "x" + Client.canvasHeight
                + (Client.loggedIn ? ", in game" : ", login screen, cursor on field "
                + Client.instance.loginScreenCursorPos)
                + (MobileHudLayout.isActive() ? ", phone HUD on" : ""));
    }
}
