package com.valnenia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valnenia.stub.GameServer;

import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game server stand-in on an ephemeral loopback port, waits on the UI thread and finds
 * the package's launcher entries.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** A started server with two guards, a banker and a sword, plate and coins in the bag. */
    public static GameServer startServer(boolean captcha) throws Exception {
        Properties p = new Properties();
        p.setProperty("port", "0");
        p.setProperty("spawn", "3222,3218");
        p.setProperty("npcs", "1:311:3224,3216;2:398:3221,3214");
        p.setProperty("items", "1277:1,1117:1,995:250");
        p.setProperty("captcha", String.valueOf(captcha));
        p.setProperty("difficulty", "4");
        GameServer server = new GameServer(p);
        server.start();
        return server;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The launcher's intent for the activity, from the package's entry for it; else null. */
    public static Intent launcherIntent(Class<? extends Activity> activity) {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(activity.getName())) {
                return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        return null;
    }
}
