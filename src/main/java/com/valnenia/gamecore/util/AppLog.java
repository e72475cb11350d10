/*
 * Mirrors each message to logcat and appends it as a timestamped line to logs/anubis.log under the
 * directory passed to init; before init, only the logcat output happens. LOCK guards the file
 * reference and serialises rotation and appends, so lines from different threads do not
 * interleave. Before each append, the file is rotated to anubis.prev.log once it reaches
 * MAX_BYTES. readTail returns the end of the file for display, and installCrashHandler routes
 * uncaught exceptions through the same path before handing them on.
 */
package com.valnenia.gamecore.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Append-only on-disk session log, mirrored to logcat.
 *
 * <p>Writes synchronously per line and fsyncs after each write so more survives an immediate
 * hard kill. The file is rotated to a single backup once it grows past {@link #MAX_BYTES}.
 */
public final class AppLog {

    private static final String TAG = "Anubis";
    /**
     * Compared against the file length in bytes before each write, so the live file can exceed it
     * by one entry before it is rotated.
     */
    private static final long MAX_BYTES = 256_000;
    private static final Object LOCK = new Object();

    private static File logFile;

    private AppLog() {
    }

    /**
     * Only sets the path and creates the directory; an existing file is kept and later writes
     * append to it. The init line is logged after LOCK is released, and i then takes LOCK itself
     * through write.
     */
    public static void init(File filesDir) {
        if (filesDir == null) {
            return;
        }
        synchronized (LOCK) {
            File dir = new File(filesDir, "logs");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            logFile = new File(dir, "anubis.log");
        }
        i("AppLog", "init path=" + (logFile != null ? logFile.getAbsolutePath() : "?"));
    }

    public static File getLogFile() {
        synchronized (LOCK) {
            return logFile;
        }
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
        write("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
        write("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(TAG, tag + ": " + msg, t);
        write("E", tag, msg, t);
    }

    /**
     * maxChars is applied as a byte count on the UTF-8 file. With a 1000-byte file and maxChars
     * 300, reading starts at byte 700. The partial first line, which may also begin mid-character,
     * is dropped, and "…" marks the cut. Every path, including failures, returns a text string.
     */
    public static String readTail(int maxChars) {
        File f = getLogFile();
        if (f == null || !f.isFile()) {
            return "(no log file yet)";
        }
        try {
            // try-with-resources: RandomAccessFile must be closed or FDs leak on repeated calls.
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                long len = raf.length();
                if (len <= 0) {
                    return "(log empty)";
                }
                long start = Math.max(0, len - maxChars);
                raf.seek(start);
                byte[] buf = new byte[(int) (len - start)];
                raf.readFully(buf);
                String s = new String(buf, StandardCharsets.UTF_8);
                if (start > 0) {
                    int nl = s.indexOf('\n');
                    if (nl >= 0 && nl + 1 < s.length()) {
                        s = s.substring(nl + 1);
                    }
                    s = "…\n" + s;
                }
                return s;
            }
        } catch (Throwable t) {
            return "(log read failed: " + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Install a process-wide uncaught handler that writes the stack trace to the log and syncs it
     * to disk, then chains to any previously installed handler.
     */
    public static void installCrashHandler() {
        // Captured before installing, so the earlier handler still runs after this one has written
        // the trace through e and synced it with flush.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                String head = "Uncaught on " + thread.getName() + ": " + ex;
                Log.e("AnubisCrash", head, ex);
                System.err.println("[AnubisCrash] " + head);
                ex.printStackTrace(System.err);
                e("CRASH", head, ex);
                flush();
            } catch (Throwable ignored) {
                // last-ditch; never crash inside the crash handler
            }
            // Chaining keeps whatever the earlier handler does happening after the log entry is on
            // disk.
            if (prev != null) {
                prev.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * The path is copied under LOCK and the timestamp is formatted outside it. A new
     * SimpleDateFormat is made per call because that class is not thread-safe. Rotation and the
     * append then run under LOCK, reopening the file in append mode each time.
     */
    private static void write(String level, String tag, String msg, Throwable t) {
        File f;
        synchronized (LOCK) {
            f = logFile;
        }
        if (f == null) {
            return;
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (LOCK) {
            try {
                trimIfNeeded(f);
                try (FileOutputStream fos = new FileOutputStream(f, true)) {
                    OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                    PrintWriter pw = new PrintWriter(osw);
                    pw.println(time + " " + level + "/" + tag + ": " + msg);
                    if (t != null) {
                        t.printStackTrace(pw);
                    }
                    pw.flush();
                    osw.flush();
                    // Forces the written bytes to storage before returning, at the cost of one
                    // disk sync per logged line.
                    fos.getFD().sync();
                    pw.close();
                }
            } catch (Throwable ignored) {
                // never crash logging
            }
        }
    }

    /** fsync the log file to disk. */
    public static void flush() {
        File f = getLogFile();
        if (f == null) {
            return;
        }
        synchronized (LOCK) {
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                fos.getFD().sync();
            } catch (Throwable ignored) {
                // best-effort
            }
        }
    }

    /**
     * Deletes any old backup and renames the full log to it, so at most one previous file is kept
     * and the next append creates a fresh anubis.log. Errors are swallowed, leaving the current
     * file in place.
     */
    private static void trimIfNeeded(File f) {
        try {
            if (f.length() < MAX_BYTES) {
                return;
            }
            File bak = new File(f.getParentFile(), "anubis.prev.log");
            //noinspection ResultOfMethodCallIgnored
            bak.delete();
            //noinspection ResultOfMethodCallIgnored
            f.renameTo(bak);
        } catch (Throwable ignored) {
        }
    }
}
