/*
 * Maps an item id to a placeholder icon colour, shape code and short text label through fixed id
 * ranges. When no range matches, it falls back to values computed from the id itself.
 * GameUiRenderer calls all three for each drawn item, and shape codes 1 to 3 match the drawings it
 * chooses between.
 */
package com.valnenia.gamecore.ui;

/**
 * Placeholder icon colours, shapes and labels derived from the item id.
 */
public final class ItemPalette {

    private ItemPalette() {
    }

    /**
     * Ranges are tested in order and the first match wins. 1291–1333 and 1321–1359 overlap, so
     * 1321–1333 get 0xB0B8C0 and only 1334–1359 reach 0xA89870.
     */
    public static int colorFor(int itemId) {
        if (itemId <= 0) {
            return 0x444444;
        }
        if (itemId >= 1155 && itemId <= 1165) {
            return 0xC0C0C0;
        }
        if (itemId >= 1115 && itemId <= 1135) {
            return 0x8A9AAA;
        }
        if (itemId >= 1067 && itemId <= 1093) {
            return 0x6A7A8A;
        }
        if (itemId >= 1291 && itemId <= 1333) {
            return 0xB0B8C0;
        }
        if (itemId >= 1321 && itemId <= 1359) {
            return 0xA89870;
        }
        if (itemId >= 841 && itemId <= 861) {
            return 0x8B5A2B;
        }
        if (itemId >= 882 && itemId <= 892) {
            return 0xD4C070;
        }
        if (itemId >= 554 && itemId <= 566) {
            return 0x4A90D0;
        }
        if (itemId == 995) {
            return 0xE0B84A;
        }
        if (itemId >= 526 && itemId <= 536) {
            return 0xE8E0D0;
        }
        if (itemId >= 1891 && itemId <= 1901) {
            return 0xC07040;
        }
        if (itemId >= 315 && itemId <= 379) {
            return 0xD08040;
        }
        // hashed fallback colour, kept away from very dark tones
        int h = Integer.rotateLeft(itemId * 0x9E3779B9, 7);
        int r = 64 + (h & 0x7F);
        int g = 64 + ((h >>> 8) & 0x7F);
        int b = 64 + ((h >>> 16) & 0x7F);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Code 1 covers 1291–1359, 2 covers 554–566, and 3 covers 995 and 882–892; everything else,
     * including ids of zero or below, is 0.
     */
    public static int shapeFor(int itemId) {
        if (itemId <= 0) {
            return 0;
        }
        if (itemId >= 1291 && itemId <= 1359) {
            return 1;
        }
        if (itemId >= 554 && itemId <= 566) {
            return 2;
        }
        if (itemId == 995 || (itemId >= 882 && itemId <= 892)) {
            return 3;
        }
        return 0;
    }

    public static String shortLabel(int itemId) {
        if (itemId <= 0) {
            return "";
        }
        if (itemId == 995) {
            return "gp";
        }
        if (itemId >= 554 && itemId <= 566) {
            return "rn";
        }
        if (itemId >= 1291 && itemId <= 1333) {
            return "sw";
        }
        if (itemId >= 1115 && itemId <= 1135) {
            return "bd";
        }
        if (itemId >= 1067 && itemId <= 1093) {
            return "lg";
        }
        // The fallback keeps the last three digits, so 4151 gives "151" and 2000 gives "0".
        return String.valueOf(itemId % 1000);
    }
}
