package com.displee.cache;

import com.displee.cache.index.Index;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for rs-cache-library's CacheLibrary (the served library needs a module no registry here
 * serves): it reads a Js5 store kept as plain folders beside main_file_cache.dat2, with only the
 * members the app calls.
 *
 * <p>Layout: {@code <cache>/index<i>/<archive>/<file>}, where {@code <archive>} is the archive's
 * name or its id in decimal and {@code <file>} is the file's id in decimal; a file holds the
 * file's bytes.
 */
public final class CacheLibrary {

    private final File root;
    private final Map<Integer, Index> indices = new HashMap<>();

    private CacheLibrary(File root) {
        this.root = root;
    }

    /** Opens the store in path, which must hold main_file_cache.dat2. */
    public static CacheLibrary create(String path) throws FileNotFoundException {
        File root = new File(path);
        if (!new File(root, "main_file_cache.dat2").isFile()) {
            throw new FileNotFoundException("No main_file_cache.dat2 in " + path);
        }
        return new CacheLibrary(root);
    }

    public synchronized Index index(int id) {
        Index index = indices.get(id);
        if (index == null) {
            index = new Index(new File(root, "index" + id));
            indices.put(id, index);
        }
        return index;
    }

    /** Drops every archive read so far. */
    public synchronized void close() {
        // Only forgets cached indexes; the library's close also closes its open cache files.
        indices.clear();
    }
}
