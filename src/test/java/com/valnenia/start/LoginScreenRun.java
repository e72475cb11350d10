/*
 * Opens LoginActivity from a launcher intent and waits until the cache status has moved past
 * "Preparing". It then prints every visible view that shows text, an image or progress. If -Dhost
 * is set, it fills the four fields, presses Login and waits for either a started activity or the
 * end of the attempt. If an activity was started, it builds that activity from the intent, waits
 * three seconds and prints its views the same way.
 */
package com.valnenia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnenia.TestSupport;
import com.valnenia.mobile.R;
import com.valnenia.mobile.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as Android's launcher starts it: its entry for LoginActivity, under
 * Robolectric. With -Dhost, -Dport, -Dusername and -Dpassword it fills the login fields, presses
 * Login and prints what each screen then shows. Run by the README's start command, not by the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenRun {

    @Test
    public void start() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                TestSupport.launcherIntent(LoginActivity.class)).setup().get();
        // Waits for the cache check to finish, so the first print shows its outcome and not a
        // placeholder.
        TestSupport.waitUntil(() -> !text(login, R.id.cacheStatus).startsWith("Preparing"));
        print(login);

        String host = System.getProperty("host");
        // Without a host, only the first screen is printed.
        if (host == null) {
            return;
        }
        set(login, R.id.inputHost, host);
        set(login, R.id.inputPort, System.getProperty("port", "43594"));
        set(login, R.id.inputUsername, System.getProperty("username", "player"));
        set(login, R.id.inputPassword, System.getProperty("password", "password"));
        login.findViewById(R.id.btnLogin).performClick();
        // Stops on either outcome: another screen was started, or the attempt ended and the
        // progress bar was hidden.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || login.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        print(login);

        // Takes the started intent off the queue; it is null when login did not get through.
        Intent game = shadowOf(login).getNextStartedActivity();
        if (game != null) {
            // The class comes from the intent, so whichever screen login started is built and
            // given the intent's extras.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup().get();
            long end = System.currentTimeMillis() + 3000;
            // The condition turns true only after three seconds, so this waits that long for the
            // new screen to fill in.
            TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
            print(screen);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    /** Prints each shown view that carries text, an image or progress, by its id. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, are named. For example,
        // 0x7f0a0012 >>> 24 is 0x7f. Platform ids and views without an id get no name.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (id != null && v instanceof TextView) {
            System.out.println(id + ": " + ((TextView) v).getText());
        } else if (id != null && v instanceof ImageView) {
            System.out.println(id + ": " + (((ImageView) v).getDrawable() != null ? "image shown" : "no image"));
        } else if (id != null && v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            // An indeterminate bar prints "busy"; otherwise it prints progress over max, such as
            // 40/100.
            System.out.println(id + ": " + (p.isIndeterminate() ? "busy" : p.getProgress() + "/" + p.getMax()));
        }
        // Recurses depth-first through child views; a hidden group returned early above, so its
        // children are skipped.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
