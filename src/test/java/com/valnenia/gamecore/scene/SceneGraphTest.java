/*
 * Tests what MobileGameEngine draws and what SceneGraph.pick finds at a screen point. setUp bakes
 * one region holding loc 100, maps that id to "Tree" in names.json, and points the shared
 * RegionStore and MeshStore singletons at these folders before the engine is told the cache is
 * ready. Each check syncs the WorldState to a player, and optionally a guard, then ticks a frame.
 * It projects a tile centre through the scene camera and picks at the resulting screen point. The
 * pick has to agree with what was drawn there.
 */
package com.valnenia.gamecore.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.valnenia.gamecore.cache.MeshStore;
import com.valnenia.gamecore.cache.RegionStore;
import com.valnenia.gamecore.engine.MobileGameEngine;
import com.valnenia.gamecore.raster.Rasterizer2D;
import com.valnenia.mobile.net.WorldSnapshotAdapter;
import com.valnenia.mobile.net.WorldState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the engine draws and what a touch on it finds. */
@RunWith(RobolectricTestRunner.class)
public class SceneGraphTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The world the tests write to; the engine reads it through WorldSnapshotAdapter.
     */
    private final WorldState world = new WorldState();
    private final MobileGameEngine engine = new MobileGameEngine();
    /**
     * The screen x and y that the camera's project call writes into.
     */
    private final int[] xy = new int[2];

    /** The player at 3222,3218 and, when given, a guard with index key 7. */
    private void sync(int... guard) {
        // Every sync rebuilds the NPC list from scratch, so calling it with no guard removes the
        // guard.
        List<WorldState.EntityDot> npcs = new ArrayList<>();
        if (guard.length > 0) {
            npcs.add(new WorldState.EntityDot(7, guard[0], guard[1], 398));
        }
        world.applySync(3222, 3218, 0, 10, 10, Collections.<WorldState.EntityDot>emptyList(), npcs, null);
    }

    @Before
    public void setUp() throws Exception {
        // Region 50_50 holds loc 100 (named "Tree") at 3223,3214.
        File regions = tmp.newFolder();
        // The two middle bytes pack the tile 3223,3214 less the region base 50 × 64 = 3200 as 23 ×
        // 64 + 14 + 1 = 1487, with 0x8000 set on the high byte.
        byte[] locs = {101, (byte) (23 * 64 + 14 + 1 + 0x8000 >> 8), (byte) (23 * 64 + 14 + 1), 40, 0, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(50);
        d.writeShort(50);
        // The terrain length is 0, so the region carries only its loc block.
        d.writeInt(0);
        d.writeInt(locs.length);
        d.write(locs);
        Files.write(new File(regions, "r50_50.anrb").toPath(), bytes.toByteArray());
        File meshes = tmp.newFolder();
        Files.write(new File(meshes, "names.json").toPath(), "{\"100\": \"Tree\"}".getBytes(StandardCharsets.UTF_8));
        // Drops regions cached by earlier tests before redirecting the singleton.
        RegionStore.get().clear();
        RegionStore.get().setRegionsDir(regions);
        MeshStore.get().setMeshesDir(meshes);
        engine.setWorld(new WorldSnapshotAdapter(world));
        engine.onCacheReady();
    }

    /**
     * Sleeps 40 ms, ticks one frame, then projects the tile centre into xy. For tile 3221 that
     * centre is 3221 × 128 + 64 = 412352. The pick uses a fresh snapshot of the same world.
     */
    private SceneGraph.PickResult frameAndPick(int tileX, int tileY, int height) throws InterruptedException {
        Thread.sleep(40);
        engine.graphicsTick();
        engine.getScene().getCamera().project(tileX * 128 + 64, height, tileY * 128 + 64, xy);
        return engine.getScene().pick(xy[0], xy[1], new WorldSnapshotAdapter(world));
    }

    @Test
    public void theNpcIsDrawnWherePickFindsIt() throws Exception {
        sync(3221, 3214);
        SceneGraph.PickResult pick = frameAndPick(3221, 3214, 36);
        assertEquals(SceneGraph.PickResult.Kind.NPC, pick.kind);
        assertEquals(7, pick.npcIndex);
        assertEquals(398, pick.npcTypeId);
        assertEquals("Guard", pick.name);
        // The row stride of Rasterizer2D_pixels is 765, so this reads the pixel under the guard.
        int withNpc = Rasterizer2D.Rasterizer2D_pixels[xy[1] * 765 + xy[0]];

        sync();
        frameAndPick(3221, 3214, 36);
        // Without the guard the same pixel changes, which shows the guard was drawn exactly where
        // the pick found it.
        assertNotEquals(withNpc, Rasterizer2D.Rasterizer2D_pixels[xy[1] * 765 + xy[0]]);
        // The loaded region reports its single loc.
        assertEquals("BAKE 50_50 L1", RegionStore.get().getHudStatus());

        // After a quarter turn the eye still looks at the player, and the guard is found again.
        sync(3221, 3214);
        engine.getScene().getCamera().rotate(512);
        assertEquals(7, frameAndPick(3221, 3214, 36).npcIndex);
    }

    @Test
    public void pickPrefersTheNpcThenTheObjectThenTheGround() throws Exception {
        sync(3223, 3214);
        // The guard stands on the tree's tile, and the NPC wins the pick.
        assertEquals(SceneGraph.PickResult.Kind.NPC, frameAndPick(3223, 3214, 36).kind);
        sync();
        // With the guard gone, the same point finds the tree by id and name.
        SceneGraph.PickResult object = frameAndPick(3223, 3214, 36);
        assertEquals(SceneGraph.PickResult.Kind.OBJECT, object.kind);
        assertEquals("Tree", object.name);
        assertEquals(100, object.objectId);
        // A tile with nothing on it, projected at height 0, picks as ground with its own
        // coordinates.
        SceneGraph.PickResult ground = frameAndPick(3221, 3219, 0);
        assertEquals(SceneGraph.PickResult.Kind.TILE, ground.kind);
        assertEquals(3221, ground.tileX);
        assertEquals(3219, ground.tileY);
        // Zoomed out and tilted flat, the sky shows above the ground, and nothing is there.
        engine.handlePinchZoom(-20f);
        engine.getScene().getCamera().adjustPitch(-200);
        frameAndPick(3222, 3218, 0);
        // x 382 is about half of the 765 width, so the top-centre point falls on sky after the
        // zoom and tilt, and the pick there returns null.
        assertNull(engine.getScene().pick(382, 10, new WorldSnapshotAdapter(world)));
    }
}
