package com.displee.cache.index.archive;

import com.displee.cache.index.archive.file.File;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stand-in for rs-cache-library's Archive: the files of one archive folder, by id (see
 * CacheLibrary for the layout).
 */
public final class Archive {

    private final java.io.File dir;
    private final SortedMap<Integer, File> files = new TreeMap<>();

    public Archive(java.io.File dir) {
        this.dir = dir;
    }

    /** Reads the archive's files again from its folder; names that are not ids are skipped. */
    public synchronized void restore() {
        files.clear();
        java.io.File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        for (java.io.File f : kids) {
            if (f.isFile() && f.getName().matches("\\d+")) {
                try {
                    files.put(Integer.parseInt(f.getName()), new File(Files.readAllBytes(f.toPath())));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /** The file with that id, or null. */
    public synchronized File file(int id) {
        return files.get(id);
    }

    public synchronized SortedMap<Integer, File> getFiles() {
        return files;
    }
}
