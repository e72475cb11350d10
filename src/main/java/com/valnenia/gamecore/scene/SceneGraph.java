/*
 * Renders a tile-based 3D view around the player into Rasterizer2D's current buffer and reports
 * which NPC, object or ground tile lies under a screen point. Both render and pick call aim first,
 * so a pick uses the same camera and view origin as the frame last drawn, provided the inventory
 * flag has not changed in between. Ground tiles are drawn first, far to near. Locs, NPCs, other
 * players, the destination marker and the local player are then gathered with their projected
 * depth and painted far to near. Tile colours and locs come from RegionStore, and object meshes
 * from MeshStore, only after setCacheReady(true).
 */
package com.valnenia.gamecore.scene;

import com.valnenia.gamecore.cache.BakedMesh;
import com.valnenia.gamecore.cache.MeshStore;
import com.valnenia.gamecore.cache.RegionData;
import com.valnenia.gamecore.cache.RegionStore;
import com.valnenia.gamecore.raster.Rasterizer2D;
import com.valnenia.gamecore.raster.Rasterizer3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the tiles, objects, NPCs and players around the player into the current raster, far to
 * near, and finds what lies under a raster point.
 *
 * <p>World units: 128 per tile, tile (x, y) spanning x*128..x*128+128 on the ground plane.
 */
public final class SceneGraph {
    /** Tiles drawn on each side of the player. */
    private static final int VIEW_RADIUS = 10;
    /** While the inventory panel covers the right side, the view axis moves this far left. */
    private static final int INVENTORY_SHIFT = 80;
    private static final int SKY = 0x1A2238;
    private static final int GROUND = 0x4A7A32;
    private static final int SKIN = 0xE0B090;
    /**
     * Half-width and height, in world units, of the box that pick tests NPCs against; the height
     * also sets name labels 16 units above the tile.
     */
    private static final int CHARACTER_HALF_W = 28;
    private static final int CHARACTER_H = 72;

    /**
     * What pick found: name is the NPC's name, the object's name or "Ground", and npcTypeId and
     * objectId are -1 where they do not apply.
     */
    public static final class PickResult {
        public enum Kind { NPC, OBJECT, TILE }

        public final Kind kind;
        public final String name;
        public final int tileX;
        public final int tileY;
        /** The NPC's index key, 0 for other kinds. */
        public final int npcIndex;
        public final int npcTypeId;
        public final int objectId;

        PickResult(Kind kind, String name, int tileX, int tileY, int npcIndex, int npcTypeId, int objectId) {
            this.kind = kind; this.name = name; this.tileX = tileX; this.tileY = tileY;
            this.npcIndex = npcIndex; this.npcTypeId = npcTypeId; this.objectId = objectId;
        }
    }

    /** One model placed in the world, with the depth it is sorted by. */
    private static final class Placed {
        final Model model;
        final int tileX, tileY, yaw, depth;
        final String label;

        Placed(Model model, int tileX, int tileY, int yaw, int depth, String label) {
            this.model = model; this.tileX = tileX; this.tileY = tileY;
            this.yaw = yaw; this.depth = depth; this.label = label;
        }
    }

    private final Camera camera = new Camera();
    private final Model playerModel = Model.character(0xC8A040, SKIN);
    private final Model otherPlayerModel = Model.character(0x4A70C0, SKIN);
    private final Model defaultLoc = Model.box(48, 96, 48, 0x8A6A4A);
    private final Model marker = Model.box(40, 6, 40, 0xFFE040);
    private final Map<Integer, Model> npcModels = new HashMap<>();
    /**
     * Scratch output of camera.project, screen x then y; every projection overwrites it, so its
     * values are read straight after the call that filled them.
     */
    private final int[] xy = new int[2];
    /**
     * These flags are volatile, so a value set on one thread is seen by the next render or pick on
     * another.
     */
    private volatile boolean showInventory;
    private volatile boolean cacheReady;
    /**
     * A destX of -1 means no destination marker is shown.
     */
    private volatile int destX = -1;
    private volatile int destY = -1;

    public Camera getCamera() {
        return camera;
    }

    public void setShowInventory(boolean show) {
        showInventory = show;
    }

    /** Until the cache is ready the ground is plain and no regions or meshes are read. */
    public void setCacheReady(boolean ready) {
        cacheReady = ready;
    }

    public void setDestination(int tileX, int tileY) {
        destX = tileX;
        destY = tileY;
    }

