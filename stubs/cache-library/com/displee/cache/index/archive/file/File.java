package com.displee.cache.index.archive.file;

/** Stand-in for rs-cache-library's archive File: one file's bytes. */
public final class File {

    private final byte[] data;

    public File(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
