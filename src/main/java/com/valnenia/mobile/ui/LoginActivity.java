/*
 * Runs the login screen: it loads saved connection details, checks the form, sends the login on a
 * background thread and, on success, opens GameActivity with the username and rights. When the
 * screen opens it also prepares the game cache with MobileCacheDownloader and draws a small
 * software-rendered test image. The cache task and each login share one single-thread executor,
 * and every view change is posted back with runOnUiThread. The loading flag is the state they
 * share, so a cache task that finishes during a login leaves the button disabled. A log panel
 * shows the tail of the AppLog file and can copy or share it.
 */
package com.valnenia.mobile.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valnenia.gamecore.cache.CacheStore;
import com.valnenia.gamecore.cache.MobileCacheDownloader;
import com.valnenia.gamecore.raster.AndroidRasterProvider;
import com.valnenia.gamecore.raster.Rasterizer2D;
import com.valnenia.gamecore.raster.Rasterizer3D;
import com.valnenia.gamecore.util.AppLog;
import com.valnenia.mobile.R;
import com.valnenia.mobile.net.LoginClient;
import com.valnenia.mobile.net.LoginResult;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {

    /**
     * The same preferences file is read in onCreate and written in attemptLogin, under the keys
     * host, port, username and remember.
     */
    private static final String PREFS = "ethereal_mobile";

    private EditText inputUsername, inputPassword, inputHost, inputPort, inputCaptcha;
    private CheckBox checkRemember;
    private Button btnLogin;
    private TextView statusText, cacheStatus;
    private ProgressBar progress, cacheProgress;
    private LinearLayout captchaBox;
    private ImageView captchaImage;
    private ImageView rasterProof;
    private TextView logText;
    private ScrollView logScroll;
    private boolean logsVisible;
    /** Set while a login is under way, between setLoading(true) and setLoading(false). */
    private boolean loading;

    /**
     * Tasks run one at a time in the order they are submitted, so a login tapped while ensureCache
     * is still running waits until the cache task ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_login);

        inputUsername = findViewById(R.id.inputUsername);
        inputPassword = findViewById(R.id.inputPassword);
        inputHost = findViewById(R.id.inputHost);
        inputPort = findViewById(R.id.inputPort);
        inputCaptcha = findViewById(R.id.inputCaptcha);
        checkRemember = findViewById(R.id.checkRemember);
        btnLogin = findViewById(R.id.btnLogin);
        statusText = findViewById(R.id.statusText);
        progress = findViewById(R.id.progress);
        cacheProgress = findViewById(R.id.cacheProgress);
        cacheStatus = findViewById(R.id.cacheStatus);
        captchaBox = findViewById(R.id.captchaBox);
        captchaImage = findViewById(R.id.captchaImage);
        rasterProof = findViewById(R.id.rasterProof);
        logScroll = findViewById(R.id.logScroll);
        logText = findViewById(R.id.logText);
        Button btnShowLogs = findViewById(R.id.btnShowLogs);
        Button btnCopyLogs = findViewById(R.id.btnCopyLogs);

        // These defaults apply only when nothing is saved yet; the username is stored only when
        // Remember was checked at the last login attempt.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        inputHost.setText(prefs.getString("host", "203.0.113.10"));
        inputPort.setText(String.valueOf(prefs.getInt("port", 52778)));
        inputUsername.setText(prefs.getString("username", ""));
        checkRemember.setChecked(prefs.getBoolean("remember", true));

        // ALWAYS enable Login — never gate on background init.
        btnLogin.setEnabled(true);
        btnLogin.setAlpha(1f);

        btnLogin.setOnClickListener(v -> attemptLogin());
        btnShowLogs.setOnClickListener(v -> toggleLogs());
        btnCopyLogs.setOnClickListener(v -> copyLogsToClipboard());

        // Init cache + log (safe — never throws to caller)
        try {
            // CacheStore must be set up before startCacheBootstrap, whose completion calls
            // findDat2 and countLiveFiles. Because Throwable is caught, a failed init only changes
            // cacheStatus, and the bootstrap still starts.
            CacheStore.init(getFilesDir());
            AppLog.init(getFilesDir());
            AppLog.installCrashHandler();
            AppLog.i("Login", "screen open");
        } catch (Throwable ignored) {
            cacheStatus.setText("Cache init error — login still allowed");
        }

        startCacheBootstrap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The panel is refreshed only when it is open, so log lines written while the screen was
        // in the background show up on return.
        if (logsVisible) {
            refreshLogView();
        }
    }

    private void toggleLogs() {
        logsVisible = !logsVisible;
        if (logScroll != null) {
            logScroll.setVisibility(logsVisible ? View.VISIBLE : View.GONE);
        }
        if (logsVisible) {
            refreshLogView();
        }
    }

    private void refreshLogView() {
        if (logText == null) return;
        logText.setText(buildLogDump());
    }

    private String buildLogDump() {
        String tail = AppLog.readTail(12000);
        File f = AppLog.getLogFile();
        // The dump starts with the log file's path, or "?" when AppLog has no file, followed by
        // the text from readTail.
        String path = f != null ? f.getAbsolutePath() : "?";
        return "FILE: " + path + "\n\n" + tail;
    }

    /** Copy log tail to clipboard + show a share sheet so it can be pasted anywhere. */
    private void copyLogsToClipboard() {
        try {
            String dump = buildLogDump();
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                // A missing clipboard service is skipped without error, and the share chooser
                // still opens with the same text.
                cm.setPrimaryClip(ClipData.newPlainText("anubis-logs", dump));
            }
            // Also open the Android share sheet.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, dump);
            startActivity(Intent.createChooser(share, "Share Ethereal logs"));
            Toast.makeText(this, "Logs copied — paste anywhere", Toast.LENGTH_SHORT).show();
            AppLog.i("Login", "logs copied chars=" + dump.length());
            // After copying, the panel is opened if it was closed, so the user sees the text that
            // was copied.
            if (!logsVisible) {
                logsVisible = true;
                if (logScroll != null) logScroll.setVisibility(View.VISIBLE);
                refreshLogView();
            }
        } catch (Throwable t) {
            // Any Throwable in the copy or share steps becomes a toast and a log entry, and the
            // screen keeps running.
            Toast.makeText(this, "Copy failed: " + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            AppLog.e("Login", "copy logs failed", t);
        }
    }

    private void startCacheBootstrap() {
        cacheProgress.setVisibility(View.VISIBLE);
        cacheProgress.setIndeterminate(false);
        cacheProgress.setProgress(0);
        cacheStatus.setText("Preparing cache…");

        // ensureCache runs on the executor thread, so each progress callback is posted to the UI
        // thread before it touches the progress bar or the label.
        executor.execute(() -> {
            try {
                MobileCacheDownloader.ensureCache((percent, message) ->
                        runOnUiThread(() -> {
                            cacheProgress.setProgress(percent);
                            cacheStatus.setText(message);
                        }));
                runOnUiThread(() -> {
                    // The bar is set to 100 whatever the last reported percent was; the label adds
                    // the live file count and whether findDat2 found a file.
                    cacheProgress.setProgress(100);
                    File dat = CacheStore.findDat2();
                    cacheStatus.setText("Cache ready · files " + CacheStore.countLiveFiles()
                            + (dat != null ? " · dat2 OK" : " · NO dat2"));
                    // login already enabled — just confirm, unless a login is under way
                    btnLogin.setEnabled(!loading);
                    btnLogin.setAlpha(loading ? 0.5f : 1f);
                    // A failure while drawing the test image is swallowed, so it cannot undo the
                    // cache-ready state shown above.
                    try { showRasterProof(); } catch (Throwable ignored) {}
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    // On failure the message is shown in the error colour, but the button is still
                    // set from loading, so login stays possible without a cache.
                    cacheStatus.setText("Cache warn: " + t.getMessage() + " — login OK");
                    cacheStatus.setTextColor(Color.parseColor("#E85D5D"));
                    btnLogin.setEnabled(!loading);
                    btnLogin.setAlpha(loading ? 0.5f : 1f);
                });
            }
        });
    }

    /** Draw a tiny software-composed frame + a text line. That line proves
     *  AndroidRasterProvider / Rasterizer2D are alive (pure Java pipeline). */
    private void showRasterProof() {
        if (rasterProof == null) return;
        // The loops below write Rasterizer2D_pixels with a row width of 160, and the result is
        // read back from provider.getPixels(). The drawing therefore depends on setRaster making
        // these the same 160x90 buffer.
        AndroidRasterProvider provider = new AndroidRasterProvider(160, 90);
        provider.setRaster();
        Rasterizer3D.useViewport();
        int w = 160, h = 90;
        Rasterizer2D.clear(0x1A2238);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // This paints a checkerboard of 8x8 cells: x=10, y=3 gives 1+0=1, an odd sum, so
                // the pixel keeps the clear colour; x=10, y=9 gives 1+1=2, so it is painted.
                if (((x / 8) + (y / 8)) % 2 == 0) {
                    Rasterizer2D.Rasterizer2D_pixels[y * w + x] = 0xFF3A5F8C;
                }
            }
        }
        Rasterizer2D.fillRectangle(20, 20, 120, 50, 0x2A231C);
        Rasterizer2D.drawRectangle(20, 20, 120, 50, 0xE0B84A);
        Rasterizer2D.drawString("ETHEREAL RASTER OK", 28, 40, 0xE0B84A);

        int[] px = provider.getPixels();
        for (int i = 0; i < px.length; i++) {
            // The clear, fill and text colours have no alpha byte, and ARGB_8888 would show those
            // pixels as transparent; OR-ing turns 0x1A2238 into 0xFF1A2238.
            px[i] |= 0xFF000000;
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, w, 0, 0, w, h);
        rasterProof.setImageBitmap(bmp);
        rasterProof.setVisibility(View.VISIBLE);
    }

    private void attemptLogin() {
        String username = inputUsername.getText().toString().trim();
        String password = inputPassword.getText().toString();
        String captcha = inputCaptcha.getText().toString().trim();
        // The host is normalised before it is checked and saved, so the stored host is the
        // normalised form.
        String host = LoginClient.normalizeHost(inputHost.getText().toString());
        String portText = inputPort.getText().toString().trim();

        // Checks run in this order, and the first one that fails shows its error and returns
        // before anything is saved or sent.
        if (username.length() < 3) { setStatus("Username must be at least 3 characters.", true); return; }
        if (password.isEmpty()) { setStatus("Enter your password.", true); return; }
        if (host.isEmpty()) { setStatus("Enter server host.", true); return; }
        // A captcha is required only after a CAPTCHA result has made the box visible.
        if (captchaBox.getVisibility() == View.VISIBLE && captcha.isEmpty()) {
            setStatus("Enter the captcha (case sensitive).", true); return;
        }

        int port;
        try { port = Integer.parseInt(portText); }
        catch (NumberFormatException e) { setStatus("Port must be a number.", true); return; }

        // Settings are saved before connecting, so host and port are remembered even when the
        // login fails; unchecking Remember deletes any stored username.
        SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        ed.putString("host", host).putInt("port", port).putBoolean("remember", checkRemember.isChecked());
        if (checkRemember.isChecked()) ed.putString("username", username); else ed.remove("username");
        ed.apply();

        // The form is disabled and loading is set before the task is queued, so a cache task that
        // completes meanwhile leaves the button off.
        setLoading(true);
        setStatus(getString(R.string.status_connecting), false);

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "unknown", so mac, uid and uuid are still built; uuid is the
        // absolute value of the string's hash.
        if (androidId == null) androidId = "unknown";
        String mac = "android-" + androidId;
        String uid = "anubis-mobile-" + androidId;
        int uuid = Math.abs(androidId.hashCode());

        LoginClient client = new LoginClient(host, port, 127, mac, uid, uuid);

        executor.execute(() -> {
            try {
                // Progress messages from the login are posted to the UI thread and shown as
                // normal, non-error status.
                LoginResult result = client.login(username, password, captcha,
                        msg -> runOnUiThread(() -> setStatus(msg, false)));
                runOnUiThread(() -> {
                    // The form is re-enabled first on every result, before the result is handled.
                    setLoading(false);
                    if (result.status == LoginResult.Status.SUCCESS) {
                        captchaBox.setVisibility(View.GONE);
                        setStatus(result.message, false);
                        // This activity is not finished here, so going back from the game returns
                        // to the login screen.
                        Intent i = new Intent(LoginActivity.this, GameActivity.class);
                        i.putExtra("username", username);
                        i.putExtra("rights", result.rights);
                        startActivity(i);
                    } else if (result.status == LoginResult.Status.CAPTCHA) {
                        // The answer field is cleared and focused so the next attempt sends a
                        // fresh answer for the new image.
                        showCaptcha(result.captchaImage);
                        setStatus(result.message, true);
                        inputCaptcha.setText("");
                        inputCaptcha.requestFocus();
                    } else {
                        setStatus(result.message, true);
                    }
                });
            } catch (Throwable t) {
                // Any Throwable from the login becomes an error status, and the form is unlocked
                // so the user can try again.
                runOnUiThread(() -> {
                    setLoading(false);
                    setStatus("Login crash: " + t.getClass().getSimpleName() + " " + t.getMessage(), true);
                });
            }
        });
    }

    private void showCaptcha(byte[] imageBytes) {
        // The box is shown even when the bytes are null, empty or do not decode; in those cases
        // the previous image is kept.
        captchaBox.setVisibility(View.VISIBLE);
        if (imageBytes != null && imageBytes.length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bmp != null) captchaImage.setImageBitmap(bmp);
        }
    }

    private void setLoading(boolean loading) {
        // Besides the button, every input including the captcha field is locked while the login
        // runs, so the values being sent cannot be edited.
        this.loading = loading;
        btnLogin.setEnabled(!loading);
        btnLogin.setAlpha(loading ? 0.5f : 1f);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        inputUsername.setEnabled(!loading);
        inputPassword.setEnabled(!loading);
        inputHost.setEnabled(!loading);
        inputPort.setEnabled(!loading);
        inputCaptcha.setEnabled(!loading);
    }

    private void setStatus(String message, boolean error) {
        statusText.setText(message);
        // Errors and normal messages differ only by text colour.
        statusText.setTextColor(Color.parseColor(error ? "#E85D5D" : "#A8A296"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running cache or login task and drops any task still queued.
        executor.shutdownNow();
    }
}
