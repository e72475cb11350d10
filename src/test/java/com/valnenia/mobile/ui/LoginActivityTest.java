/*
 * Drives LoginActivity under Robolectric by filling its fields and pressing Login. Tests run
 * against a local GameServer or, in one test, bare loopback sockets that answer when the test says
 * so. Because login finishes asynchronously, tests poll the status text, the progress bar or the
 * next started activity. tearDown clears the static GameSession and closes whatever server a test
 * started.
 */
package com.valnenia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valnenia.TestSupport;
import com.valnenia.gamecore.util.AppLog;
import com.valnenia.mobile.R;
import com.valnenia.mobile.net.GameSession;
import com.valnenia.stub.GameServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Stays null in tests that start no server, hence the check in tearDown.
     */
    private GameServer server;

    @After
    public void tearDown() throws Exception {
        GameSession.clear();
        if (server != null) {
            server.close();
        }
    }

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void fill(LoginActivity a, String name, String password, int port) {
        ((TextView) a.findViewById(R.id.inputUsername)).setText(name);
        ((TextView) a.findViewById(R.id.inputPassword)).setText(password);
        ((TextView) a.findViewById(R.id.inputHost)).setText("127.0.0.1");
        ((TextView) a.findViewById(R.id.inputPort)).setText(String.valueOf(port));
    }

    private static String status(LoginActivity a) {
        return ((TextView) a.findViewById(R.id.statusText)).getText().toString();
    }

    /**
     * Both hold once an attempt has ended: the progress bar is hidden and some status text has
     * been written.
     */
    private static boolean idle(LoginActivity a) {
        return a.findViewById(R.id.progress).getVisibility() != View.VISIBLE && !status(a).isEmpty();
    }

    @Test
    public void opensWithAllItsViewsFromThePackedResources() {
        LoginActivity a = open();
        int[] ids = {R.id.inputUsername, R.id.inputPassword, R.id.inputHost, R.id.inputPort,
                R.id.inputCaptcha, R.id.checkRemember, R.id.btnLogin, R.id.statusText, R.id.progress,
                R.id.cacheProgress, R.id.cacheStatus, R.id.captchaBox, R.id.captchaImage,
                R.id.rasterProof, R.id.logScroll, R.id.logText, R.id.btnShowLogs, R.id.btnCopyLogs};
        for (int id : ids) {
            assertNotNull(a.findViewById(id));
        }
        assertEquals(View.GONE, a.findViewById(R.id.captchaBox).getVisibility());
        assertEquals("203.0.113.10", ((TextView) a.findViewById(R.id.inputHost)).getText().toString());
    }

    @Test
    public void loginOpensGameActivityWithAnActiveSession() throws Exception {
        server = TestSupport.startServer(false);
        LoginActivity a = open();
        fill(a, "alice", "secret", server.getPort());
        a.findViewById(R.id.btnLogin).performClick();
        // Login finishes off the main thread, so the test polls until GameActivity has been
        // started.
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("username"));
        assertEquals("alice", GameSession.getActive().getUsername());
        // After a successful login the host typed in is stored under "host" in the
        // "ethereal_mobile" preferences.
        assertEquals("127.0.0.1", a.getSharedPreferences("ethereal_mobile", 0).getString("host", null));
    }

    @Test
    public void captchaIsShownThenAnswered() throws Exception {
        // With true, the server asks for a captcha, which this test then sees.
        server = TestSupport.startServer(true);
        LoginActivity a = open();
        fill(a, "bob", "pw", server.getPort());
        a.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitUntil(() -> a.findViewById(R.id.captchaBox).getVisibility() == View.VISIBLE && idle(a));
        assertEquals("Enter the captcha below (case sensitive).", status(a));

        ((TextView) a.findViewById(R.id.inputCaptcha)).setText(server.captchaFor("bob"));
        a.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Once the captcha is accepted, the box is hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.captchaBox).getVisibility());
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        server = TestSupport.startServer(false);
        LoginActivity first = open();
        fill(first, "carol", "right", server.getPort());
        first.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitUntil(() -> shadowOf(first).getNextStartedActivity() != null);
        // The first login leaves an active session; clearing it lets the second attempt start
        // without one.
        GameSession.clear();

        LoginActivity a = open();
        fill(a, "carol", "wrong", server.getPort());
        a.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitUntil(() -> status(a).equals("Invalid username or password."));
        // A refused login starts no activity.
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void aLoginWaitingBehindTheCacheDownloadKeepsLoginDisabled() throws Exception {
        // Saves the property so finally can restore it for later tests.
        String cacheUrl = System.getProperty("ethereal.cache.url");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks free loopback ports; both sockets accept only when the test calls accept.
        try (ServerSocket cacheHost = new ServerSocket(0, 1, loopback);
                ServerSocket gameHost = new ServerSocket(0, 1, loopback)) {
            // Keeps accept from blocking forever if the activity never connects.
            cacheHost.setSoTimeout(10_000);
            gameHost.setSoTimeout(10_000);
            // Points the cache download at the local socket, so the test controls its reply.
            System.setProperty("ethereal.cache.url", "http://127.0.0.1:" + cacheHost.getLocalPort() + "/cache.zip");
            LoginActivity a = open();
            fill(a, "erin", "pw", gameHost.getLocalPort());
            a.findViewById(R.id.btnLogin).performClick();
            try (Socket download = cacheHost.accept()) {
                // An empty 404 makes the download fail, which the cache status reports as a
                // warning.
                download.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            // The download has failed and the login now waits on a server that has not answered.
            TestSupport.waitUntil(() -> ((TextView) a.findViewById(R.id.cacheStatus)).getText().toString()
                    .startsWith("Cache warn"));
            assertFalse(a.findViewById(R.id.btnLogin).isEnabled());
            // Accepting the queued connection and closing it ends the pending login, so the screen
            // must go back to idle and re-enable Login.
            gameHost.accept().close();
            TestSupport.waitUntil(() -> idle(a));
            assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        } finally {
            System.setProperty("ethereal.cache.url", cacheUrl);
        }
    }

    @Test
    public void logPanelShowsAndCopiesTheLogTailAndCrashesAreLogged() {
        // Clears any earlier handler, so the handler called below is the one the screen installs
        // when it opens.
        Thread.setDefaultUncaughtExceptionHandler(null);
        LoginActivity a = open();
        a.findViewById(R.id.btnShowLogs).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.logScroll).getVisibility());
        String shown = ((TextView) a.findViewById(R.id.logText)).getText().toString();
        // The panel starts with the path of the log file, followed by its tail.
        assertTrue(shown.startsWith("FILE: " + AppLog.getLogFile().getAbsolutePath()));
        assertTrue(shown.contains("I/Login: screen open"));

        // Calls the handler directly with an unstarted thread, so the crash is logged without
        // anything actually failing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        a.findViewById(R.id.btnCopyLogs).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("E/CRASH: Uncaught on worker: java.lang.IllegalStateException: boom"));
    }

    @Test
    public void invalidFieldsAreRefusedBeforeConnecting() {
        LoginActivity a = open();
        // "al" has only two characters. Port 1 is never contacted, because each check here fails
        // before any connection is made.
        fill(a, "al", "pw", 1);
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("Username must be at least 3 characters.", status(a));
        fill(a, "alice", "", 1);
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter your password.", status(a));
        ((TextView) a.findViewById(R.id.inputPassword)).setText("pw");
        ((TextView) a.findViewById(R.id.inputPort)).setText("x");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("Port must be a number.", status(a));
    }
}
