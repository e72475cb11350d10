/*
 * Lays out a touch HUD over the resized client canvas and moves the client's native-size drawing
 * into it: chat stretched along the bottom left, the minimap in the top right, a two-column tab
 * rail on the right with the tab panel to its left, and the open main interface centred above the
 * chat. relayout recomputes every rectangle into shared static fields from the canvas size and
 * client flags, and most public methods call it first. Drawing runs capture then present, with a
 * stash step between for the main interface. A capture saves the frame pixels under a scaled
 * rectangle before the client draws. A present copies the native drawing, restores those pixels
 * and stretches the copy into place. Touch queries hit-test the same rectangles and map points
 * back to native coordinates.
 */
package com.valnenia.desktop;

import com.client.Client;
import com.client.Rasterizer2D;
import com.client.Sprite;
import com.client.graphics.interfaces.RSInterface;

/**
 * Touch HUD layout: scaled chat at the bottom left, minimap at the top right,
 * a tab rail on the right and the tab panel beside it.
 */
public final class MobileHudLayout {

    /**
     * Size at which the tab content is drawn before it is stretched to panelW by panelH; toPanel
     * and inLogicalPanel map against it.
     */
    public static final int LOGICAL_W = 200;
    public static final int LOGICAL_H = 275;
    // Logical size of the chat frame and of its button row.
    public static final int CHAT_LOGICAL_W = 519;
    public static final int CHAT_LOGICAL_H = 165;
    /**
     * Height of the chat button row. It is the only part drawn and scaled while the chat area is
     * hidden, and wantsKeyboard uses it to separate the typing area from the buttons.
     */
    public static final int CHAT_BUTTON_LOGICAL_H = 23;
    public static final int MAP_LOGICAL_W = 183;
    public static final int MAP_LOGICAL_H = 170;
    /**
     * Size of the minimap as the client draws it in the top-right corner; presentMinimap copies
     * this region and toMinimap maps touches back into it.
     */
    private static final int MAP_SRC_W = 217;
    private static final int MAP_SRC_H = 230;

    /**
     * Tab ids in rail order. A tab's index here is its slot in tabCell, and a tab missing from
     * this list gets no cell.
     */
    private static final int[] ORDER = { 3, 5, 6, 1, 0, 4, 2, 7, 8, 9, 10, 11, 12, 13 };
    /**
     * One reusable pixel buffer per copy slot: 0 and 1 hold the panel scene and drawing, 2 and 3
     * the chat, 4 and 5 the main interface, 6 and 7 the minimap. A later copy into a slot
     * overwrites the earlier array, so each saved buffer must be used before its slot is copied
     * again.
     */
    private static final int[][] PIXEL_POOL = new int[8][];

    /**
     * Everything from here to mapH is rewritten on each relayout call. icon and gap are the rail
     * cell size and spacing, and chatTop equals chatY and is the line the rail, panel and
     * interface keep above.
     */
    private static int canvasW;
    private static int canvasH;
    private static int icon;
    private static int gap;
    private static int railX;
    private static int railY;
    private static int railW;
    private static int railH;
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;
    private static int chatX;
    private static int chatY;
    private static int chatW;
    private static int chatH;
    private static int chatTop;
    private static int mapX;
    private static int mapY;
    private static int mapW;
    private static int mapH;
    private static int[] panelUnder;
    private static int[] chatUnder;
    /**
     * Chat rectangle as it was when captureChatUnder filled chatUnder. presentChat restores with
     * it and blitChatInk indexes chatUnder with it, even if relayout has since moved the chat.
     */
    private static int capX;
    private static int capY;
    private static int capW;
    private static int capH;
    /**
     * Scaled on-screen rectangle of the main interface; an ifaceW of 0 means none is laid out.
     */
    private static int ifaceX;
    private static int ifaceY;
    private static int ifaceW;
    private static int ifaceH;
    /**
     * Box where the client draws the interface at native size, taken from interfaceSourceBounds.
     */
    private static int ifaceSrcX;
    private static int ifaceSrcY;
    private static int ifaceSrcW;
    private static int ifaceSrcH;
    private static int[] ifaceUnder;
    private static int[] ifaceDrawn;
    /**
     * Set by stashMainInterface only when the drawn copy succeeded, and cleared by prepare and
     * present, so presentMainInterface draws only after a stash in the same pass.
     */
    private static boolean ifaceReady;
    private static int[] mapUnder;
    private static int[] mapDrawn;

    private MobileHudLayout() {}

