/*
 * Covers several cache parts. CacheStore searches for the dat2 file and decides readiness, and
 * RegionDecoder turns tile and loc bytes into RegionData. RegionStore loads baked region files and
 * reports a HUD status string, BakedMeshIO reads or refuses mesh files, and SpritePanel draws a
 * banner sprite into an AndroidRasterProvider. The TERRAIN and LOCS fixtures feed both the direct
 * decode and the baked-file tests, and bakedRegion wraps them in the baked file layout.
 * RegionStore is a shared singleton, so its test clears it before use.
 */
package com.valnenia.gamecore.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valnenia.gamecore.raster.AndroidRasterProvider;
import com.valnenia.gamecore.ui.SpritePanel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the cache and the baked map rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    /**
     * A new temporary folder for each test, so cache roots and baked files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Tile (0, 0): overlay 7, flags 6, underlay 9; tile (0, 1): a height byte. */
    private static final byte[] TERRAIN = {0, 5, 0, 7, 0, 55, 0, 90, 0, 0, 0, 1, 33};
    /**
     * Id 100 at (1, 2) type 22 rotation 3 and at (1, 3); id 105 on plane 2, which is dropped.
     */
    private static final byte[] LOCS = {101, 67, 91, 2, 0, 0, 5, (byte) 0xA0, 0x01, 0, 0, 0};

    /**
     * Creates any missing parent folders and an empty file. If the file already exists, it is left
     * as it is and still returned.
     */
    private static File touch(File f) throws Exception {
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void dat2IsSoughtInRootThenLiveThenDeeper() throws Exception {
        // Each new dat2 is placed where the search looks first, so it takes over. The order runs
        // from root to LIVE, then LIVE/LIVE, then any LIVE subfolder, then deeper folders.
        File files = tmp.newFolder();
        CacheStore.init(files);
        File root = CacheStore.getRoot();
        assertNull(CacheStore.findDat2());
        File deep = touch(new File(root, "x/y/main_file_cache.dat2"));
        assertEquals(deep, CacheStore.findDat2());
        File inLive = touch(new File(root, "LIVE/a/main_file_cache.dat2"));
        assertEquals(inLive, CacheStore.findDat2());
        File nested = touch(new File(root, "LIVE/LIVE/main_file_cache.dat2"));
        assertEquals(nested, CacheStore.findDat2());
        File live = touch(new File(root, "LIVE/main_file_cache.dat2"));
        assertEquals(live, CacheStore.findDat2());
        assertEquals(touch(new File(root, "main_file_cache.dat2")), CacheStore.findDat2());

        // Ready only with version.dat beside a dat2; the live dir is the dat2's folder.
        assertFalse(CacheStore.isReady());
        touch(new File(root, "version.dat"));
        CacheStore.init(files);
        assertTrue(CacheStore.isReady());
        // The dat2 that won is the one in root, so root is the live dir.
        assertEquals(root, CacheStore.getLiveDir());
    }

    @Test
    public void regionDecoderReadsTileOpcodesAndDeltaCodedLocs() {
        RegionData r = RegionDecoder.decode(50, 50, TERRAIN, LOCS);
        assertEquals(7, r.overlay[0][0]);
        assertEquals(6, r.flags[0][0]);
        assertEquals(9, r.underlay[0][0]);
        // Tile (0, 1) has only a height byte, so its underlay stays 0.
        assertEquals(0, r.underlay[0][1]);
        // Two locs remain because the plane 2 entry is dropped.
        assertEquals(2, r.locs.size());
        RegionData.Loc a = r.locs.get(0);
        assertEquals(Arrays.asList(100, 1, 2, 22, 3), Arrays.asList(a.id, a.localX, a.localY, a.type, a.rotation));
        RegionData.Loc b = r.locs.get(1);
        // The second loc has no type or rotation of its own, so both read 0.
        assertEquals(Arrays.asList(100, 1, 3, 0, 0), Arrays.asList(b.id, b.localX, b.localY, b.type, b.rotation));
    }

    /**
     * Layout: big-endian short mapX and short mapY, then an int length with the terrain bytes,
     * then an int length with the loc bytes, giving a 12-byte header in all.
     */
    static byte[] bakedRegion(int mapX, int mapY, byte[] terrain, byte[] locs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(mapX);
        d.writeShort(mapY);
        d.writeInt(terrain.length);
        d.write(terrain);
        d.writeInt(locs.length);
        d.write(locs);
        return bytes.toByteArray();
    }

    @Test
    public void bakedRegionsLoadIntoTheRegionStore() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "r50_50.anrb").toPath(), bakedRegion(50, 50, TERRAIN, LOCS));
        // Region 51_50 is written with its last 3 bytes cut, so its loc block is short of its
        // stated length.
        byte[] cut = bakedRegion(51, 50, TERRAIN, LOCS);
        Files.write(new File(dir, "r51_50.anrb").toPath(), Arrays.copyOf(cut, cut.length - 3));
        RegionStore store = RegionStore.get();
        // Clears the singleton's regions from earlier tests before pointing it at this folder.
        store.clear();
        store.setRegionsDir(dir);

        // Region numbers are tile divided by 64: 3205 / 64 and 3210 / 64 both give 50. The status
        // names the region and its 2 locs.
        RegionData r = store.peek(3205, 3210);
        assertEquals(2, r.locs.size());
        assertEquals("BAKE 50_50 L2", store.getHudStatus());
        // 3270 / 64 = 51, whose file is truncated, so peek returns null and the status shows the
        // error.
        assertNull(store.peek(3270, 3210));
        assertEquals("BAKE-ERR", store.getHudStatus());
        // 3340 / 64 = 52 has no file, so peek returns an empty region instead of null, and the
        // status names the missing region.
        assertEquals(0, store.peek(3340, 3210).locs.size());
        assertEquals("NO-BAKE 52_50", store.getHudStatus());
    }

    @Test
    public void bakedMeshesReadOrAreNullWhenBroken() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Vertex count 3, face count 1, then the vertex triples (0,0,0), (64,0,0) and (0,96,0),
        // the face indices 0, 1, 2 and an int colour.
        d.writeShort(3);
        d.writeShort(1);
        for (int v : new int[] {0, 0, 0, 64, 0, 0, 0, 96, 0}) {
            d.writeShort(v);
        }
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(2);
        d.writeInt(0x808080);
        byte[] mesh = bytes.toByteArray();
        File ok = tmp.newFile("m1.anrm");
        Files.write(ok.toPath(), mesh);
        // The third vertex's y is 96.
        assertEquals(96, BakedMeshIO.readFile(ok).model.vertexY[2]);

        byte[] badFace = mesh.clone();
        // length − 5 is the low byte of the last face index, since the 4-byte colour follows it.
        // Setting it to 3 points past vertices 0 to 2, so the read returns null.
        badFace[mesh.length - 5] = 3;
        File broken = tmp.newFile("m2.anrm");
        Files.write(broken.toPath(), badFace);
        assertNull(BakedMeshIO.readFile(broken));
        File cut = tmp.newFile("m3.anrm");
        // Cutting one byte off the colour makes the file short, and that also reads as null.
        Files.write(cut.toPath(), Arrays.copyOf(mesh, mesh.length - 1));
        assertNull(BakedMeshIO.readFile(cut));
    }

    private static void png(File f, int w, int h, int color) throws Exception {
        // A solid bitmap in one colour, saved as PNG, which is lossless, so decoding gives back
        // exactly that colour.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannerDrawsTheFirstDecodableSpriteInsideItsBox() throws Exception {
        CacheStore.init(tmp.newFolder());
        File sprites = new File(CacheStore.getLiveDir(), "sprites");
        sprites.mkdirs();
        // The a_ file is not an image. It sorts first but cannot be decoded, so b.png is the
        // sprite drawn and c.png never is.
        Files.write(new File(sprites, "a_broken.png").toPath(), new byte[] {1, 2, 3});
        png(new File(sprites, "b.png"), 12, 6, Color.RED);
        png(new File(sprites, "c.png"), 8, 8, Color.BLUE);
        AndroidRasterProvider raster = new AndroidRasterProvider(40, 20);
        raster.setRaster();

        // The 12x6 red sprite, cropped to the 10x4 box at (2, 3).
        new SpritePanel().drawBanner(2, 3, 10, 4);
        // The box is 10×4, so exactly 40 pixels are red: x runs 2 to 11 and y 3 to 6, and the rest
        // of the 12×6 sprite is cropped.
        int red = 0;
        for (int p : raster.getPixels()) {
            red += p == 0xFFFF0000 ? 1 : 0;
        }
        assertEquals(40, red);
        int[] px = raster.getPixels();
        // The rows are 40 pixels wide, so the index is y × 40 + x. These two checks are the box's
        // top-left and bottom-right pixels.
        assertEquals(0xFFFF0000, px[3 * 40 + 2]);
        assertEquals(0xFFFF0000, px[6 * 40 + 11]);
        // Pixels just right of, left of and below the box stay 0, as the raster was left clear.
        assertEquals(0, px[3 * 40 + 12]);
        assertEquals(0, px[3 * 40 + 1]);
        assertEquals(0, px[7 * 40 + 2]);
    }
}
