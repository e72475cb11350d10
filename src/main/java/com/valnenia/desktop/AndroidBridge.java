/*
 * Holds the application Context in static state so code without a Context can reach app-private
 * storage, a per-device identifier and the system browser. init must run first: until then
 * getFilesDir falls back to the working directory, both identifiers use an unknown suffix, and
 * openUrl only logs. The two identifier strings are built lazily from Settings.Secure.ANDROID_ID
 * and cached, and init clears both caches so a new Context yields fresh values.
 */
package com.valnenia.desktop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * Minimal Android Context accessor (files dir, device id, fingerprint, URL opening).
 */
public final class AndroidBridge {
    private static final String TAG = "AndroidBridge";

    private static volatile Context appContext;
    private static volatile String cachedFingerprint;
    private static volatile String cachedMac;

    private AndroidBridge() {
    }

    public static void init(Context context) {
        if (context != null) {
            // Keeping the application context rather than the caller's, which may be an Activity,
            // keeps the static field from holding on to a short-lived screen.
            appContext = context.getApplicationContext();
            // Cleared so the next getter call recomputes from the new Context instead of returning
            // a value cached before init, such as android-unknown.
            cachedFingerprint = null;
            cachedMac = null;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static File getFilesDir() {
        Context ctx = appContext;
        if (ctx != null) {
            File dir = ctx.getFilesDir();
            if (dir != null) {
                return dir;
            }
        }
        // The relative path resolves against the process working directory.
        return new File(".");
    }

    /** Android ID used in place of a MAC address. */
    public static String getDeviceMac() {
        String mac = cachedMac;
        if (mac != null) {
            return mac;
        }
        String androidId = androidId();
        // With an id of abc123 the result is android-abc123; a missing id caches android-unknown
        // until the next init.
        mac = androidId != null ? "android-" + androidId : "android-unknown";
        cachedMac = mac;
        return mac;
    }

    /** Device fingerprint derived from the Android ID. */
    public static String getFingerprint() {
        String fp = cachedFingerprint;
        if (fp != null) {
            return fp;
        }
        String androidId = androidId();
        fp = "anubis-mobile-" + (androidId != null ? androidId : "unknown");
        cachedFingerprint = fp;
        return fp;
    }

    private static String androidId() {
        Context ctx = appContext;
        if (ctx == null) {
            return null;
        }
        try {
            android.content.ContentResolver resolver = ctx.getContentResolver();
            String id = Settings.Secure.getString(
                    resolver, Settings.Secure.ANDROID_ID);
            // An empty id is treated like a missing one, and any failure reading the setting also
            // yields null, so callers fall back to the unknown suffix.
            return id != null && !id.isEmpty() ? id : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Opens a URL in the system browser via an implicit VIEW intent. */
    public static void openUrl(String url) {
        Context ctx = appContext;
        if (ctx == null || url == null || url.isEmpty()) {
            Log.w(TAG, "openUrl skipped: ctx=" + (ctx != null) + " url=" + url);
            return;
        }
        String u = url.trim();
        if (!u.toLowerCase().startsWith("http://") && !u.toLowerCase().startsWith("https://")) {
            u = "https://" + u;
        }
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(u));
            // Required because the stored context is the application context, not an Activity, and
            // starting an activity from such a context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            Log.i(TAG, "Opened url: " + u);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to open url: " + u, t);
        }
    }
}
