package com.valnenia.gamecore.cache;

import com.valnenia.gamecore.scene.Model;
import com.valnenia.gamecore.util.AppLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a baked mesh file, m&lt;id&gt;.anrm: a model's vertices and faces with face colours.
 *
 * <p>Layout, big-endian: vertex count (u16), face count (u16), then per vertex x, y, z (signed
 * shorts, y up, origin at the object's foot centre), then per face the three vertex indices (u16
 * each) and its colour (int, 0xRRGGBB). Nothing may follow.
 */
public final class BakedMeshIO {

    private BakedMeshIO() {
    }

    /** Returns null for a missing, short or broken file, or a face naming a vertex it lacks. */
    public static BakedMesh readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Counts are unsigned, so each can be 0 to 65535; zero gives an empty mesh.
            int vertices = in.readUnsignedShort();
            int faces = in.readUnsignedShort();
            int[] vx = new int[vertices];
            int[] vy = new int[vertices];
            int[] vz = new int[vertices];
            for (int i = 0; i < vertices; i++) {
                // readShort sign-extends, so coordinates keep their sign in the range -32768 to
                // 32767.
                vx[i] = in.readShort();
                vy[i] = in.readShort();
                vz[i] = in.readShort();
            }
            int[] fa = new int[faces];
            int[] fb = new int[faces];
            int[] fc = new int[faces];
            int[] colors = new int[faces];
            for (int i = 0; i < faces; i++) {
                fa[i] = in.readUnsignedShort();
                fb[i] = in.readUnsignedShort();
                fc[i] = in.readUnsignedShort();
                // The top byte is dropped, e.g. 0xFF336699 becomes 0x336699.
                colors[i] = in.readInt() & 0xFFFFFF;
                // Indices are read unsigned, so only the upper bound needs checking.
                if (fa[i] >= vertices || fb[i] >= vertices || fc[i] >= vertices) {
                    AppLog.w("Mesh", "broken baked mesh " + file.getName());
                    return null;
                }
            }
            // A trailing byte means the counts disagree with the file's length.
            if (in.read() != -1) {
                AppLog.w("Mesh", "broken baked mesh " + file.getName());
                return null;
            }
            return new BakedMesh(new Model(vx, vy, vz, fa, fb, fc, colors));
        } catch (IOException e) {
            AppLog.w("Mesh", "unreadable baked mesh " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }
}
