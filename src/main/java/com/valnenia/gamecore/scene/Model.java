package com.valnenia.gamecore.scene;

import com.valnenia.gamecore.raster.Rasterizer3D;

import java.util.Arrays;

/** Polygonal mesh. Vertex coordinates are in local model space (origin at
 *  the entity's foot center); per-face colors live in an array so the
 *  painter's algorithm in draw() can sort + flat-fill in one pass. Drawn
 *  back-to-front to emulate depth occlusion. */
public final class Model {
    /**
     * Reused by draw() as the projection output, so draw() on one Model is not re-entrant.
     */
    private final int[] scratch = new int[2];
    public final int[] vertexX, vertexY, vertexZ;
    public final int[] faceA, faceB, faceC, faceColor;
    public final int vertexCount, faceCount;

    /**
     * The arrays are stored, not copied; changing them later changes this model.
     */
    public Model(int[] vx, int[] vy, int[] vz,
                 int[] fa, int[] fb, int[] fc, int[] fcolor) {
        this.vertexX = vx; this.vertexY = vy; this.vertexZ = vz;
        this.faceA = fa; this.faceB = fb; this.faceC = fc;
        this.faceColor = fcolor;
        // Counts come from array lengths; vy, vz must be at least as long as vx, and fb, fc,
        // fcolor as long as fa.
        this.vertexCount = vx.length;
        this.faceCount = fa.length;
    }

    /** A vertical axis-aligned box, centered horizontally at origin. */
    public static Model box(int halfW, int halfH, int halfD, int color) {
        return boxAt(0, 0, 0, halfW, halfH, halfD, color);
    }

    public static Model boxAt(int ox, int oy, int oz, int halfW, int halfH, int halfD, int color) {
        // Box centered horizontally at (ox, oz), base at oy, height halfH.
        int[] vx = { ox - halfW, ox + halfW, ox + halfW, ox - halfW, ox - halfW, ox + halfW, ox + halfW, ox - halfW };
        int[] vy = { oy, oy, oy, oy, oy + halfH, oy + halfH, oy + halfH, oy + halfH };
        int[] vz = { oz - halfD, oz - halfD, oz + halfD, oz + halfD, oz - halfD, oz - halfD, oz + halfD, oz + halfD };
        int[] faces = {
            0,1,5,  0,5,4,  3,7,6,  3,6,2,
            0,4,7,  0,7,3,  1,2,6,  1,6,5,
            4,5,6,  4,6,7,  0,3,2,  0,2,1
        };
        int[] fa = new int[12], fb = new int[12], fc = new int[12], fcolor = new int[12];
        for (int i = 0; i < 12; i++) {
            fa[i] = faces[i*3]; fb[i] = faces[i*3+1]; fc[i] = faces[i*3+2];
            // Shade cycles through six steps of 0x10 per channel, one face colour per i%6;
            // channels floor at 0.
            fcolor[i] = darken(color, (i % 6) * 0x101010);
        }
        return new Model(vx, vy, vz, fa, fb, fc, fcolor);
    }

    /** A simple standing pose; legs and arms are shaded from the shirt color. */
    public static Model character(int shirt, int skin) {
        // Legs are 30 darker per channel and arms 15 darker than the shirt.
        return character(shirt, skin, darkenRgb(shirt, 30), darkenRgb(shirt, 15));
    }

    /** Build a standing-pose character (legs, torso, arms, head) with a
     *  fully-specified palette. */
    public static Model character(int torso, int head, int legs, int arms) {
        // Legs span Y 0..28, torso 28..56, head 56..72; arms start at 30 so they overlap the
        // torso.
        Model legL = boxAt(-10,  0, 0,  7, 28,  7, legs);
        Model legR = boxAt( 10,  0, 0,  7, 28,  7, legs);
        Model body = boxAt(  0, 28, 0, 16, 28, 10, torso);
        Model armL = boxAt(-22, 30, 0,  5, 24,  5, arms);
        Model armR = boxAt( 22, 30, 0,  5, 24,  5, arms);
        Model headM = boxAt(  0, 56, 0, 12, 16, 12, head);
        return merge(legL, legR, body, armL, armR, headM);
    }