    public void render(WorldSnapshot world) {
        Rasterizer2D.clear(SKY);
        // Without a position nothing is projected; the sky is cleared and the snapshot's status,
        // or "No world", is written at the top left.
        if (world == null || !world.hasPosition()) {
            Rasterizer2D.drawString(world == null ? "No world" : world.getStatus(), 8, 8, 0xFFFFFF);
            return;
        }
        int px = world.getLocalX();
        int py = world.getLocalY();
        aim(px, py);
        drawGround(px, py);

        List<Placed> placed = new ArrayList<>();
        for (int[] loc : nearbyLocs(px, py)) {
            place(placed, locModel(loc[0]), loc[1], loc[2], loc[3] * 512, null);
        }
        for (WorldSnapshot.Entity npc : world.getNpcs()) {
            place(placed, npcModel(npc.id), npc.x, npc.y, 0, NpcNames.forId(npc.id));
        }
        for (WorldSnapshot.Entity p : world.getPlayers()) {
            place(placed, otherPlayerModel, p.x, p.y, 0, null);
        }
        // Reaching the destination clears it, so the marker is gone in the same frame the player
        // arrives; resetting destX alone is enough because the marker test below reads only destX.
        if (destX == px && destY == py) {
            destX = -1;
        }
        if (destX >= 0) {
            place(placed, marker, destX, destY, 0, null);
        }
        // Collections.sort is stable, so among models of equal depth the player, added last,
        // paints over the others, such as the marker on the player's own tile.
        place(placed, playerModel, px, py, 0, null);
        // Far to near, so nearer models paint over farther ones.
        Collections.sort(placed, (a, b) -> Integer.compare(b.depth, a.depth));
        for (Placed p : placed) {
            p.model.draw(camera, p.tileX * 128 + 64, p.tileY * 128 + 64, 0, p.yaw);
            // The label is projected to a point above the tile centre and shifted left 3 pixels
            // per character, so a 10-character name starts 30 pixels left of that point.
            if (p.label != null && camera.project(p.tileX * 128 + 64, CHARACTER_H + 16, p.tileY * 128 + 64, xy)) {
                Rasterizer2D.drawString(p.label, xy[0] - p.label.length() * 3, xy[1] - 12, 0xFFFF40);
            }
        }
        if (cacheReady) {
            // Peeked last, so the HUD's map status names the player's own region.
            RegionStore.get().requestAround(px, py);
        }
    }

    /**
     * Returns the NPC under the point, else the object, else the ground tile (nearest first
     * within each); null when the point shows none of them.
     */
    public PickResult pick(int x, int y, WorldSnapshot world) {
        if (world == null || !world.hasPosition()) {
            return null;
        }
        int px = world.getLocalX();
        int py = world.getLocalY();
        aim(px, py);
        PickResult best = null;
        int bestDepth = Integer.MAX_VALUE;
        // NPCs are tested first, and any NPC hit is returned before objects are looked at, even
        // when an object lies nearer.
        for (WorldSnapshot.Entity npc : world.getNpcs()) {
            int depth = hitDepth(x, y, npc.x, npc.y, CHARACTER_HALF_W, CHARACTER_H);
            if (depth < bestDepth) {
                bestDepth = depth;
                best = new PickResult(PickResult.Kind.NPC, NpcNames.forId(npc.id), npc.x, npc.y, npc.index, npc.id, -1);
            }
        }
        if (best != null) {
            return best;
        }
        for (int[] loc : nearbyLocs(px, py)) {
            Model m = locModel(loc[0]);
            int halfW = 0;
            int height = 0;
            // The hit box is derived from the mesh: half-width is the largest |x| or |z| over all
            // vertices, height the largest y, and both start at 0, so vertices below the ground
            // are ignored.
            for (int i = 0; i < m.vertexCount; i++) {
                halfW = Math.max(halfW, Math.max(Math.abs(m.vertexX[i]), Math.abs(m.vertexZ[i])));
                height = Math.max(height, m.vertexY[i]);
            }
            int depth = hitDepth(x, y, loc[1], loc[2], halfW, height);
            if (depth < bestDepth) {
                bestDepth = depth;
                best = new PickResult(PickResult.Kind.OBJECT, MeshStore.get().getName(loc[0]), loc[1], loc[2], 0, -1, loc[0]);
            }
        }
        if (best != null) {
            return best;
        }
        // Only reached when nothing stood under the point; the nearest ground tile whose projected
        // quad contains the point wins.
        int[] a = new int[2], b = new int[2], c = new int[2], d = new int[2];
        for (int ty = py - VIEW_RADIUS; ty <= py + VIEW_RADIUS; ty++) {
            for (int tx = px - VIEW_RADIUS; tx <= px + VIEW_RADIUS; tx++) {
                if (projectTile(tx, ty, a, b, c, d)
                        && (inTriangle(x, y, a, b, c) || inTriangle(x, y, a, c, d))
                        && camera.project(tx * 128 + 64, 0, ty * 128 + 64, xy)
                        && camera.lastDepth() < bestDepth) {
                    bestDepth = camera.lastDepth();
                    best = new PickResult(PickResult.Kind.TILE, "Ground", tx, ty, 0, -1, -1);
                }
            }
        }
        return best;
    }

