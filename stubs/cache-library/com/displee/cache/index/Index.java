package com.displee.cache.index;

import com.displee.cache.index.archive.Archive;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for rs-cache-library's Index: one folder of archive folders (see CacheLibrary for the
 * layout).
 */
public final class Index {

    private final File dir;
    private final Map<String, Archive> archives = new HashMap<>();

    public Index(File dir) {
        this.dir = dir;
    }

    /** The archive of that name, or null when the index has none. */
    public synchronized Archive archive(String name) {
        Archive archive = archives.get(name);
        if (archive == null) {
            // Matched by folder name; the library looks names up by their hash.
            File folder = new File(dir, name);
            if (!folder.isDirectory()) {
                return null;
            }
            archive = new Archive(folder);
            archive.restore();
            archives.put(name, archive);
        }
        return archive;
    }

    /** The archive with that id, or null when the index has none. */
    public Archive archive(int id) {
        return archive(String.valueOf(id));
    }

    /** Reads every archive of the index into memory. */
    public void cache() {
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                archive(name);
            }
        }
    }
}
