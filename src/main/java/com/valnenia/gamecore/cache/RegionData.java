/*
 * Holds one decoded 64 by 64 tile map square: per-tile terrain arrays indexed [x][y], a list of
 * placed objects, and public pixel-image fields that nothing here sets. The square's world origin
 * is mapX and mapY times 64.
 */
package com.valnenia.gamecore.cache;

import java.util.ArrayList;
import java.util.List;

/** Decoded 64×64 region from Js5 map archives (terrain + loc placements). */
public final class RegionData {
    public final int mapX;
    public final int mapY;

    public final short[][] underlay = new short[64][64];
    public final short[][] overlay = new short[64][64];
    public final byte[][] flags = new byte[64][64];
    public final short[][] height = new short[64][64];
    public final List<Loc> locs = new ArrayList<>();

    public int[] pixmap;
    public int pixW;
    public int pixH;
    public boolean hasHeight;

    public RegionData(int mapX, int mapY) {
        this.mapX = mapX;
        this.mapY = mapY;
    }

    public boolean hasPixmap() {
        return pixmap != null && pixW > 0 && pixH > 0;
    }

    /**
     * mapX 50 gives a base world x of 3200, so local tile lx is world x 3200 + lx.
     */
    public int baseX() {
        return mapX * 64;
    }

    public int baseY() {
        return mapY * 64;
    }

    /**
     * Coordinates outside 0 to 63 give height 0 instead of throwing.
     */
    public int heightAtLocal(int lx, int ly) {
        if (lx < 0 || lx >= 64 || ly < 0 || ly >= 64) {
            return 0;
        }
        return height[lx][ly];
    }

    /**
     * One placed object: its id, tile within the square, plane, and the type and rotation unpacked
     * from a single byte.
     */
    public static final class Loc {
        public final int id;
        public final int localX;
        public final int localY;
        public final int plane;
        public final int type;
        public final int rotation;

        public Loc(int id, int localX, int localY, int plane, int type, int rotation) {
            this.id = id;
            this.localX = localX;
            this.localY = localY;
            this.plane = plane;
            this.type = type;
            this.rotation = rotation;
        }
    }
}