    /** Follows the player and sets the view axis, moved left while the inventory shows. */
    private void aim(int px, int py) {
        // Runs before every projection in render and pick, because the origin it sets moves the
        // projected points.
        camera.followPlayer(px, py, 0);
        Rasterizer3D.useViewport();
        if (showInventory) {
            Rasterizer3D.originViewX -= INVENTORY_SHIFT;
        }
    }

    private void drawGround(int px, int py) {
        List<long[]> tiles = new ArrayList<>();
        for (int ty = py - VIEW_RADIUS; ty <= py + VIEW_RADIUS; ty++) {
            for (int tx = px - VIEW_RADIUS; tx <= px + VIEW_RADIUS; tx++) {
                // A tile is kept only when its centre projects, and that centre's depth orders the
                // tiles far to near.
                if (camera.project(tx * 128 + 64, 0, ty * 128 + 64, xy)) {
                    tiles.add(new long[] {camera.lastDepth(), tx, ty});
                }
            }
        }
        Collections.sort(tiles, (p, q) -> Long.compare(q[0], p[0]));
        int[] a = new int[2], b = new int[2], c = new int[2], d = new int[2];
        for (long[] t : tiles) {
            int tx = (int) t[1];
            int ty = (int) t[2];
            if (projectTile(tx, ty, a, b, c, d)) {
                int rgb = tileColor(tx, ty);
                // Each tile is split along its a–c diagonal into two triangles; because
                // drawFlatTriangle leaves off the bottom row and the right edge, the halves do not
                // overlap.
                Rasterizer3D.drawFlatTriangle(a[1], b[1], c[1], a[0], b[0], c[0], rgb);
                Rasterizer3D.drawFlatTriangle(a[1], c[1], d[1], a[0], c[0], d[0], rgb);
            }
        }
    }

    /** The region's overlay, else its underlay, as a plain colour; flagged tiles are darker. */
    private int tileColor(int tx, int ty) {
        int rgb = GROUND;
        RegionData r = cacheReady ? RegionStore.get().peek(tx, ty) : null;
        if (r != null) {
            int lx = tx - r.baseX();
            int ly = ty - r.baseY();
            if (r.overlay[lx][ly] > 0) {
                rgb = vary(0x8C7A5A, r.overlay[lx][ly]);
            } else if (r.underlay[lx][ly] > 0) {
                rgb = vary(0x4E8A34, r.underlay[lx][ly]);
            }
            if (r.flags[lx][ly] != 0) {
                // Flagged tiles are halved per channel, with the mask dropping bits shifted in
                // from the neighbouring channel: 0x4A7A32 becomes 0x253D19.
                rgb = rgb >> 1 & 0x7F7F7F;
            }
        }
        // Alternate tiles are a shade darker so the grid reads.
        return ((tx + ty) & 1) == 0 ? rgb : rgb - (rgb >> 3 & 0x1F1F1F);
    }

    private static int vary(int rgb, int id) {
        // Shifts every channel by the same amount, between -24 and +24, chosen from the id and
        // clamped to 0..255: id 1 gives +13 and id 2 gives +1.
        int delta = (id * 37) % 49 - 24;
        int r = Math.max(0, Math.min(255, (rgb >> 16 & 0xFF) + delta));
        int g = Math.max(0, Math.min(255, (rgb >> 8 & 0xFF) + delta));
        int b = Math.max(0, Math.min(255, (rgb & 0xFF) + delta));
        return r << 16 | g << 8 | b;
    }

    private boolean projectTile(int tx, int ty, int[] a, int[] b, int[] c, int[] d) {
        int x0 = tx * 128;
        int z0 = ty * 128;
        // The corners run around the tile in order: a at (x0, z0), b at +x, c at the far corner
        // and d at +z. The method returns false as soon as one corner fails, leaving the later
        // arrays unchanged.
        return camera.project(x0, 0, z0, a) && camera.project(x0 + 128, 0, z0, b)
                && camera.project(x0 + 128, 0, z0 + 128, c) && camera.project(x0, 0, z0 + 128, d);
    }

