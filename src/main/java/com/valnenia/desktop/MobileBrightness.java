package com.valnenia.desktop;

import com.client.Rasterizer3D;
import com.client.features.settings.Preferences;

/**
 * Central clamp for mobile brightness. Requests are stored in Preferences
 * and applied to the rasterizer when drained.
 */
public final class MobileBrightness {
    /**
     * Allowed brightness range is 0.6 to 1.0 inclusive.
     */
    private static final double MIN = 0.6d;
    private static final double MAX = 1.0d;

    /**
     * NaN means no request is waiting.
     */
    private static volatile double pending = Double.NaN;

    private MobileBrightness() {
    }

    /**
     * NaN or infinite input maps to 0.8, the middle of the range; for example 1.4 becomes 1.0.
     */
    public static double clamp(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.8d;
        }
        if (value < MIN) {
            return MIN;
        }
        if (value > MAX) {
            return MAX;
        }
        return value;
    }

    public static boolean inRange(double value) {
        return !Double.isNaN(value)
                && !Double.isInfinite(value)
                && value >= MIN
                && value <= MAX;
    }

    /**
     * Saved to preferences right away, but only applied to the rasterizer when drain runs.
     */
    public static synchronized void request(double value) {
        double v = clamp(value);
        try {
            Preferences prefs = Preferences.getPreferences();
            if (prefs != null) {
                prefs.brightness = v;
            }
        } catch (Throwable ignored) {
        }
        pending = v;
    }

    /** Apply pending brightness to {@link Rasterizer3D}. */
    public static synchronized void drain() {
        double v = pending;
        if (Double.isNaN(v)) {
            return;
        }
        // Reset before applying; a request made meanwhile waits for the lock and stays pending for
        // the next drain.
        pending = Double.NaN;
        Rasterizer3D.setBrightness(v);
    }
}
