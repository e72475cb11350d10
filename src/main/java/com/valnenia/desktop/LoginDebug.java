/*
 * Keeps the call surface of a login tracer while doing nothing: every logging method is empty, the
 * accessors return null and ENABLED is false. state only formats its arguments into a message for
 * i, which discards it, so callers build the string but nothing is recorded.
 */
package com.valnenia.desktop;

import android.content.Context;

import java.io.File;

/**
 * Mobile login tracer; all methods are no-ops.
 */
public final class LoginDebug {
    /** Verbose login tracing switch. */
    public static final boolean ENABLED = false;
    private static final String TAG = "LoginDebug";

    private LoginDebug() {
    }

    public static void beginSession(Context context) {
    }

    public static File getLogFile() {
        return null;
    }

    public static String getSessionId() {
        return null;
    }

    public static void i(String step, String detail) {
    }

    public static void w(String step, String detail) {
    }

    public static void e(String step, String detail) {
    }

    public static void e(String step, String detail, Throwable t) {
    }

    public static void state(String where, boolean loggedIn, int gameState, int packet) {
        i(where, "loggedIn=" + loggedIn + " gameState=" + gameState + " packet=" + packet);
    }
}
