/*
 * Tests the cache on the login screen. A loopback HttpServer serves a generated zip, and the
 * "ethereal.cache.url" property points LoginActivity's download at it. The visible status line,
 * the version.dat and LIVE files, the server hit count and the raster proof image are then
 * checked. Other tests seed the client cache from an app zip through WebCacheInstaller and read
 * map groups out of an unpacked index5 tree through Js5Cache. tearDown stops the server, restores
 * the property and closes the shared Js5Cache, because all three outlive a test.
 */
package com.valnenia.gamecore.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.client.web.WebCacheInstaller;
import com.sun.net.httpserver.HttpServer;
import com.valnenia.TestSupport;
import com.valnenia.desktop.AndroidCache;
import com.valnenia.mobile.R;
import com.valnenia.mobile.ui.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache: download at the login screen, seeding from a zip, Js5 map groups. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The value captured at class load, which tearDown puts back after serve() points the property
     * at the test server.
     */
    private static final String CACHE_URL = System.getProperty("ethereal.cache.url");

    private HttpServer http;
    /**
     * Counts requests for /cache.zip, to prove that a second start does not download again.
     */
    private final AtomicInteger downloads = new AtomicInteger();

    @After
    public void tearDown() {
        if (http != null) {
            http.stop(0);
        }
        System.setProperty("ethereal.cache.url", CACHE_URL);
        Js5Cache.close();
    }

    private static byte[] zip(String... names) throws Exception {
        // Each entry's content is its own name in UTF-8, so every extracted file holds some bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                z.write(name.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Serves the zip (or a 404 when null) on loopback and points the download at it. */
    private void serve(byte[] zip) throws Exception {
        // Port 0 lets the system choose a free port, which the URL then reads back through
        // getAddress().
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/cache.zip", exchange -> {
            downloads.incrementAndGet();
            // A length of −1 sends the 404 with no body; a 200 declares the zip's exact length
            // before it is written.
            exchange.sendResponseHeaders(zip == null ? 404 : 200, zip == null ? -1 : zip.length);
            if (zip != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip);
                }
            }
            exchange.close();
        });
        http.start();
        System.setProperty("ethereal.cache.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/cache.zip");
    }

    /** Opens the login screen and waits for its cache line to settle. */
    private static LoginActivity start() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ready and warn are the two final states, so any other text is still in progress.
        TestSupport.waitUntil(() -> {
            String s = cacheStatus(a);
            return s.startsWith("Cache ready") || s.startsWith("Cache warn");
        });
        return a;
    }

    private static String cacheStatus(LoginActivity a) {
        return ((TextView) a.findViewById(R.id.cacheStatus)).getText().toString();
    }

    @Test
    public void firstStartDownloadsTheCacheAndASecondFindsItUpToDate() throws Exception {
        serve(zip("main_file_cache.dat2", "main_file_cache.idx5"));
        LoginActivity first = start();
        // The two zip entries are counted as files, and the dat2 check passes.
        assertEquals("Cache ready · files 2 · dat2 OK", cacheStatus(first));
        File root = CacheStore.getRoot();
        // The stored version is 17, the entries are unpacked under LIVE, and the downloaded zip is
        // removed afterwards.
        assertEquals("17", new String(Files.readAllBytes(new File(root, "version.dat").toPath())));
        assertTrue(new File(root, "LIVE/main_file_cache.idx5").isFile());
        assertFalse(new File(root, "cache.zip").exists());

        LoginActivity second = start();
        assertEquals("Cache ready · files 2 · dat2 OK", cacheStatus(second));
        // Both activities found a ready cache, but only the first hit the server.
        assertEquals(1, downloads.get());
    }

    @Test
    public void serverErrorIsAWarningAndLoginStaysOpen() throws Exception {
        serve(null);
        LoginActivity a = start();
        // A failed download is shown as a warning with the HTTP code, and the login button stays
        // enabled.
        assertEquals("Cache warn: HTTP 404 downloading cache — login OK", cacheStatus(a));
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void zipEntriesOutsideTheCacheAreRefused() throws Exception {
        serve(zip("main_file_cache.dat2", "../escaped.txt"));
        LoginActivity a = start();
        // An entry whose path climbs out of the cache root stops the install, the status names
        // that entry, and the file is never written above the root.
        assertEquals("Cache warn: Zip entry outside target: ../escaped.txt — login OK", cacheStatus(a));
        assertFalse(new File(CacheStore.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void rasterProofShowsItsCheckerboardAndFramedText() throws Exception {
        serve(zip("main_file_cache.dat2"));
        LoginActivity a = start();
        ImageView proof = a.findViewById(R.id.rasterProof);
        assertEquals(View.VISIBLE, proof.getVisibility());
        Bitmap bmp = ((BitmapDrawable) proof.getDrawable()).getBitmap();
        // The proof bitmap is 160 wide. Its colour changes between x 0 and x 8 on the top row,
        // (20, 20) and (139, 69) share a frame colour, and (21, 21), one pixel further in, has a
        // different fill.
        assertEquals(160, bmp.getWidth());
        assertEquals(0xFF3A5F8C, bmp.getPixel(0, 0));
        assertEquals(0xFF1A2238, bmp.getPixel(8, 0));
        assertEquals(0xFFE0B84A, bmp.getPixel(20, 20));
        assertEquals(0xFFE0B84A, bmp.getPixel(139, 69));
        assertEquals(0xFF2A231C, bmp.getPixel(21, 21));
    }

    @Test
    public void seedingFromAnAppZipFillsTheClientCacheOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The cache directory prepared for the client, where the seeding is expected to land.
        File cacheDir = AndroidCache.prepare(context);
        File zip = new File(context.getCacheDir(), "app.zip");
        String missing = zip.getAbsolutePath();
        // With no file at the path, the result names the missing path instead of failing.
        assertEquals("missing-zip:" + missing, WebCacheInstaller.seedFromAppZip(missing));

        Files.write(zip.toPath(), zip("main_file_cache.dat2", "maps/m50_50"));
        // The first run unpacks the entries under LIVE, writes version 17 and leaves no cache.zip
        // behind.
        assertEquals("cache-seeded:v17", WebCacheInstaller.seedFromAppZip(zip.getAbsolutePath()));
        assertTrue(new File(cacheDir, "LIVE/maps/m50_50").isFile());
        assertEquals("17", new String(Files.readAllBytes(new File(cacheDir, "version.dat").toPath())));
        assertFalse(new File(cacheDir, "cache.zip").exists());
        // A second run finds version 17 already in place and reports it as ready without seeding
        // again.
        assertEquals("cache-ready:v17", WebCacheInstaller.seedFromAppZip(zip.getAbsolutePath()));
    }

    private static void write(File f, byte[] data) throws Exception {
        // Creates the index5 group folders before each write.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    @Test
    public void js5MapGroupsReadByNameOrRegionIdAndDecode() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        CacheStore.init(files);
        File live = new File(CacheStore.getRoot(), "LIVE");
        write(new File(live, "main_file_cache.dat2"), new byte[1]);
        // Tile (0, 0): underlay opcode 90 (underlay 9), then the tile's end.
        write(new File(live, "index5/m50_50/0"), new byte[] {0, 90, 0, 0});
        // One loc: id 4 at x 1, y 3, type 10, rotation 1.
        write(new File(live, "index5/l50_50/0"), new byte[] {5, 64 + 3 + 1, 41, 0, 0});
        // A group can also be named by its region id: 51 << 8 | 50 = 51 × 256 + 50 = 13106.
        write(new File(live, "index5/" + (51 << 8 | 50) + "/0"), new byte[] {0, 82, 0, 0});
        // Js5Cache refuses to open until CacheStore is marked ready, even with a dat2 in place.
        assertFalse(Js5Cache.open());
        CacheStore.setReady(true);
        assertTrue(Js5Cache.open());

        Js5Cache js5 = Js5Cache.get();
        RegionData region = RegionDecoder.decode(50, 50, js5.getTerrain(50, 50), js5.getLocs(50, 50));
        assertEquals(9, region.underlay[0][0]);
        assertEquals(1, region.locs.size());
        RegionData.Loc loc = region.locs.get(0);
        assertEquals(4, loc.id);
        assertEquals(1, loc.localX);
        assertEquals(3, loc.localY);
        assertEquals(10, loc.type);
        assertEquals(1, loc.rotation);
        // Region 51_50 is found through the numeric group. Nothing is stored for 52_50, so its
        // locs come back null.
        assertNotNull(js5.getTerrain(51, 50));
        assertNull(js5.getLocs(52, 50));
    }
}
