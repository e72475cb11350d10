/*
 * Brings the cache directory up to the version number held in this class by downloading one zip
 * over HTTP and extracting it into CacheStore's live directory. ensureCache chooses between
 * skipping and downloading by comparing version.dat with CACHE_VERSION and checking that the live
 * directory holds files, then runs download, extraction, zip deletion and the version write in
 * that order. The version is written and CacheStore marked ready only after extraction succeeds,
 * so an exception part way leaves the old or missing version and the next call downloads again.
 * Progress goes to the listener as percentages with a message.
 */
package com.valnenia.gamecore.cache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads and extracts the Ethereal cache zip.
 */
public final class MobileCacheDownloader {
    private static final int BUFFER = 65536;
    /**
     * Compared with the first line of version.dat; any other stored value, or none, triggers a
     * fresh download.
     */
    private static final int CACHE_VERSION = 17;
    /** The default download; the system property ethereal.cache.url points it elsewhere. */
    private static final String CACHE_DOWNLOAD_URL = "https://downloads.example/downloads/cache.zip";

    public interface ProgressListener {
        void onProgress(int percent, String message);
    }

    private MobileCacheDownloader() {
    }

    /**
     * Downloads cache if missing or outdated.
     *
     * @return true if cache was downloaded/extracted, false if already up to date.
     */
    public static boolean ensureCache(ProgressListener listener) throws IOException {
        File root = CacheStore.getRoot();
        File live = CacheStore.getLiveDir();
        File versionFile = CacheStore.getVersionFile();

        int remote = CACHE_VERSION;
        int local = readLocalVersion(versionFile);

        // All four conditions are needed to skip: a version file with a matching number but an
        // empty live directory still downloads.
        if (live.isDirectory() && versionFile.isFile() && local == remote && CacheStore.countLiveFiles() > 0) {
            listener.onProgress(100, "Ethereal - Cache up-to-date");
            CacheStore.setReady(true);
            return false;
        }

        if (!live.exists() && !live.mkdirs()) {
            throw new IOException("Cannot create LIVE cache dir: " + live);
        }

        listener.onProgress(0, "Ethereal - Downloading cache...");

        String url = System.getProperty("ethereal.cache.url", CACHE_DOWNLOAD_URL);
        // The zip is saved in the root, beside the live directory it is extracted into rather than
        // inside it.
        File zipFile = new File(root, archivedName(url));
        downloadFile(url, zipFile, listener);

        listener.onProgress(0, "Ethereal - Extracting cache...");
        unzip(zipFile, live, listener);
        zipFile.delete();

        writeVersion(versionFile, remote);
        CacheStore.setReady(true);
        listener.onProgress(100, "Ethereal - Cache ready (" + CacheStore.countLiveFiles() + " files)");
        return true;
    }

    /**
     * Takes the last path segment and drops a literal "?dl=1": a URL ending in /cache.zip?dl=1
     * gives "cache.zip", and one ending in a slash falls back to "cache.zip".
     */
    private static String archivedName(String url) {
        int slash = url.lastIndexOf('/');
        if (slash >= 0 && slash < url.length() - 1) {
            return url.substring(slash + 1).replace("?dl=1", "");
        }
        return "cache.zip";
    }

    private static void downloadFile(String address, File outputFile, ProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(30_000);
        conn.setReadTimeout(60_000);
        conn.setRequestProperty("User-Agent", "EtherealMobile/1.0");
        conn.connect();

        // Any status outside 200 to 299 becomes an IOException before the body is read.
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " downloading cache");
            }
        } catch (IOException e) {
            // The download's finally below is not reached yet, so the connection is released here.
            conn.disconnect();
            throw e;
        }

        int fileSize = conn.getContentLength();
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream out = new FileOutputStream(outputFile)) {
            byte[] data = new byte[BUFFER];
            long written = 0;
            int n;
            int lastPct = -1;
            while ((n = in.read(data)) != -1) {
                out.write(data, 0, n);
                written += n;
                // getContentLength is -1 when the server sends no length, which keeps the percent
                // at 0; the long product avoids int overflow on large files, and the listener is
                // called only when the whole-number percent changes.
                int pct = fileSize > 0 ? (int) (written * 100L / fileSize) : 0;
                if (pct != lastPct) {
                    lastPct = pct;
                    listener.onProgress(pct, "Ethereal - Downloading Cache " + pct + "%");
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void unzip(File zipFile, File targetDir, ProgressListener listener) throws IOException {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Cannot create extract dir: " + targetDir);
        }

        // The zip is read once just to count entries for progress; if that read fails, the count
        // so far is used, and a total of 0 keeps progress at 0.
        int total = countZipEntries(zipFile);
        int processed = 0;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            byte[] buffer = new byte[BUFFER];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Leading slashes are stripped so absolute entry names land under the target, and
                // the canonical-path comparison then rejects any entry, such as one using "..",
                // that would resolve outside it.
                String name = entry.getName().replaceFirst("^/+", "");
                File outFile = new File(targetDir, name);
                String canonicalTarget = targetDir.getCanonicalPath();
                String canonicalOut = outFile.getCanonicalPath();
                if (!canonicalOut.startsWith(canonicalTarget + File.separator) && !canonicalOut.equals(canonicalTarget)) {
                    throw new IOException("Zip entry outside target: " + name);
                }

                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
                processed++;
                // Progress is by entry count, not bytes: entry 3 of 12 reports 25%.
                int pct = total > 0 ? (processed * 100 / total) : 0;
                listener.onProgress(pct, "Ethereal - Extracting Cache " + pct + "%");
            }
        }

        // The count is taken under CacheStore's live directory, which ensureCache passes in as
        // targetDir; an archive that yields no regular files fails here, before the version is
        // written.
        if (CacheStore.countLiveFiles() == 0) {
            throw new IOException("No files extracted to " + targetDir);
        }
    }

    private static int countZipEntries(File zipFile) {
        int count = 0;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            while (zis.getNextEntry() != null) {
                count++;
            }
        } catch (IOException ignored) {
        }
        return count;
    }

    /**
     * Returns -1 when the file is missing, empty or not an integer, which never equals
     * CACHE_VERSION.
     */
    private static int readLocalVersion(File versionFile) {
        if (!versionFile.isFile()) {
            return -1;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            return line != null ? Integer.parseInt(line.trim()) : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Writes the number as decimal text with no newline, which readLine reads back as the whole
     * line.
     */
    private static void writeVersion(File versionFile, int version) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(versionFile), StandardCharsets.UTF_8))) {
            bw.write(String.valueOf(version));
        }
    }
}
