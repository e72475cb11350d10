/*
 * Seeds a local cache from a zip archive when the cache's LIVE folder is not a non-empty
 * directory, or when the number stored in version.dat differs from the fixed value 17. To seed, it
 * copies the archive into the cache root, clears and recreates LIVE, extracts the entries into it,
 * records the value and removes the copy. seedFromAppZip drives this and returns a status string,
 * while readVersion, unzip and deleteRecursive are its helpers.
 */
package com.client.web;

import com.client.sign.Signlink;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class WebCacheInstaller {

    /**
     * Size of the chunk each extracted entry is copied through.
     */
    private static final int BUFFER = 65536;

    private WebCacheInstaller() {
    }

    public static String seedFromAppZip(String appZipPath) throws IOException {

        // A null or empty argument falls back to this default path.
        if (appZipPath == null || appZipPath.isEmpty()) {
            appZipPath = "/app/cache.zip";
        }

        Path source = Paths.get(appZipPath);
        if (!Files.exists(source)) {
            // A missing archive is reported as a status, for example "missing-zip:/app/cache.zip",
            // rather than thrown.
            return "missing-zip:" + appZipPath;
        }

        String cacheDir = Signlink.getCacheDirectory();
        if (cacheDir == null || cacheDir.isEmpty()) {
            throw new IOException("Cache directory unavailable");
        }

        File cacheRoot = new File(cacheDir);
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
            throw new IOException("Cannot create cache dir: " + cacheDir);
        }

        File liveDir = new File(cacheRoot, "LIVE");
        File versionFile = new File(cacheRoot, "version.dat");

        int remote = 17;
        // readVersion yields -1 when version.dat is absent or unparsable, and -1 never equals 17,
        // so such a cache is always reseeded.
        int local = readVersion(versionFile);

        // Only seed first time or when version changes
        if (liveDir.isDirectory()
                && liveDir.list() != null
                && liveDir.list().length > 0
                && local == remote) {
            // For example, a LIVE folder holding files and a version.dat containing "17" returns
            // "cache-ready:v17" without touching anything.
            return "cache-ready:v" + local;
        }

        File zipDest = new File(cacheRoot, "cache.zip");

        // REPLACE_EXISTING overwrites any copy left over from an earlier run.
        Files.copy(source, zipDest.toPath(), StandardCopyOption.REPLACE_EXISTING);

        if (liveDir.exists()) {
            // Clearing LIVE first keeps files from an older archive from surviving next to the new
            // ones.
            deleteRecursive(liveDir);
        }

        if (!liveDir.mkdirs()) {
            throw new IOException("Cannot create LIVE dir: " + liveDir);
        }

        unzip(zipDest, liveDir);

        // This is written only after unzip returns, so a throw during extraction leaves the stored
        // value as it was.
        Files.write(versionFile.toPath(), String.valueOf(remote).getBytes("UTF-8"));

        try {
            // A failed delete is ignored and the call still reports success.
            Files.deleteIfExists(zipDest.toPath());
        } catch (IOException ignored) {
        }

        return "cache-seeded:v" + remote;
    }

    private static int readVersion(File versionFile) {
        if (!versionFile.exists()) {
            return -1;
        }

        try {
            String line = new String(Files.readAllBytes(versionFile.toPath()), "UTF-8").trim();
            return Integer.parseInt(line);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static void unzip(File zipFile, File targetDir) throws IOException {
        try (ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                // Leading slashes are stripped so every entry resolves under targetDir, and '/'
                // becomes the platform separator.
                String entryName = entry.getName().replaceFirst("^/+", "").replace('/', File.separatorChar);
                // Entries whose name is empty or contains ".." anywhere are skipped without being
                // written.
                if (entryName.isEmpty() || entryName.contains("..")) {
                    zipStream.closeEntry();
                    continue;
                }

                File entryFile = new File(targetDir, entryName);
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    File parent = entryFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    // An existing file at this path is overwritten.
                    try (FileOutputStream out = new FileOutputStream(entryFile)) {
                        byte[] buffer = new byte[BUFFER];
                        int n;
                        // read returns -1 at the end of the current entry, not the whole archive.
                        while ((n = zipStream.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                }

                zipStream.closeEntry();
            }
        }
    }

    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] kids = file.listFiles();
            if (kids != null) {
                for (File kid : kids) {
                    deleteRecursive(kid);
                }
            }
        }
        // Children are removed first because File.delete does not remove a non-empty directory,
        // and its result is ignored.
        file.delete();
    }
}
