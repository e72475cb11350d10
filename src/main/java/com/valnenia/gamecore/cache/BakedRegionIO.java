package com.valnenia.gamecore.cache;

import com.valnenia.gamecore.util.AppLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a baked region file, r&lt;mapX&gt;_&lt;mapY&gt;.anrb: the region's two Js5 map groups kept
 * as the cache stores them, so they decode through {@link RegionDecoder}.
 *
 * <p>Layout, big-endian: mapX (u16), mapY (u16), terrain length (int), terrain bytes, loc length
 * (int), loc bytes. Nothing may follow.
 */
public final class BakedRegionIO {

    private BakedRegionIO() {
    }

    /** Returns null for a missing, short or broken file. */
    public static RegionData readFile(File file) {
        // A missing file gives 0 here; the open below then throws, and null is returned.
        long size = file.length();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int mapX = in.readUnsignedShort();
            int mapY = in.readUnsignedShort();
            byte[] terrain = readBlock(in, size);
            byte[] locs = readBlock(in, size);
            // A trailing byte means the stored lengths disagree with the file.
            if (terrain == null || locs == null || in.read() != -1) {
                AppLog.w("Map", "broken baked region " + file.getName());
                return null;
            }
            return RegionDecoder.decode(mapX, mapY, terrain, locs);
        } catch (IOException e) {
            AppLog.w("Map", "unreadable baked region " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /** A length that is negative or larger than the file gives null. */
    private static byte[] readBlock(DataInputStream in, long fileSize) throws IOException {
        int len = in.readInt();
        // The file-size bound keeps a corrupt length from allocating a huge array.
        if (len < 0 || len > fileSize) {
            return null;
        }
        byte[] data = new byte[len];
        // Throws EOFException when fewer than len bytes remain.
        in.readFully(data);
        return data;
    }
}