    private static boolean inTriangle(int x, int y, int[] a, int[] b, int[] c) {
        long d1 = (long) (x - b[0]) * (a[1] - b[1]) - (long) (a[0] - b[0]) * (y - b[1]);
        long d2 = (long) (x - c[0]) * (b[1] - c[1]) - (long) (b[0] - c[0]) * (y - c[1]);
        long d3 = (long) (x - a[0]) * (c[1] - a[1]) - (long) (c[0] - a[0]) * (y - a[1]);
        // The point is inside when the three edge cross products do not have mixed signs, so
        // either winding works and points on an edge count as inside.
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(neg && pos);
    }

    /**
     * Depth of a box standing on the tile when the point falls inside its projected bounds, else
     * Integer.MAX_VALUE.
     */
    private int hitDepth(int x, int y, int tileX, int tileY, int halfW, int height) {
        int cx = tileX * 128 + 64;
        int cz = tileY * 128 + 64;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        // Bits 0 and 1 of the corner index choose the x and z side and bit 2 the top or bottom,
        // giving the eight corners of the box.
        for (int corner = 0; corner < 8; corner++) {
            int wx = cx + ((corner & 1) == 0 ? -halfW : halfW);
            int wz = cz + ((corner & 2) == 0 ? -halfW : halfW);
            int wy = (corner & 4) == 0 ? 0 : height;
            if (!camera.project(wx, wy, wz, xy)) {
                return Integer.MAX_VALUE;
            }
            minX = Math.min(minX, xy[0]);
            maxX = Math.max(maxX, xy[0]);
            minY = Math.min(minY, xy[1]);
            maxY = Math.max(maxY, xy[1]);
        }
        // The hit test uses the inclusive screen bounds of the projected box. The depth it reports
        // is the depth of the box's base centre, which makes it comparable with place's depths.
        if (x < minX || x > maxX || y < minY || y > maxY || !camera.project(cx, 0, cz, xy)) {
            return Integer.MAX_VALUE;
        }
        return camera.lastDepth();
    }

    private void place(List<Placed> placed, Model model, int tileX, int tileY, int yaw, String label) {
        // A model whose tile centre does not project is left out of the frame entirely.
        if (camera.project(tileX * 128 + 64, 0, tileY * 128 + 64, xy)) {
            placed.add(new Placed(model, tileX, tileY, yaw, camera.lastDepth(), label));
        }
    }

    /**
     * Plane-0 locs of the regions in view that stand within the view radius, each as {id, tile x,
     * tile y, rotation}.
     */
    private List<int[]> nearbyLocs(int px, int py) {
        List<int[]> out = new ArrayList<>();
        if (!cacheReady) {
            return out;
        }
        List<RegionData> regions = new ArrayList<>();
        // Samples nine points, at the corners, the edge midpoints and the centre of the view
        // square, and keeps each region found only once.
        for (int dy = -VIEW_RADIUS; dy <= VIEW_RADIUS; dy += VIEW_RADIUS) {
            for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx += VIEW_RADIUS) {
                RegionData r = RegionStore.get().peek(px + dx, py + dy);
                if (r != null && !regions.contains(r)) {
                    regions.add(r);
                }
            }
        }
        for (RegionData r : regions) {
            for (RegionData.Loc loc : r.locs) {
                int tx = r.baseX() + loc.localX;
                int ty = r.baseY() + loc.localY;
                // Only plane-0 locs within VIEW_RADIUS tiles on both axes are kept, matching the
                // 21×21 ground square.
                if (loc.plane == 0 && Math.abs(tx - px) <= VIEW_RADIUS && Math.abs(ty - py) <= VIEW_RADIUS) {
                    out.add(new int[] {loc.id, tx, ty, loc.rotation});
                }
            }
        }
        return out;
    }

    private Model locModel(int id) {
        BakedMesh mesh = MeshStore.get().getMesh(id);
        // Without a baked mesh, the object is drawn as a plain 48×96×48 box.
        return mesh != null ? mesh.model : defaultLoc;
    }

    private Model npcModel(int typeId) {
        Model m = npcModels.get(typeId);
        if (m == null) {
            // A shirt colour per NPC type keeps types apart.
            int h = Integer.rotateLeft(typeId * 0x9E3779B9, 11);
            // The mask clears bit 0x40 of each channel and the OR sets it again, so every channel
            // lands in 0x40–0x7F or 0xC0–0xFF and no shirt is near black; each type's model is
            // built once and cached.
            m = Model.character(0x404040 | (h & 0xBFBFBF), SKIN);
            npcModels.put(typeId, m);
        }
        return m;
    }
}
