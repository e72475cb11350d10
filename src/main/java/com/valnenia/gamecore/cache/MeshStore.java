/*
 * Keeps one shared lookup of baked meshes and display names keyed by object id. setMeshesDir
 * empties both maps and reloads names from names.json in the new directory, while meshes load
 * lazily from m<id>.anrm on first request and stay cached until the directory is set again. Every
 * public instance method synchronizes on the instance, so the maps never change during a lookup.
 */
package com.valnenia.gamecore.cache;

import com.valnenia.gamecore.util.AppLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loads baked object meshes and names from a meshes directory. */
public final class MeshStore {
    private static final MeshStore INSTANCE = new MeshStore();

    private File meshesDir;
    private final Map<Integer, BakedMesh> meshes = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();

    public static MeshStore get() {
        return INSTANCE;
    }

    public synchronized void setMeshesDir(File dir) {
        meshesDir = dir;
        meshes.clear();
        names.clear();
        loadNames();
        AppLog.i("Mesh", "meshesDir=" + (dir != null ? dir.getAbsolutePath() : "null"));
    }

    public synchronized BakedMesh getMesh(int objectId) {
        BakedMesh cached = meshes.get(objectId);
        if (cached != null) {
            return cached;
        }
        if (meshesDir == null) {
            return null;
        }
        // A failed read returns null and is not cached, so the file is tried again on the next
        // request for that id.
        File f = new File(meshesDir, "m" + objectId + ".anrm");
        BakedMesh m = BakedMeshIO.readFile(f);
        if (m != null) {
            meshes.put(objectId, m);
        }
        return m;
    }

    public synchronized String getName(int objectId) {
        String n = names.get(objectId);
        return n != null ? n : ("Object " + objectId);
    }

    private void loadNames() {
        if (meshesDir == null) {
            return;
        }
        File f = new File(meshesDir, "names.json");
        if (!f.isFile()) {
            return;
        }
        try {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Matches each "digits": "text" pair anywhere in the file, allowing backslash escapes
            // inside the text; only \" and \\ are unescaped afterwards. Any failure stops the loop
            // but keeps the names already added.
            Pattern p = Pattern.compile("\"(\\d+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
            Matcher m = p.matcher(json);
            while (m.find()) {
                int id = Integer.parseInt(m.group(1));
                String name = m.group(2).replace("\\\"", "\"").replace("\\\\", "\\");
                names.put(id, name);
            }
            AppLog.i("Mesh", "names loaded=" + names.size());
        } catch (Throwable t) {
            AppLog.e("Mesh", "names.json failed", t);
        }
    }
}
