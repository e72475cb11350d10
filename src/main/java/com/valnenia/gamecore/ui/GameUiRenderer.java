/*
 * Draws a right-aligned inventory overlay into the Rasterizer2D pixel buffer from a WorldSnapshot.
 * The overlay has a title bar, a strip of up to seven equipped items, then a 4×7 grid of inventory
 * slots with stack counts. render recomputes the panel rectangle from the current screen size each
 * frame and stores it in fields. hitTestSlot and hitTestPanel read those stored values, so tap
 * results match the geometry of the most recent render. Item icons are simple rectangles whose
 * colour, shape and label come from ItemPalette by item id.
 */
package com.valnenia.gamecore.ui;

import com.valnenia.gamecore.raster.Rasterizer2D;
import com.valnenia.gamecore.scene.WorldSnapshot;

/**
 * Explicit inventory / equipment overlay (render only — caller handles taps).
 */
public final class GameUiRenderer {

    /**
     * Pixel pitch of one inventory cell; each drawn slot box is SLOT - 2 = 34 pixels, leaving a
     * 2-pixel gap between boxes.
     */
    public static final int SLOT = 36;
    public static final int COLS = 4;
    /**
     * COLS * ROWS = 28 inventory slots, which is the index range hitTestSlot can return.
     */
    public static final int ROWS = 7;

    /**
     * Panel geometry fields are written by render and read by the hit tests; they all stay zero
     * until the first visible render.
     */
    private boolean visible;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void toggle() {
        visible = !visible;
    }

    public void render(WorldSnapshot world) {
        // Returns without drawing, and without updating the stored geometry, when hidden or when
        // no snapshot is given.
        if (!visible || world == null) {
            return;
        }
        int screenW = Rasterizer2D.Rasterizer2D_width;
        int screenH = Rasterizer2D.Rasterizer2D_height;
        // With SLOT 36 the width is 4*36+16 = 160 and the height is 9*36 = 324, the two extra rows
        // holding the title and gear strip.
        panelW = COLS * SLOT + 16;
        panelH = (ROWS + 2) * SLOT;
        // Anchors the panel 8 pixels from the right edge and 28 from the bottom, but never above y
        // = 20; on a 600-pixel-high screen panelY = max(20, 600-352) = 248.
        panelX = screenW - panelW - 8;
        panelY = Math.max(20, screenH - panelH - 28);

        Rasterizer2D.fillRectangleAlpha(panelX, panelY, panelW, panelH, 0x1A1510, 220);
        Rasterizer2D.drawRectangle(panelX, panelY, panelW, panelH, 0x8B7355);
        Rasterizer2D.fillRectangle(panelX + 2, panelY + 2, panelW - 4, 16, 0x2A231C);
        Rasterizer2D.drawString("INVENTORY", panelX + 6, panelY + 5, 0xE0B84A);

        int equipY = panelY + 20;
        WorldSnapshot.InvSlot[] eq = world.getEquipment();
        Rasterizer2D.drawString("GEAR", panelX + 6, equipY, 0xA89070);
        int gx = panelX + 8;
        int eqCount = 0;
        if (eq != null) {
            // Empty or non-positive ids are skipped without taking a position, so the shown gear
            // packs to the left; eqCount caps the strip at seven items.
            for (int i = 0; i < eq.length && eqCount < 7; i++) {
                WorldSnapshot.InvSlot slot = eq[i];
                if (slot == null || slot.id <= 0) {
                    continue;
                }
                // Gear boxes are 20 pixels wide at a 22-pixel stride, so seven fit: the last ends
                // at gx + 6*22 + 20 = panelX + 160, the panel's right edge.
                int sx = gx + eqCount * (SLOT - 14);
                Rasterizer2D.fillRectangle(sx, equipY + 12, SLOT - 16, SLOT - 16, 0x1A1510);
                Rasterizer2D.drawRectangle(sx, equipY + 12, SLOT - 16, SLOT - 16, 0x5C4A32);
                drawItemIcon(sx + 2, equipY + 14, SLOT - 20, slot.id);
                eqCount++;
            }
        }
        if (eqCount == 0) {
            Rasterizer2D.drawString("(none)", panelX + 40, equipY + 14, 0x666666);
        }

        // This is the same offset that hitTestSlot rebuilds as panelY + 20 + SLOT; the two must
        // stay in step or taps will land on the wrong slot.
        int invTop = equipY + SLOT;
        WorldSnapshot.InvSlot[] inv = world.getInventory();
        // All 28 cells are drawn even when the inventory array is shorter or null; missing entries
        // show as empty boxes.
        for (int i = 0; i < COLS * ROWS; i++) {
            int col = i % COLS;
            int row = i / COLS;
            int sx = panelX + 8 + col * SLOT;
            int sy = invTop + row * SLOT;
            Rasterizer2D.fillRectangle(sx, sy, SLOT - 2, SLOT - 2, 0x12100C);
            Rasterizer2D.drawRectangle(sx, sy, SLOT - 2, SLOT - 2, 0x5C4A32);
            WorldSnapshot.InvSlot slot = inv != null && i < inv.length ? inv[i] : null;
            if (slot == null || slot.id <= 0) {
                continue;
            }
            drawItemIcon(sx + 2, sy + 2, SLOT - 6, slot.id);
            // Counts are shown only for stacks above one.
            if (slot.amount > 1) {
                String amt = formatAmount(slot.amount);
                Rasterizer2D.drawString(amt, sx + 2, sy + SLOT - 12, 0xFFFF00);
            }
        }
    }