    /**
     * Any Throwable while reading the client state yields false, so callers take their inactive
     * branch.
     */
    public static boolean isActive() {
        try {
            return MobileDisplay.isActive()
                    && Client.loggedIn
                    && Client.instance != null
                    && Client.instance.isResized();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Falls back to 765x503 for a canvas dimension that is not positive. The order of steps
     * matters: chat first, then the minimap, which uses chatH and lays out the interface against
     * chatTop, then the rail between the minimap bottom and chatTop, then the panel to the left of
     * the rail. Example on 1280x720: shortSide 720 gives icon 60 and gap 4 before the rail pass.
     */
    public static void relayout() {
        int cw = 765;
        int ch = 503;
        try {
            if (Client.canvasWidth > 0) {
                cw = Client.canvasWidth;
            }
            if (Client.canvasHeight > 0) {
                ch = Client.canvasHeight;
            }
        } catch (Throwable ignored) {
        }
        canvasW = cw;
        canvasH = ch;

        int shortSide = Math.min(cw, ch);
        icon = Math.max(52, Math.min(68, shortSide / 12));
        gap = Math.max(3, icon / 14);
        layoutChat();
        layoutMinimap();

        // The rail needs seven cells per column. Continuing 1280x720 with chatTop 432 and map
        // bottom 230: available is max(252, 198) = 252 and railH 452 is too tall, so icon becomes
        // max(40, 220 / 7 = 31) = 40, gap becomes 3, railH 304 and railW 89.
        int mapBottom = mapY + mapH;
        int available = Math.max(7 * 36, chatTop - mapBottom - gap);
        int rows = 7;
        railH = rows * icon + (rows + 1) * gap;
        if (railH > available) {
            icon = Math.max(40, (available - (rows + 1) * gap) / rows);
            gap = Math.max(3, icon / 14);
            railH = rows * icon + (rows + 1) * gap;
        }
        railW = 2 * icon + 3 * gap;
        railX = Math.max(0, cw - railW);
        railY = chatTop - railH;
        // The two clamps run in order. When the gap between minimap and chat is too short, the
        // second one wins and the rail bottom stays on chatTop, overlapping the minimap. In the
        // example railY goes 128, then 233, then back to 128.
        if (railY < mapBottom + gap) {
            railY = mapBottom + gap;
        }
        if (railY + railH > chatTop) {
            railY = Math.max(0, chatTop - railH);
        }

        // Panel scale follows icon size within 1.85 to 2.25, is then cut to 56% of the width and
        // to the height between minimap and chat, and never drops below 200x275. In the example,
        // scale 1.85 gives 370x509. maxH is max(275, 198) = 275, so the panel shrinks back to
        // 200x275 at x 988.
        float desiredScale = Math.max(1.85f, Math.min(2.25f, icon / 28f));
        panelW = Math.round(LOGICAL_W * desiredScale);
        panelH = Math.round(LOGICAL_H * desiredScale);
        int maxW = Math.max(LOGICAL_W, (int) (cw * 0.56f));
        int maxH = Math.max(LOGICAL_H, Math.min(chatTop - mapBottom - gap, chatTop - gap));
        if (panelW > maxW) {
            float f = maxW / (float) LOGICAL_W;
            panelW = Math.round(LOGICAL_W * f);
            panelH = Math.round(LOGICAL_H * f);
        }
        if (panelH > maxH && maxH >= LOGICAL_H) {
            float f = maxH / (float) LOGICAL_H;
            panelH = Math.round(LOGICAL_H * f);
            panelW = Math.round(LOGICAL_W * f);
        }
        panelW = Math.max(LOGICAL_W, panelW);
        panelH = Math.max(LOGICAL_H, panelH);
        panelX = Math.max(0, railX - panelW - gap);
        panelY = chatTop - panelH;
        if (panelY < mapBottom + gap) {
            panelY = Math.max(0, mapBottom + gap);
        }
        if (panelY + panelH > chatTop) {
            panelY = Math.max(0, chatTop - panelH);
        }
    }

    /**
     * Pins the chat rectangle to the bottom-left corner. railW still holds the value from the
     * previous relayout here (0 on the first call), because the rail is sized after the chat; gap
     * is the current value.
     */
    private static void layoutChat() {
        // Leave room for the rail on the right.
        int railStart = railW + gap;
        int maxW = Math.max(160, canvasW - railStart);
        // On 1280x720 this gives max(1.75, min(2.45, 720 / 430 = 1.674)) = 1.75.
        float scale = Math.max(1.75f, Math.min(2.45f,
                Math.min(canvasW, canvasH) / 430f));
        // A hidden chat shows only the button row, so the height is the 23-pixel row scaled by at
        // least 2 (46 at minimum), and the width is capped at twice the logical width.
        if (isChatHidden()) {
            chatW = Math.min(maxW, Math.round(CHAT_LOGICAL_W * Math.min(2.0f, scale)));
            chatH = Math.max(44, Math.round(CHAT_BUTTON_LOGICAL_H * Math.max(2.0f, scale)));
        } else {
            int maxH = (int) (canvasH * 0.40f);
            if (maxH < CHAT_LOGICAL_H + 8) {
                // Short windows keep the chat near 1:1 when a scaled one
                // would not fit.
                chatW = Math.min(CHAT_LOGICAL_W, maxW);
                chatH = Math.min(CHAT_LOGICAL_H, Math.max(120, canvasH / 3));
            } else {
                // Scales the chat, then fits the height to 40% of the canvas and the width to
                // maxW, keeping the aspect ratio. Example: 1.75 gives 908x289, and maxH 288 cuts
                // it to 906x288, so chatY is 432.
                chatW = Math.round(CHAT_LOGICAL_W * scale);
                chatH = Math.round(CHAT_LOGICAL_H * scale);
                if (chatH > maxH) {
                    float f = maxH / (float) CHAT_LOGICAL_H;
                    chatH = maxH;
                    chatW = Math.round(CHAT_LOGICAL_W * f);
                }
                if (chatW > maxW) {
                    float f = maxW / (float) CHAT_LOGICAL_W;
                    chatW = maxW;
                    // After a width cut the height stays at least the logical 165 unless that
                    // exceeds maxH, so the aspect ratio is not kept on narrow canvases.
                    chatH = Math.max(CHAT_LOGICAL_H, Math.round(CHAT_LOGICAL_H * f));
                    if (chatH > maxH) {
                        chatH = maxH;
                    }
                }
            }
        }
        // Keeps both sides between 1 and the canvas size; chatTop copies chatY for the layouts
        // that run next.
        chatW = Math.max(1, Math.min(chatW, canvasW));
        chatH = Math.max(1, Math.min(chatH, canvasH));
        chatX = 0;
        chatY = Math.max(0, canvasH - chatH);
        chatTop = chatY;
    }

    /**
     * Scales the native minimap into the top-right corner, bounded by 46% of the width and 48% of
     * the height above the chat, but never below native size. On 1280x720, scale 1.7 gives
     * 369x391. maxH is max(230, 207) = 230, so the minimap drops back to 217x230, unscaled, at x
     * 1063. It ends by calling layoutMainInterface, which needs chatTop already set.
     */
    private static void layoutMinimap() {
        float scale = Math.max(1.7f, Math.min(2.20f,
                Math.min(canvasW, canvasH) / 500f));
        int maxH = Math.max(MAP_SRC_H, (int) ((canvasH - chatH) * 0.48f));
        int maxW = Math.max(MAP_SRC_W, (int) (canvasW * 0.46f));
        mapW = Math.round(MAP_SRC_W * scale);
        mapH = Math.round(MAP_SRC_H * scale);
        if (mapW > maxW) {
            float f = maxW / (float) MAP_SRC_W;
            mapW = maxW;
            mapH = Math.round(MAP_SRC_H * f);
        }
        if (mapH > maxH) {
            float f = maxH / (float) MAP_SRC_H;
            mapH = maxH;
            mapW = Math.round(MAP_SRC_W * f);
        }
        mapW = Math.max(MAP_SRC_W, Math.min(mapW, canvasW));
        mapH = Math.max(MAP_SRC_H, Math.min(mapH, Math.max(MAP_SRC_H, canvasH - chatH)));
        mapX = Math.max(0, canvasW - mapW);
        mapY = 0;
        layoutMainInterface();
    }

    /**
     * ifaceW and ifaceH are reset first, so that when no interface qualifies, isMainInterface,
     * presentMainInterface and coversInterface see no scaled rectangle. Otherwise the native box
     * is scaled into the area above the chat and centred. Example for 512x334 on 1280x720: scale
     * 1.75 gives 896x585, and maxH 416 cuts it to 638x416 at x 321, y 8.
     */
    private static void layoutMainInterface() {
        ifaceW = 0;
        ifaceH = 0;
        if (!interfaceOpen()) {
            return;
        }
        int[] src = interfaceSourceBounds();
        if (src == null) {
            return;
        }
        ifaceSrcX = src[0];
        ifaceSrcY = src[1];
        ifaceSrcW = src[2];
        ifaceSrcH = src[3];
        float scale = Math.max(1.75f, Math.min(2.25f,
                Math.min(canvasW, canvasH) / 460f));
        int dw = Math.round(ifaceSrcW * scale);
        int dh = Math.round(ifaceSrcH * scale);
        int maxW = Math.max(ifaceSrcW, (int) (canvasW * 0.94f));
        int maxH = Math.max(ifaceSrcH, chatTop - 16);
        if (dw > maxW) {
            float f = maxW / (float) ifaceSrcW;
            dw = maxW;
            dh = Math.round(ifaceSrcH * f);
        }
        if (dh > maxH && maxH > ifaceSrcH) {
            float f = maxH / (float) ifaceSrcH;
            dh = maxH;
            dw = Math.round(ifaceSrcW * f);
        }
        dw = Math.max(ifaceSrcW, Math.min(dw, canvasW));
        dh = Math.max(ifaceSrcH, Math.min(dh, Math.max(ifaceSrcH, chatTop - 8)));
        ifaceW = dw;
        ifaceH = dh;
        ifaceX = Math.max(0, (canvasW - dw) / 2);
        // Centres vertically in the space above chatTop; the next check lifts the box so its
        // bottom stays at least 4 pixels above the chat.
        ifaceY = Math.max(0, (Math.max(dh, chatTop) - dh) / 2);
        if (ifaceY + ifaceH > chatTop - 4) {
            ifaceY = Math.max(0, chatTop - 4 - ifaceH);
        }
    }

    /**
     * True only for an open interface other than id 44900 while both full-screen fields are -1;
     * any Throwable counts as closed.
     */
    private static boolean interfaceOpen() {
        try {
            return Client.instance != null
                    && Client.openInterfaceID != -1
                    && Client.openInterfaceID != 44900
                    && Client.instance.fullScreenWidget == -1
                    && Client.instance.fullscreenInterfaceID == -1;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Estimates where the client drew the open interface at native size. It takes the union of the
     * interface's own size (at least 32x32) and each child's offset plus size, anchored at the
     * canvas centre shifted by 356 and 230. Children with offsets outside -80..700 by -80..500 are
     * skipped, child sizes are capped at 700x500, and the box is clipped to the canvas. Returns
     * {x, y, w, h} or null.
     */
    private static int[] interfaceSourceBounds() {
        try {
            RSInterface iface = RSInterface.interfaceCache.get(Client.openInterfaceID);
            if (iface == null) {
                return null;
            }
            int minX = 0;
            int minY = 0;
            int maxX = Math.max(32, iface.width);
            int maxY = Math.max(32, iface.height);
            if (iface.children != null && iface.childX != null && iface.childY != null) {
                int n = Math.min(iface.children.length,
                        Math.min(iface.childX.length, iface.childY.length));
                for (int i = 0; i < n; i++) {
                    int cx = iface.childX[i];
                    int cy = iface.childY[i];
                    if (cx < -80 || cy < -80 || cx > 700 || cy > 500) {
                        continue;
                    }
                    int cw = 0;
                    int ch = 0;
                    RSInterface child = RSInterface.interfaceCache.get(iface.children[i]);
                    if (child != null) {
                        cw = Math.max(0, Math.min(700, child.width));
                        ch = Math.max(0, Math.min(500, child.height));
                    }
                    if (cx < minX) {
                        minX = cx;
                    }
                    if (cy < minY) {
                        minY = cy;
                    }
                    if (cx + cw > maxX) {
                        maxX = cx + cw;
                    }
                    if (cy + ch > maxY) {
                        maxY = cy + ch;
                    }
                }
            }
            int ox = canvasW / 2 - 356 + minX;
            int oy = canvasH / 2 - 230 + minY;
            int w = Math.max(32, maxX - minX);
            int h = Math.max(32, maxY - minY);
            if (ox < 0) {
                w += ox;
                ox = 0;
            }
            if (oy < 0) {
                h += oy;
                oy = 0;
            }
            if (ox + w > canvasW) {
                w = canvasW - ox;
            }
            if (oy + h > canvasH) {
                h = canvasH - oy;
            }
            // A clipped box smaller than 180x120 is replaced by a fixed 512x334 box at the same
            // anchor, trimmed to the canvas. Null is returned only if that box still has a side
            // under 32 pixels.
            if (w < 180 || h < 120) {
                ox = Math.max(0, canvasW / 2 - 356);
                oy = Math.max(0, canvasH / 2 - 230);
                w = Math.min(512, canvasW - ox);
                h = Math.min(334, canvasH - oy);
            }
            if (w < 32 || h < 32) {
                return null;
            }
            return new int[] { ox, oy, w, h };
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Any Throwable reads as a visible chat.
     */
    public static boolean isChatHidden() {
        try {
            return Client.hideChatArea;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Gives the point where the client draws the tab content: the panel's top-left when the
     * overlay is active and the panel shown, otherwise the caller's fallback. The content is drawn
     * there at logical size and later stretched by presentPanel.
     */
    public static int tabOriginX(int fallback) {
        if (!isActive() || !Client.showTabComponents) {
            return fallback;
        }
        relayout();
        return panelX;
    }

    /**
     * Vertical counterpart of tabOriginX.
     */
    public static int tabOriginY(int fallback) {
        if (!isActive() || !Client.showTabComponents) {
            return fallback;
        }
        relayout();
        return panelY;
    }

    /**
     * Unlike tabOriginX, this ignores whether the panel is shown and returns 0 when inactive.
     */
    public static int logicalPanelX() {
        if (!isActive()) {
            return 0;
        }
        relayout();
        return panelX;
    }

    public static int logicalPanelY() {
        if (!isActive()) {
            return 0;
        }
        relayout();
        return panelY;
    }

    /**
     * Hit-tests the unscaled 200x275 region at the panel origin, where the tab content is drawn
     * natively, not the larger scaled panel.
     */
    public static boolean inLogicalPanel(int x, int y) {
        if (!isActive() || !Client.showTabComponents) {
            return false;
        }
        relayout();
        return contains(x, y, panelX, panelY, LOGICAL_W, LOGICAL_H);
    }

    /** Call immediately before a tab request paints into its offscreen frame. */
    public static int[] capturePanel() {
        // Clearing first means a skipped capture leaves null, which makes presentPanel do nothing.
        // The returned array is the pooled slot 0 buffer and stays valid until the next panel
        // capture.
        panelUnder = null;
        if (!isActive() || !Client.showTabComponents) {
            return null;
        }
        relayout();
        panelUnder = copyRect(panelX, panelY, panelW, panelH, 0);
        return panelUnder;
    }

    /** Restores the scene under the panel, then draws the tab scaled over a translucent backing. */
    public static void presentPanel(int drawX, int drawY, int[] under) {
        // Copies the native drawing first, because pasting the saved scene over the panel
        // rectangle erases it. Then it draws a dark backing at alpha 230, the stretched copy with
        // zero pixels left transparent, and a gold outline. drawX and drawY give where the tab was
        // drawn, as returned by tabOriginX and tabOriginY.
        if (under == null || !isActive() || !Client.showTabComponents) {
            return;
        }
        relayout();
        int[] drawn = copyRect(drawX, drawY, LOGICAL_W, LOGICAL_H, 1);
        pasteRect(panelX, panelY, panelW, panelH, under);
        Rasterizer2D.drawAlphaBox(panelX, panelY, panelW, panelH, 0x1A140E, 230);
        blitRegion(drawn, LOGICAL_W, LOGICAL_H, panelX, panelY, panelW, panelH);
        Rasterizer2D.drawBoxOutline(panelX, panelY, panelW, panelH, 0xE0B84A);
        panelUnder = null;
    }

    /**
     * Must run before the client draws the chat. It stores the scene under the scaled chat
     * rectangle in slot 2, together with that rectangle in capX..capH.
     */
    public static void captureChatUnder() {
        chatUnder = null;
        if (!isActive()) {
            return;
        }
        relayout();
        capX = chatX;
        capY = chatY;
        capW = chatW;
        capH = chatH;
        chatUnder = copyRect(capX, capY, capW, capH, 2);
    }

    /**
     * Without a capture it only clears the saved pixels. The native chat sits at the bottom left
     * at 519x165, or 519x23 when hidden. If the scaled rectangle is at most 4 pixels larger in
     * both directions, the native drawing is left as it is.
     */
    public static void presentChat() {
        if (!isActive() || chatUnder == null || capW <= 0 || capH <= 0) {
            chatUnder = null;
            return;
        }
        relayout();
        boolean hidden = isChatHidden();
        int ly;
        int lw;
        int lh;
        if (hidden) {
            ly = Math.max(0, canvasH - CHAT_BUTTON_LOGICAL_H);
            lw = Math.min(CHAT_LOGICAL_W, canvasW);
            lh = Math.min(CHAT_BUTTON_LOGICAL_H, canvasH - ly);
        } else {
            ly = Math.max(0, canvasH - CHAT_LOGICAL_H);
            lw = Math.min(CHAT_LOGICAL_W, canvasW);
            lh = Math.min(CHAT_LOGICAL_H, canvasH - ly);
        }
        if (chatH <= lh + 4 && chatW <= lw + 4) {
            chatUnder = null;
            return;
        }

        // Copies the native chat before restoring the scene, since restoring over the scaled
        // rectangle can overwrite it. The hidden button row gets no backing box or outline.
        int[] drawn = copyRect(0, ly, lw, lh, 3);
        pasteRect(capX, capY, capW, capH, chatUnder);
        if (!hidden) {
            Rasterizer2D.drawAlphaBox(chatX, chatY, chatW, chatH, 0x120E09, 155);
        }
        blitChatInk(drawn, lw, lh, ly);
        if (!hidden) {
            Rasterizer2D.drawBoxOutline(chatX, chatY, chatW, chatH, 0x6B5A3E);
        }
        chatUnder = null;
    }

    /**
     * Callback used by paintRail to paint one tab icon into a size-by-size square at x, y.
     */
    public interface TabIconDrawer {
        void draw(int tab, int x, int y, int size);
    }

    /**
     * Draws the translucent rail backing, then each tab in ORDER that has an entry in
     * Client.tabInterfaceIDs other than -1, outlining the selected tab. Tabs without an interface
     * leave their cells empty.
     */
    public static void paintRail(TabIconDrawer drawer) {
        if (!isActive() || drawer == null) {
            return;
        }
        relayout();
        Rasterizer2D.drawAlphaBox(railX, railY, railW, railH, 0x120E09, 175);
        for (int tab : ORDER) {
            if (tab < 0 || tab >= Client.tabInterfaceIDs.length || Client.tabInterfaceIDs[tab] == -1) {
                continue;
            }
            int[] cell = tabCell(tab);
            if (cell == null) {
                continue;
            }
            drawer.draw(tab, cell[0], cell[1], cell[2]);
            if (Client.tabID == tab) {
                strokeCell(cell[0], cell[1], cell[2]);
            }
        }
    }

    /**
     * Returns {x, y, size} for a tab, or null when the tab is not in ORDER.
     */
    public static int[] tabCell(int tabId) {
        relayout();
        int slot = -1;
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i] == tabId) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return null;
        }
        int col;
        int row;
        if (slot < 7) {
            col = slot;
            row = 0;
        } else {
            col = slot - 7;
            row = 1;
        }
        // Example with railX 1191, railW 89, gap 3, icon 40 and railY 128: tab 3 (slot 0) gets x
        // 1237, y 131, and tab 8 (slot 8) gets x 1194, y 174.
        return new int[] {
                // Slots 0-6 fill the rightmost column top to bottom,
                // slots 7-13 the column left of it.
                railX + railW - gap - icon - (icon + gap) * row,
                railY + gap + (icon + gap) * col,
                icon
        };
    }

    /**
     * The outline is drawn one pixel outside the cell so it does not cover the icon.
     */
    public static void strokeCell(int x, int y, int size) {
        Rasterizer2D.drawBoxOutline(x - 1, y - 1, size + 2, size + 2, 0xE0B84A);
    }

    /**
     * Scales the sprite's subWidth by subHeight pixels into a size-by-size square by nearest
     * neighbour, clipping to the raster. A pixel value of 0 counts as transparent and every copied
     * pixel is forced opaque. Example: a 36-wide sprite drawn 40 wide maps column 39 to source
     * column 35.
     */
    public static void blitNearest(Sprite sprite, int dx, int dy, int size) {
        if (sprite == null || sprite.pixels == null || sprite.subWidth <= 0
                || sprite.subHeight <= 0 || size <= 0) {
            return;
        }
        int[] dest = Rasterizer2D.Rasterizer2D_pixels;
        int dw = Rasterizer2D.Rasterizer2D_width;
        int dh = Rasterizer2D.Rasterizer2D_height;
        if (dest == null || dw <= 0 || dh <= 0) {
            return;
        }
        int sw = sprite.subWidth;
        int sh = sprite.subHeight;
        for (int y = 0; y < size; y++) {
            int sy = (y * sh) / size;
            int py = dy + y;
            if (py < 0 || py >= dh) {
                continue;
            }
            for (int x = 0; x < size; x++) {
                int sx = (x * sw) / size;
                int px = dx + x;
                if (px < 0 || px >= dw) {
                    continue;
                }
                int argb = sprite.pixels[sy * sw + sx];
                if (argb != 0) {
                    dest[py * dw + px] = 0xFF000000 | argb;
                }
            }
        }
    }

    /**
     * Returns the first tab whose cell contains the point, including tabs with no interface;
     * activateTab rejects those.
     */
    public static int tabAt(int x, int y) {
        if (!isActive()) {
            return -1;
        }
        relayout();
        for (int tab : ORDER) {
            int[] cell = tabCell(tab);
            if (cell != null && x >= cell[0] && x < cell[0] + cell[2]
                    && y >= cell[1] && y < cell[1] + cell[2]) {
                return tab;
            }
        }
        return -1;
    }

    /**
     * Tapping the selected tab toggles the panel, and tapping another tab selects it and opens the
     * panel; either way the tab area is marked for redraw. The visibility is copied into
     * variousSettings index 83566 as 1 or 0 when the array is long enough, and any error there is
     * ignored.
     */
    public static boolean activateTab(int x, int y) {
        int tab = tabAt(x, y);
        if (tab < 0 || Client.tabInterfaceIDs[tab] == -1) {
            return false;
        }
        if (Client.tabID == tab) {
            Client.showTabComponents = !Client.showTabComponents;
        } else {
            Client.tabID = tab;
            Client.showTabComponents = true;
        }
        Client.needDrawTabArea = true;
        Client.tabAreaAltered = true;
        try {
            if (Client.instance != null
                    && Client.instance.variousSettings != null
                    && Client.instance.variousSettings.length > 83566) {
                Client.instance.variousSettings[83566] = Client.showTabComponents ? 1 : 0;
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    public static boolean isRail(int x, int y) {
        if (!isActive()) {
            return false;
        }
        relayout();
        return contains(x, y, railX, railY, railW, railH);
    }

    public static boolean isPanel(int x, int y) {
        if (!isActive() || !Client.showTabComponents) {
            return false;
        }
        relayout();
        return contains(x, y, panelX, panelY, panelW, panelH);
    }

    public static boolean isChat(int x, int y) {
        if (!isActive()) {
            return false;
        }
        relayout();
        return contains(x, y, chatX, chatY, chatW, chatH);
    }

    /**
     * Points on the rail or the shown panel are excluded, since both can overlap the minimap
     * rectangle, as in the 1280x720 layout.
     */
    public static boolean isMinimap(int x, int y) {
        if (!isActive()) {
            return false;
        }
        relayout();
        return contains(x, y, mapX, mapY, mapW, mapH)
                && !isRail(x, y)
                && !isPanel(x, y);
    }

    /**
     * Maps a point in the scaled panel back to the logical panel drawn at the same origin.
     * Example: with panelW 370, a point 185 pixels in maps to 100.
     */
    public static int[] toPanel(int x, int y) {
        if (!isPanel(x, y)) {
            return null;
        }
        return new int[] {
                panelX + ((x - panelX) * LOGICAL_W) / Math.max(1, panelW),
                panelY + ((y - panelY) * LOGICAL_H) / Math.max(1, panelH)
        };
    }

    /**
     * Pulls a point that left the panel onto its nearest edge pixel, so the hit test inside
     * toPanel passes and the mapping returns a point while the panel is shown.
     */
    public static int[] clampToPanel(int x, int y) {
        if (!isActive() || !Client.showTabComponents) {
            return null;
        }
        relayout();
        int cx = x;
        int cy = y;
        if (cx < panelX) {
            cx = panelX;
        } else if (cx >= panelX + panelW) {
            cx = panelX + panelW - 1;
        }
        if (cy < panelY) {
            cy = panelY;
        } else if (cy >= panelY + panelH) {
            cy = panelY + panelH - 1;
        }
        return toPanel(cx, cy);
    }

    /**
     * Maps a point in the scaled chat to the native chat at the bottom left. The scale uses the
     * logical size minus 2 and then adds 1, so the scaled edges land one pixel inside the native
     * frame. Example: with chatW 906, x 0 gives 1 and x 905 gives 1 + 905 * 517 / 906 = 517. There
     * is no isActive check here; the callers make it.
     */
    public static int[] toChat(int x, int y) {
        relayout();
        boolean hidden = isChatHidden();
        int logicalH = hidden ? CHAT_BUTTON_LOGICAL_H : CHAT_LOGICAL_H;
        int top = Math.max(0, canvasH - logicalH);
        int lx = 1 + ((x - chatX) * (CHAT_LOGICAL_W - 2)) / Math.max(1, chatW);
        int ly = top + 1 + ((y - chatY) * (logicalH - 2)) / Math.max(1, chatH);
        if (lx < 0) {
            lx = 0;
        } else if (lx >= CHAT_LOGICAL_W) {
            lx = CHAT_LOGICAL_W - 1;
        }
        if (ly < top) {
            ly = top;
        } else if (ly >= canvasH) {
            ly = canvasH - 1;
        }
        return new int[] { lx, ly };
    }

    /**
     * Same clamp-then-map steps as clampToPanel, applied to the chat rectangle.
     */
    public static int[] clampToChat(int x, int y) {
        if (!isActive()) {
            return null;
        }
        relayout();
        int cx = x;
        int cy = y;
        if (cx < chatX) {
            cx = chatX;
        } else if (cx >= chatX + chatW) {
            cx = chatX + chatW - 1;
        }
        if (cy < chatY) {
            cy = chatY;
        } else if (cy >= chatY + chatH) {
            cy = chatY + chatH - 1;
        }
        return toChat(cx, cy);
    }

    /**
     * An open client menu counts as modal, and blocksHud then claims every touch.
     */
    public static boolean modalOpen() {
        try {
            return Client.instance != null && Client.instance.menuOpen;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether a touch in the chat overlay should raise the keyboard. */
    public static boolean wantsKeyboard(int x, int y) {
        // The checks run in priority order: an NPC dialogue never raises the keyboard, a typing
        // prompt always does anywhere in the chat, a hidden chat never does, and otherwise only
        // touches that map above the button row do.
        if (!isChat(x, y)) {
            return false;
        }
        if (MobileInputGuards.isNpcDialogueOpen()) {
            return false;
        }
        if (MobileInputGuards.wantsTypingPromptKeyboard()) {
            return true;
        }
        if (isChatHidden()) {
            return false;
        }
        relayout();
        int[] mapped = toChat(x, y);
        int buttonTop = Math.max(0, canvasH - CHAT_BUTTON_LOGICAL_H);
        return mapped[1] < buttonTop;
    }

    /**
     * True anywhere while a menu is open, otherwise only on a HUD element.
     */
    public static boolean blocksHud(int x, int y) {
        if (!isActive()) {
            return false;
        }
        relayout();
        if (modalOpen()) {
            return true;
        }
        return isPanel(x, y) || isRail(x, y) || isChat(x, y) || isMinimap(x, y);
    }

    /** A centered game interface must block touch instead of moving the world behind it. */
    public static boolean coversInterface(int x, int y) {
        // A full-screen widget or interface blocks every point. When layoutMainInterface produced
        // a scaled rectangle, only that rectangle blocks. Otherwise the native bounds are rebuilt
        // from the interface and its children without the range filters of interfaceSourceBounds
        // and padded by 8 pixels. An interface within 64 pixels of the canvas size in either
        // direction blocks everything.
        if (!isActive()) {
            return false;
        }
        relayout();
        try {
            if (Client.instance != null
                    && (Client.instance.fullScreenWidget != -1
                    || Client.instance.fullscreenInterfaceID != -1)) {
                return true;
            }
            if (ifaceW > 0) {
                return contains(x, y, ifaceX, ifaceY, ifaceW, ifaceH);
            }
            int id = Client.openInterfaceID;
            if (id == -1 || id == 44900) {
                return false;
            }
            RSInterface iface = RSInterface.interfaceCache.get(id);
            if (iface == null) {
                return false;
            }
            int minX = 0;
            int minY = 0;
            int maxX = Math.max(0, iface.width);
            int maxY = Math.max(0, iface.height);
            if (iface.children != null && iface.childX != null && iface.childY != null) {
                int n = Math.min(iface.children.length,
                        Math.min(iface.childX.length, iface.childY.length));
                for (int i = 0; i < n; i++) {
                    int cx = iface.childX[i];
                    int cy = iface.childY[i];
                    int cw = 0;
                    int ch = 0;
                    RSInterface child = RSInterface.interfaceCache.get(iface.children[i]);
                    if (child != null) {
                        cw = Math.max(0, child.width);
                        ch = Math.max(0, child.height);
                    }
                    if (cx < minX) {
                        minX = cx;
                    }
                    if (cy < minY) {
                        minY = cy;
                    }
                    if (cx + cw > maxX) {
                        maxX = cx + cw;
                    }
                    if (cy + ch > maxY) {
                        maxY = cy + ch;
                    }
                }
            }
            // A span under 8 pixels falls back to 512 wide or 334 tall.
            if (maxX - minX < 8) {
                minX = 0;
                maxX = 512;
            }
            if (maxY - minY < 8) {
                minY = 0;
                maxY = 334;
            }
            int ix = canvasW / 2 - 256 - 99 + minX;
            int iy = canvasH / 2 - 167 - 63 + minY;
            int w = maxX - minX;
            int h = maxY - minY;
            if (w >= canvasW - 64 || h >= canvasH - 64) {
                return true;
            }
            return x >= ix - 8 && y >= iy - 8 && x < ix + w + 8 && y < iy + h + 8;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Combines HUD and interface coverage so that a touch here does not reach the world.
     */
    public static boolean blocksWorld(int x, int y) {
        if (!isActive()) {
            return false;
        }
        return blocksHud(x, y) || coversInterface(x, y);
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges outside.
     */
    private static boolean contains(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }

    /** Call before the main interface is drawn into the offscreen frame. */
    public static void prepareMainInterface() {
        // First step of prepare, stash, present. It saves the scene under the native interface box
        // in slot 4, or leaves ifaceUnder null when no interface is laid out, which turns the
        // later steps into no-ops.
        ifaceReady = false;
        ifaceUnder = null;
        if (!isActive()) {
            return;
        }
        relayout();
        if (ifaceW <= 0 || ifaceSrcW <= 0 || ifaceSrcH <= 0) {
            return;
        }
        ifaceUnder = copyRect(ifaceSrcX, ifaceSrcY, ifaceSrcW, ifaceSrcH, 4);
    }

    /** Copies the drawn interface out of its source rectangle and restores
     *  the pixels that were under it. */
    public static void stashMainInterface() {
        // Must follow the client's interface draw and uses the box saved by prepareMainInterface
        // without a new relayout. Restoring the saved scene removes the native-size interface, so
        // only the scaled copy appears.
        if (!isActive() || ifaceUnder == null || ifaceSrcW <= 0 || ifaceSrcH <= 0) {
            ifaceReady = false;
            ifaceUnder = null;
            return;
        }
        ifaceDrawn = copyRect(ifaceSrcX, ifaceSrcY, ifaceSrcW, ifaceSrcH, 5);
        pasteRect(ifaceSrcX, ifaceSrcY, ifaceSrcW, ifaceSrcH, ifaceUnder);
        ifaceReady = ifaceDrawn != null;
    }

    /**
     * Uses the geometry from the last relayout and relies on ifaceReady instead of isActive. It
     * clears the state so that a frame without prepare and stash draws nothing.
     */
    public static void presentMainInterface() {
        if (ifaceReady && ifaceDrawn != null && ifaceW > 0 && ifaceH > 0) {
            blitRegion(ifaceDrawn, ifaceSrcW, ifaceSrcH, ifaceX, ifaceY, ifaceW, ifaceH);
        }
        ifaceReady = false;
        ifaceUnder = null;
    }

    /**
     * Saves the scene under the scaled minimap rectangle in slot 6; must run before the client
     * draws its minimap.
     */
    public static void captureMinimapUnder() {
        mapUnder = null;
        if (!isActive()) {
            return;
        }
        relayout();
        if (mapW <= 0 || mapH <= 0) {
            return;
        }
        mapUnder = copyRect(mapX, mapY, mapW, mapH, 6);
    }

    /**
     * Copies the native minimap from the top-right 217x230 corner, trimmed to the canvas, restores
     * the saved scene over the scaled rectangle and stretches the copy into it. When the minimap
     * is unscaled, as at 1280x720, the stretch copies pixel for pixel.
     */
    public static void presentMinimap() {
        if (!isActive() || mapUnder == null || mapW <= 0 || mapH <= 0) {
            mapUnder = null;
            return;
        }
        relayout();
        int sx = Math.max(0, canvasW - MAP_SRC_W);
        int sw = Math.min(MAP_SRC_W, canvasW - sx);
        int sh = Math.min(MAP_SRC_H, canvasH);
        if (sw <= 0 || sh <= 0) {
            mapUnder = null;
            return;
        }
        mapDrawn = copyRect(sx, 0, sw, sh, 7);
        pasteRect(mapX, mapY, mapW, mapH, mapUnder);
        blitRegion(mapDrawn, sw, sh, mapX, mapY, mapW, mapH);
        mapUnder = null;
    }

    public static boolean isMainInterface(int x, int y) {
        if (!isActive()) {
            return false;
        }
        relayout();
        return ifaceW > 0 && ifaceH > 0 && contains(x, y, ifaceX, ifaceY, ifaceW, ifaceH);
    }

    /**
     * Maps a point in the scaled interface to the native box. Example: for 638x416 scaled from
     * 512x334, a point 319 pixels in maps to 256.
     */
    public static int[] toInterface(int x, int y) {
        if (!isMainInterface(x, y) || ifaceSrcW <= 0 || ifaceSrcH <= 0) {
            return null;
        }
        return new int[] {
                ifaceSrcX + ((x - ifaceX) * ifaceSrcW) / ifaceW,
                ifaceSrcY + ((y - ifaceY) * ifaceSrcH) / ifaceH
        };
    }

    /**
     * Checks ifaceW before relayout, so the previous layout decides whether an interface counts as
     * shown.
     */
    public static int[] clampToInterface(int x, int y) {
        if (!isActive() || ifaceW <= 0 || ifaceH <= 0) {
            return null;
        }
        relayout();
        int cx = x;
        int cy = y;
        if (cx < ifaceX) {
            cx = ifaceX;
        } else if (cx >= ifaceX + ifaceW) {
            cx = ifaceX + ifaceW - 1;
        }
        if (cy < ifaceY) {
            cy = ifaceY;
        } else if (cy >= ifaceY + ifaceH) {
            cy = ifaceY + ifaceH - 1;
        }
        return toInterface(cx, cy);
    }

    /** Maps a touch on the scaled minimap back to the native 217x230 minimap. */
    public static int[] toMinimap(int x, int y) {
        // Returns the point unchanged when inactive. The x origin is the native minimap's left
        // edge, canvasW - 217, and the result is clamped to the canvas. Example: on a 434-wide
        // map, a point 217 pixels in maps 108 pixels into the native one.
        if (!isActive()) {
            return new int[] { x, y };
        }
        relayout();
        int nativeX = Math.max(0, canvasW - MAP_SRC_W);
        int sx = nativeX + ((x - mapX) * MAP_SRC_W) / Math.max(1, mapW);
        int sy = mapY + ((y - mapY) * MAP_SRC_H) / Math.max(1, mapH);
        if (sx < 0) {
            sx = 0;
        } else if (sx >= canvasW) {
            sx = canvasW - 1;
        }
        if (sy < 0) {
            sy = 0;
        } else if (sy >= canvasH) {
            sy = canvasH - 1;
        }
        return new int[] { sx, sy };
    }

    /**
     * Copies a raster rectangle, row by row with width w, into the pooled buffer for slot. The
     * buffer is zeroed first, so parts outside the raster read as 0, which the blits treat as
     * transparent. The buffer may be longer than w*h. Returns null when there is no raster or the
     * size is empty.
     */
    private static int[] copyRect(int x, int y, int w, int h, int slot) {
        int[] dest = Rasterizer2D.Rasterizer2D_pixels;
        int dw = Rasterizer2D.Rasterizer2D_width;
        int dh = Rasterizer2D.Rasterizer2D_height;
        if (dest == null || w <= 0 || h <= 0) {
            return null;
        }
        int needed = w * h;
        int[] out = PIXEL_POOL[slot];
        if (out == null || out.length < needed) {
            out = new int[needed];
            PIXEL_POOL[slot] = out;
        }
        for (int i = 0; i < needed; i++) {
            out[i] = 0;
        }
        for (int row = 0; row < h; row++) {
            int sy = y + row;
            if (sy < 0 || sy >= dh) {
                continue;
            }
            for (int col = 0; col < w; col++) {
                int sx = x + col;
                if (sx < 0 || sx >= dw) {
                    continue;
                }
                out[row * w + col] = dest[sy * dw + sx];
            }
        }
        return out;
    }

    /**
     * Writes a w-by-h row-major array back to the raster, clipping at the edges; an array shorter
     * than w*h is ignored.
     */
    private static void pasteRect(int x, int y, int w, int h, int[] src) {
        if (src == null || src.length < w * h) {
            return;
        }
        int[] dest = Rasterizer2D.Rasterizer2D_pixels;
        int dw = Rasterizer2D.Rasterizer2D_width;
        int dh = Rasterizer2D.Rasterizer2D_height;
        if (dest == null) {
            return;
        }
        for (int row = 0; row < h; row++) {
            int dy = y + row;
            if (dy < 0 || dy >= dh) {
                continue;
            }
            for (int col = 0; col < w; col++) {
                int dx = x + col;
                if (dx < 0 || dx >= dw) {
                    continue;
                }
                dest[dy * dw + dx] = src[row * w + col];
            }
        }
    }

    /**
     * Stretches an sw-by-sh array into dw by dh at dx, dy by nearest neighbour, treating 0 as
     * transparent and forcing output opaque. Example: 217 source columns drawn 434 wide give each
     * source column two output columns.
     */
    private static void blitRegion(int[] src, int sw, int sh, int dx, int dy, int dw, int dh) {
        if (src == null || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
            return;
        }
        int[] dest = Rasterizer2D.Rasterizer2D_pixels;
        int canvasWidth = Rasterizer2D.Rasterizer2D_width;
        int canvasHeight = Rasterizer2D.Rasterizer2D_height;
        if (dest == null) {
            return;
        }
        for (int y = 0; y < dh; y++) {
            int py = dy + y;
            if (py < 0 || py >= canvasHeight) {
                continue;
            }
            int sy = (y * sh) / dh;
            for (int x = 0; x < dw; x++) {
                int px = dx + x;
                if (px < 0 || px >= canvasWidth) {
                    continue;
                }
                int sx = (x * sw) / dw;
                int argb = src[sy * sw + sx];
                if (argb != 0) {
                    dest[py * canvasWidth + px] = 0xFF000000 | argb;
                }
            }
        }
    }

    /**
     * Stretches the native chat into the scaled rectangle, but writes a pixel only where the
     * native drawing differs from the scene saved at that same canvas position. Scene pixels the
     * chat left unchanged therefore show the translucent backing. Source pixels outside the
     * captured rectangle compare equal to themselves and are never drawn.
     */
    private static void blitChatInk(int[] drawn, int lw, int lh, int logicalY) {
        if (drawn == null || lw <= 0 || lh <= 0 || chatUnder == null) {
            return;
        }
        int[] dest = Rasterizer2D.Rasterizer2D_pixels;
        int canvasWidth = Rasterizer2D.Rasterizer2D_width;
        int canvasHeight = Rasterizer2D.Rasterizer2D_height;
        if (dest == null) {
            return;
        }
        for (int y = 0; y < chatH; y++) {
            int py = chatY + y;
            if (py < 0 || py >= canvasHeight) {
                continue;
            }
            // Adding half the target size rounds to the nearest source row. Example: chatH 288, lh
            // 165 and y 287 give (47355 + 144) / 288 = 164, and the clamp below keeps the index
            // under lh.
            int sy = (y * lh + chatH / 2) / Math.max(1, chatH);
            if (sy >= lh) {
                sy = lh - 1;
            }
            for (int x = 0; x < chatW; x++) {
                int px = chatX + x;
                if (px < 0 || px >= canvasWidth) {
                    continue;
                }
                int sx = (x * lw + chatW / 2) / Math.max(1, chatW);
                if (sx >= lw) {
                    sx = lw - 1;
                }
                int ink = drawn[sy * lw + sx];
                int before = ink;
                // The source pixel sits at canvas (sx, logicalY + sy), because the native chat
                // starts at x 0; subtracting the capture origin finds the saved scene pixel at
                // that spot.
                int bx = sx - capX;
                int by = logicalY + sy - capY;
                if (bx >= 0 && by >= 0 && bx < capW && by < capH) {
                    before = chatUnder[bx + capW * by];
                }
                if (ink != before) {
                    dest[py * canvasWidth + px] = ink | 0xFF000000;
                }
            }
        }
    }
}
