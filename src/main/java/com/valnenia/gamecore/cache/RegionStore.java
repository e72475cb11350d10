/*
 * Keeps one shared cache of baked map regions, loading each one on first request through
 * BakedRegionIO and recording a short status and error string for display. peek turns absolute
 * tile coordinates into a region, checks the cache, then tries the region file in the configured
 * directory. setRegionsDir must run before any region can load, otherwise every lookup reports
 * MAP-OFF. All fields are read and written only under one lock, so the status getters see values
 * consistent with the last lookup.
 */
package com.valnenia.gamecore.cache;

import com.valnenia.gamecore.util.AppLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads {@link BakedRegionIO} blobs from a regions directory and caches them per region.
 */
public final class RegionStore {
   private static final RegionStore INSTANCE = new RegionStore();

   public static RegionStore get() {
      return INSTANCE;
   }

   /**
    * Keyed by the packed region key built in peek; values are loaded regions or empty placeholders
    * for missing files.
    */
   private final Map<Integer, RegionData> cache = new HashMap<>();
   private final Object lock = new Object();
   private File regionsDir;
   private String lastStatus = "MAP-OFF";
   private String lastError = "";

   public String getHudStatus() {
      synchronized (lock) {
         return lastStatus;
      }
   }

   public String getLastError() {
      synchronized (lock) {
         return lastError;
      }
   }

   public void setRegionsDir(File dir) {
      synchronized (lock) {
         this.regionsDir = dir;
         // Status only says whether the path is an existing directory; no file is read here.
         this.lastStatus = dir != null && dir.isDirectory() ? "BAKE-READY" : "MAP-OFF";
         AppLog.i("Map", "regionsDir=" + (dir != null ? dir.getAbsolutePath() : "null"));
      }
   }

   /**
    * Does not start any thread; it only resets the status to BAKE-READY when a directory has been
    * set.
    */
   public void startBackgroundLoader() {
      synchronized (lock) {
         if (this.regionsDir != null) {
            this.lastStatus = "BAKE-READY";
         }
      }
   }

   public void requestAround(int absX, int absY) {
      peek(absX, absY);
   }

   public RegionData peek(int absX, int absY) {
      // Regions span 64 tiles per axis, e.g. absX=3200, absY=3200 gives mapX=50, mapY=50 and key
      // 50<<8|50 = 12850, read from r50_50.anrb.
      int mapX = absX >> 6;
      int mapY = absY >> 6;
      int key = mapX << 8 | mapY;
      synchronized (lock) {
         RegionData hit = cache.get(key);
         if (hit != null) {
            this.lastStatus = "BAKE " + mapX + "_" + mapY + " L" + hit.locs.size();
            return hit;
         }
         if (regionsDir == null) {
            this.lastStatus = "MAP-OFF";
            return null;
         }
         File f = new File(regionsDir, "r" + mapX + "_" + mapY + ".anrb");
         if (!f.isFile()) {
            this.lastStatus = "NO-BAKE " + mapX + "_" + mapY;
            this.lastError = "missing " + f.getName();
            // A missing file caches an empty region, so later lookups for it return the
            // placeholder without touching the disk again.
            RegionData empty = new RegionData(mapX, mapY);
            cache.put(key, empty);
            return empty;
         }
         RegionData loaded = BakedRegionIO.readFile(f);
         // A failed read is not cached, so the next lookup for this region tries the file again.
         if (loaded == null) {
            this.lastStatus = "BAKE-ERR";
            this.lastError = "read fail";
            return null;
         }
         cache.put(key, loaded);
         this.lastStatus = "BAKE " + mapX + "_" + mapY + " L" + loaded.locs.size();
         AppLog.i("Map", this.lastStatus);
         return loaded;
      }
   }

   public void clear() {
      synchronized (lock) {
         cache.clear();
      }
   }
}