    /**
     * pad = max(2, size/6), so 30-pixel inventory icons get pad 5 and 16-pixel gear icons get pad
     * 2. The shape code picks one of three drawings or a plain square with a lighter top band.
     * Every icon then gets a light outline and, if it is short enough, its label.
     */
    private void drawItemIcon(int x, int y, int size, int itemId) {
        int color = ItemPalette.colorFor(itemId);
        int shape = ItemPalette.shapeFor(itemId);
        int pad = Math.max(2, size / 6);
        if (shape == 1) {
            // vertical blade with a crossguard
            Rasterizer2D.fillRectangle(x + size / 2 - 2, y + pad, 4, size - pad * 2, color);
            Rasterizer2D.fillRectangle(x + pad, y + size - pad - 4, size - pad * 2, 4, darken(color, 20));
        } else if (shape == 2) {
            // rounded square with a highlight
            int s = size - pad * 2;
            Rasterizer2D.fillRectangle(x + pad + 2, y + pad, s - 4, s, color);
            Rasterizer2D.fillRectangle(x + pad, y + pad + 2, s, s - 4, color);
            Rasterizer2D.fillRectangle(x + pad + 4, y + pad + 3, 4, 4, 0xFFFFFF);
        } else if (shape == 3) {
            // stacked pile
            Rasterizer2D.fillRectangle(x + pad, y + pad + 4, size - pad * 2, size - pad * 2 - 4, color);
            Rasterizer2D.fillRectangle(x + pad + 2, y + pad, size - pad * 2 - 4, size - pad * 2 - 4, darken(color, -15));
        } else {
            Rasterizer2D.fillRectangle(x + pad, y + pad, size - pad * 2, size - pad * 2, color);
            Rasterizer2D.fillRectangle(x + pad, y + pad, size - pad * 2, 3, darken(color, -25));
        }
        Rasterizer2D.drawRectangle(x + pad, y + pad, size - pad * 2, size - pad * 2, 0xE8E0D0);
        String lab = ItemPalette.shortLabel(itemId);
        if (lab.length() <= 3) {
            Rasterizer2D.drawString(lab, x + 2, y + size / 2 - 2, 0xFFFFFF);
        }
    }

    /**
     * Subtracts amt from each channel and clamps to 0..255, so a negative amt lightens;
     * darken(0x808080, 20) gives 0x6C6C6C. Bits above the low 24 are dropped.
     */
    private static int darken(int rgb, int amt) {
        int r = clamp(((rgb >> 16) & 0xFF) - amt);
        int g = clamp(((rgb >> 8) & 0xFF) - amt);
        int b = clamp((rgb & 0xFF) - amt);
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /**
     * Integer division truncates: 1500 becomes "1K", 2,500,000 becomes "2M", and 999 stays "999".
     */
    private static String formatAmount(int amount) {
        if (amount >= 1000000) {
            return (amount / 1000000) + "M";
        }
        if (amount >= 1000) {
            return (amount / 1000) + "K";
        }
        return String.valueOf(amount);
    }

    /** @return inventory slot index 0..27, or -1 */
    public int hitTestSlot(int bx, int by) {
        // Returns the first slot whose 34-pixel box contains the point; the 2-pixel gaps between
        // boxes hit nothing. Before any render the stored origin is zero.
        if (!visible) {
            return -1;
        }
        int invTop = panelY + 20 + SLOT;
        for (int i = 0; i < COLS * ROWS; i++) {
            int col = i % COLS;
            int row = i / COLS;
            int sx = panelX + 8 + col * SLOT;
            int sy = invTop + row * SLOT;
            if (bx >= sx && bx < sx + SLOT - 2 && by >= sy && by < sy + SLOT - 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True anywhere inside the stored panel rectangle, including the title and gear strip, so a
     * caller can consume taps that hit no slot.
     */
    public boolean hitTestPanel(int bx, int by) {
        return visible
            && bx >= panelX && bx < panelX + panelW
            && by >= panelY && by < panelY + panelH;
    }
}
