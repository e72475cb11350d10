/*
 * Turns the raw terrain and loc bytes of one map square into a RegionData. Terrain is read as
 * per-tile opcode lists for four levels in level, x, y order, keeping values only for level 0;
 * locs are read as delta-coded object ids, each followed by delta-coded positions. Both decoders
 * stop at the first exception and keep what was decoded so far, and null or empty input leaves
 * that part of the region at its defaults.
 */
package com.valnenia.gamecore.cache;

import android.util.Log;

public final class RegionDecoder {
    private static final String TAG = "AnubisRegion";

    private RegionDecoder() {}

    public static RegionData decode(int mapX, int mapY, byte[] terrain, byte[] locs) {
        RegionData region = new RegionData(mapX, mapY);
        if (terrain != null && terrain.length > 0) {
            decodeTerrain(region, terrain);
        }
        if (locs != null && locs.length > 0) {
            decodeLocs(region, locs);
        }
        Log.i(TAG, "Region " + mapX + "_" + mapY + " locs=" + region.locs.size());
        return region;
    }

    private static void decodeTerrain(RegionData region, byte[] data) {
        // One buffer serves all tiles, so each loadTile call resumes where the previous tile
        // ended; the loop order level, x, y has to match the data.
        RsBuffer buf = new RsBuffer(data);
        for (int level = 0; level < 4; level++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    try {
                        loadTile(region, buf, x, y, level);
                    } catch (Exception e) {
                        Log.w(TAG, "Terrain decode stopped early: " + e.getMessage());
                        return;
                    }
                }
            }
        }
    }

    private static void loadTile(RegionData region, RsBuffer buffer, int x, int y, int level) {
        // Opcode 0 ends the tile, 1 reads a height byte and ends it, 2 to 49 read a signed short
        // overlay, 50 to 81 set flags to opcode minus 49 (52 gives 3), and higher values set
        // underlay to opcode minus 81 (85 gives 4). Opcodes are read two bytes wide unless only
        // one byte remains.
        while (buffer.remaining() >= 1) {
            int opcode;
            if (buffer.remaining() >= 2) {
                opcode = buffer.readUShort();
            } else {
                opcode = buffer.readUnsignedByte();
            }
            if (opcode == 0) {
                return;
            }
            if (opcode == 1) {
                if (buffer.remaining() > 0) {
                    int height = buffer.readUnsignedByte();
                    if (level == 0) {
                        region.height[x][y] = (short) height;
                        region.hasHeight = true;
                    }
                }
                return;
            }
            if (opcode <= 49) {
                if (buffer.remaining() >= 2) {
                    short overlay = (short) buffer.readShort();
                    if (level == 0) {
                        region.overlay[x][y] = overlay;
                    }
                } else if (buffer.remaining() > 0) {
                    buffer.readUnsignedByte();
                }
                continue;
            }
            if (opcode <= 81) {
                if (level == 0) {
                    region.flags[x][y] = (byte) (opcode - 49);
                }
                continue;
            }
            if (level == 0) {
                region.underlay[x][y] = (short) (opcode - 81);
            }
        }
    }

    private static void decodeLocs(RegionData region, byte[] data) {
        RsBuffer stream = new RsBuffer(data);
        try {
            // Ids start at -1, so a first delta of 5 gives object 4; each later delta adds to the
            // previous id, and a delta of 0 ends the data.
            int objectId = -1;
            while (stream.remaining() > 0) {
                int idDelta = stream.readUSmart2();
                if (idDelta == 0) {
                    break;
                }
                objectId += idDelta;
                int pos = 0;
                while (stream.remaining() > 0) {
                    int posDelta = stream.readUSmart2();
                    if (posDelta == 0) {
                        break;
                    }
                    // Positions accumulate within one object: pos holds plane from bit 12 up, x in
                    // bits 6 to 11 and y in bits 0 to 5, so pos 4161 is plane 1, x 1, y 1.
                    pos += posDelta - 1;
                    int localY = pos & 63;
                    int localX = (pos >> 6) & 63;
                    int plane = pos >> 12;
                    if (stream.remaining() < 1) {
                        break;
                    }
                    // The low two bits are the rotation and the rest the type: 43 gives type 10,
                    // rotation 3.
                    int packed = stream.readUnsignedByte();
                    int type = packed >> 2;
                    int rotation = packed & 3;
                    // Only planes 0 and 1 are kept; objects on higher planes are read and dropped.
                    if (plane == 0 || plane == 1) {
                        if (localX >= 0 && localX < 64 && localY >= 0 && localY < 64) {
                            region.locs.add(new RegionData.Loc(objectId, localX, localY, plane, type, rotation));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Loc decode stopped: " + e.getMessage());
        }
    }
}