    /** Combine multiple models into one with offset vertices. */
    public static Model merge(Model... parts) {
        int vc = 0, fc = 0;
        for (Model p : parts) { vc += p.vertexCount; fc += p.faceCount; }
        int[] vx = new int[vc], vy = new int[vc], vz = new int[vc];
        int[] fa = new int[fc], fb = new int[fc], fc_ = new int[fc], fcolor = new int[fc];
        int vo = 0, fo = 0;
        for (Model p : parts) {
            System.arraycopy(p.vertexX, 0, vx, vo, p.vertexCount);
            System.arraycopy(p.vertexY, 0, vy, vo, p.vertexCount);
            System.arraycopy(p.vertexZ, 0, vz, vo, p.vertexCount);
            for (int i = 0; i < p.faceCount; i++) {
                // Face indices are shifted by the vertex offset so they still point at this part's
                // vertices in the merged arrays.
                fa[fo+i] = p.faceA[i] + vo; fb[fo+i] = p.faceB[i] + vo; fc_[fo+i] = p.faceC[i] + vo;
                fcolor[fo+i] = p.faceColor[i];
            }
            vo += p.vertexCount; fo += p.faceCount;
        }
        return new Model(vx, vy, vz, fa, fb, fc_, fcolor);
    }

    private static int darken(int color, int amt) {
        // Subtracts per channel with a floor of 0 so a channel never borrows into its neighbour;
        // alpha bits are dropped.
        int r = Math.max(0, ((color >> 16) & 0xFF) - ((amt >> 16) & 0xFF));
        int g = Math.max(0, ((color >> 8) & 0xFF) - ((amt >> 8) & 0xFF));
        int b = Math.max(0, (color & 0xFF) - (amt & 0xFF));
        return (r << 16) | (g << 8) | b;
    }
    private static int darkenRgb(int color, int amt) {
        int r = Math.max(0, ((color >> 16) & 0xFF) - amt);
        int g = Math.max(0, ((color >> 8) & 0xFF) - amt);
        int b = Math.max(0, (color & 0xFF) - amt);
        return (r << 16) | (g << 8) | b;
    }

    /** Project this model into the view and fill its faces, sorted back-to-front
     *  by average vertex depth. (worldX, worldY, worldZ) is the foot center
     *  in our world coords; yaw is a 0..2047 angle.
     *
     *  Each vertex pre-rotates around the model's local origin (yaw), then
     *  offsets to the world position, then projects via the camera. */
    public void draw(Camera cam, int worldX, int worldZ, int worldY, int yaw) {
        int[] vx_p = new int[vertexCount];
        int[] vy_p = new int[vertexCount];
        final int[] depth = new int[vertexCount];
        final int[] SIN = Rasterizer3D.SINE;
        final int[] COS = Rasterizer3D.COSINE;
        int sy = SIN[yaw & 0x7FF], cy = COS[yaw & 0x7FF];
        for (int i = 0; i < vertexCount; i++) {
            // Local rotation around origin (Y axis is up; horizontal rotation in XZ).
            int lx = vertexX[i], ly = vertexY[i], lz = vertexZ[i];
            // Without long math, vertex coordinates times the trig values must fit in an int
            // before the shift.
            int rotX = lx * cy + lz * sy >> 16;
            int rotZ = lz * cy - lx * sy >> 16;
            int wx = worldX + rotX;
            int wy = worldY + ly;            // foot is at world Y; vertex Y grows up
            int wz = worldZ + rotZ;
            cam.projectSafe(wx, wy, wz, scratch);
            vx_p[i] = scratch[0];
            vy_p[i] = scratch[1];
            depth[i] = cam.lastDepth();
        }
        // Painter's sort: paint farthest faces first.
        Integer[] order = new Integer[faceCount];
        for (int i = 0; i < faceCount; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> {
            // The average depth comes from lastDepth(), so faces using iso-fallback vertices sort
            // at depth 500.
            int da = (depth[faceA[a]] + depth[faceB[a]] + depth[faceC[a]]) / 3;
            int db = (depth[faceA[b]] + depth[faceB[b]] + depth[faceC[b]]) / 3;
            return Integer.compare(db, da); // farther (greater depth) first
        });
        for (int idx : order) {
            int a = faceA[idx], b = faceB[idx], c = faceC[idx];
            int color = faceColor[idx];
            // Y coordinates are passed before X coordinates.
            Rasterizer3D.drawFlatTriangle(vy_p[a], vy_p[b], vy_p[c], vx_p[a], vx_p[b], vx_p[c], color);
        }
    }
}
