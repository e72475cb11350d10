package com.client;

import anubis.applet.Applet;
import anubis.awt.image.BufferedImage;

import com.client.definitions.ObjectDefinition;
import com.client.engine.impl.KeyHandler;
import com.client.engine.impl.MouseHandler;
import com.client.features.settings.Preferences;
import com.client.graphics.interfaces.RSInterface;
import com.valnenia.desktop.InterfaceLoader;
import com.valnenia.desktop.MobileHudLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.runelite.api.events.AccountHashChanged;
import net.runelite.api.hooks.Callbacks;

/**
 * Stand-in for the desktop game client, a whole engine that is not rebuilt here. It keeps the
 * members the app's files use and runs a plain client loop: each cycle it takes the injected
 * keys and clicks, runs a two-field login screen or a plain game view (a world backdrop, chat box,
 * minimap, tab panel and rail, drawn through the app's HUD hooks as the real client's drawing
 * calls them), and hands the finished frame to its {@link Callbacks}. It opens no connection:
 * {@link #server} and {@link #port} are only held.
 */
public class Client extends Applet {
    public static Client instance;
    public static String server;
    public static int port;
    public static volatile boolean loggedIn;
    public static volatile int canvasWidth = 765;
    public static volatile int canvasHeight = 503;
    public static boolean changeChatArea;
    public static boolean changeTabArea;
    public static boolean showChatComponents = true;
    public static boolean showTabComponents = true;
    public static boolean hideChatArea;
    public static int openInterfaceID = -1;
    public static final int[] tabInterfaceIDs = new int[14];
    public static int tabID = 3;
    public static boolean needDrawTabArea;
    public static boolean tabAreaAltered;
    /** The NPC dialogue shown in the chat box, -1 for none. */
    public static int backDialogID = -1;
    /** A prompt waiting for typed input (such as an amount), 0 for none. */
    public static int inputDialogState;

    private static final int CHAT_W = 519;
    private static final int CHAT_H = 165;
    private static final int CHAT_BUTTONS_H = 23;
    private static final int MAP_W = 217;
    private static final int MAP_H = 230;
    private static final int PANEL_W = 200;
    private static final int PANEL_H = 275;

    /** Set by the host before init. */
    private Callbacks callbacks;
    public LoginScreenState loginScreenState = LoginScreenState.LOGIN;
    /** The login field with the cursor: 0 name, 1 password. */
    public int loginScreenCursorPos;
    public int fullScreenWidget = -1;
    public int fullscreenInterfaceID = -1;
    public final int[] variousSettings = new int[100000];
    public boolean menuOpen;

    private volatile boolean running;
    private Thread loop;
    private boolean resized;
    private int maxCanvasWidth = 765;
    private int maxCanvasHeight = 503;
    private final StringBuilder loginName = new StringBuilder();
    private final StringBuilder loginPassword = new StringBuilder();
    private final StringBuilder chatInput = new StringBuilder();
    private final List<String> chatLines = new ArrayList<>();
    private int cameraYaw;
    private int cameraPitch = 128;
    private int cameraZoom = 48;
    private int menuX;
    private int menuY;
    private final Sprite[] tabIcons = new Sprite[14];

    @Override
    public void init() {
        instance = this;
        loggedIn = false;
        loginScreenState = LoginScreenState.LOGIN;
        Arrays.fill(tabInterfaceIDs, -1);
        setMaxCanvasWidth(765);
        setMaxCanvasHeight(503);
        resizeCanvas();
        InterfaceLoader.load();
        for (int tab = 0; tab < tabIcons.length; tab++) {
            BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            int rgb = 0x303030 + tab * 0x0B0907;
            for (int i = 0; i < 256; i++) {
                icon.setRGB(i % 16, i / 16, 0xFF000000 | rgb);
            }
            tabIcons[tab] = new Sprite(icon);
        }
    }

    /** Runs the client loop on its own thread, a cycle about every 20 ms, until stop. */
    @Override
    public void start() {
        running = true;
        loop = new Thread(() -> {
            while (running) {
                cycle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "client-loop");
        loop.setDaemon(true);
        loop.start();
    }

    /** Ends the loop; the session ends with it. */
    @Override
    public void stop() {
        running = false;
        if (loop != null) {
            loop.interrupt();
            try {
                loop.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        loggedIn = false;
        instance = null;
    }

    /** Resized mode lets the host size the canvas; fixed mode is 765×503. */
    public synchronized void frameMode(boolean resizable) {
        resized = resizable;
        Preferences.getPreferences().resized = resizable;
        Preferences.getPreferences().fixed = !resizable;
        if (!resizable) {
            setMaxCanvasWidth(765);
            setMaxCanvasHeight(503);
            resizeCanvas();
        }
    }

    public boolean isResized() {
        return resized;
    }

    public void setMaxCanvasWidth(int w) {
        maxCanvasWidth = w;
    }

    public void setMaxCanvasHeight(int h) {
        maxCanvasHeight = h;
    }

    /** Reallocates the frame buffer at the size set through setMaxCanvasWidth/Height. */
    public synchronized void resizeCanvas() {
        canvasWidth = maxCanvasWidth;
        canvasHeight = maxCanvasHeight;
        Rasterizer2D.Rasterizer2D_pixels = new int[maxCanvasWidth * maxCanvasHeight];
        Rasterizer2D.Rasterizer2D_width = maxCanvasWidth;
        Rasterizer2D.Rasterizer2D_height = maxCanvasHeight;
    }

    public void changeMemoryMode(boolean lowMemory) {
        SceneGraph.lowMem = lowMemory;
        Rasterizer3D.lowMem = lowMemory;
        MapRegion.lowMem = lowMemory;
        ObjectDefinition.lowMem = lowMemory;
        Rasterizer3D.textureLoader.setTextureSize(lowMemory ? 64 : 128);
    }

    /** A two-finger pan: dx turns the camera and dy tilts it. */
    public synchronized void mouseWheelDragged(int dx, int dy) {
        cameraYaw += dx;
        cameraPitch = Math.max(32, Math.min(256, cameraPitch + dy));
    }

    private synchronized void cycle() {
        if (callbacks != null) {
            callbacks.clientMainLoop();
        }
        int[] click;
        while ((click = MouseHandler.pollClick()) != null) {
            handleClick(click[0], click[1], click[2]);
        }
        int[] key;
        while ((key = KeyHandler.poll()) != null) {
            handleKey((char) key[1]);
        }
        cameraZoom = Math.max(16, Math.min(128, cameraZoom - 4 * MouseHandler.takeWheel()));
        cameraYaw += MouseHandler.takeCameraDrag()[0];
        if (loggedIn) {
            drawGame();
        } else {
            drawLogin();
        }
        if (callbacks != null) {
            callbacks.drawFrame(Rasterizer2D.Rasterizer2D_pixels, Rasterizer2D.Rasterizer2D_width,
                    Rasterizer2D.Rasterizer2D_height);
        }
    }

    private void handleKey(char ch) {
        StringBuilder field = !loggedIn ? (loginScreenCursorPos == 0 ? loginName : loginPassword) : chatInput;
        if (ch == '\n') {
            if (loggedIn) {
                if (chatInput.length() > 0) {
                    chatLines.add(loginName + ": " + chatInput);
                    chatInput.setLength(0);
                }
            } else if (loginScreenCursorPos == 0) {
                loginScreenCursorPos = 1;
            } else if (loginName.length() > 0 && loginPassword.length() > 0) {
                login();
            }
        } else if (ch == '\t' && !loggedIn) {
            loginScreenCursorPos = 1 - loginScreenCursorPos;
        } else if (ch == '\b') {
            if (field.length() > 0) {
                field.setLength(field.length() - 1);
            }
        } else if (ch >= 32 && ch < 127 && field.length() < (loggedIn ? 80 : 20)) {
            field.append(ch);
        }
    }

    private void login() {
        loggedIn = true;
        frameMode(true);
        if (callbacks != null) {
            callbacks.post(new AccountHashChanged());
        }
    }

    private void handleClick(int x, int y, int button) {
        int w = canvasWidth;
        int h = canvasHeight;
        if (!loggedIn) {
            // The fields are 300×20 in the login box centred on the canvas.
            if (x >= w / 2 - 150 && x < w / 2 + 150) {
                if (y >= h / 2 - 30 && y < h / 2 - 10) {
                    loginScreenCursorPos = 0;
                } else if (y >= h / 2 + 10 && y < h / 2 + 30) {
                    loginScreenCursorPos = 1;
                }
            }
            return;
        }
        if (menuOpen) {
            menuOpen = false;
            return;
        }
        if (button == MouseHandler.RIGHT) {
            menuOpen = true;
            menuX = x;
            menuY = y;
            return;
        }
        int[] iface = interfaceBounds();
        if (iface != null && contains(x, y, iface[0], iface[1], iface[2], iface[3])) {
            openInterfaceID = -1;
        } else if (contains(x, y, w - MAP_W, 0, MAP_W, MAP_H)) {
            SceneGraph.clickedTileX = (x - (w - MAP_W)) / 4;
        } else if (!contains(x, y, 0, h - CHAT_H, CHAT_W, CHAT_H)
                && !(showTabComponents && contains(x, y, w - PANEL_W - 4, h - PANEL_H - 36, PANEL_W, PANEL_H))) {
            SceneGraph.clickedTileX = (x + cameraYaw) / cameraZoom;
        }
    }

    private void drawLogin() {
        int w = canvasWidth;
        int h = canvasHeight;
        Rasterizer2D.drawAlphaBox(0, 0, w, h, 0x1A1410, 255);
        Rasterizer2D.drawAlphaBox(w / 2 - 200, h / 2 - 80, 400, 160, 0x3A2E20, 255);
        drawField(w / 2 - 150, h / 2 - 30, loginName.length(), loginScreenCursorPos == 0);
        drawField(w / 2 - 150, h / 2 + 10, loginPassword.length(), loginScreenCursorPos == 1);
    }

    /** A text field with one block per character typed. */
    private void drawField(int x, int y, int chars, boolean selected) {
        Rasterizer2D.drawAlphaBox(x, y, 300, 20, 0x0E0B08, 255);
        for (int i = 0; i < chars; i++) {
            Rasterizer2D.drawAlphaBox(x + 4 + i * 8, y + 6, 6, 8, 0xE8E0D0, 255);
        }
        Rasterizer2D.drawBoxOutline(x, y, 300, 20, selected ? 0xE0B84A : 0x6B5A3E);
    }

    private void drawGame() {
        int w = canvasWidth;
        int h = canvasHeight;
        // Backdrop: sky above a horizon that the camera pitch moves, ground striped per tile.
        int horizon = h * cameraPitch / 512;
        Rasterizer2D.drawAlphaBox(0, 0, w, horizon, 0x6A8AB0, 255);
        Rasterizer2D.drawAlphaBox(0, horizon, w, h - horizon, 0x3F6B2A, 255);
        for (int x = -Math.floorMod(cameraYaw, cameraZoom); x < w; x += cameraZoom) {
            Rasterizer2D.drawAlphaBox(x, horizon, 1, h - horizon, 0x2F5220, 255);
        }

        int[] iface = interfaceBounds();
        if (iface != null) {
            MobileHudLayout.prepareMainInterface();
            Rasterizer2D.drawAlphaBox(iface[0], iface[1], iface[2], iface[3], 0x4A3C2A, 255);
            Rasterizer2D.drawBoxOutline(iface[0], iface[1], iface[2], iface[3], 0xE0B84A);
            MobileHudLayout.stashMainInterface();
        }

        MobileHudLayout.captureMinimapUnder();
        Rasterizer2D.drawAlphaBox(w - MAP_W, 0, MAP_W, MAP_H, 0x101010, 255);
        Rasterizer2D.drawAlphaBox(w - MAP_W + 20, 20, MAP_W - 40, MAP_H - 40, 0x2E5A24, 255);
        Rasterizer2D.drawAlphaBox(w - MAP_W / 2 - 2, MAP_H / 2 - 2, 4, 4, 0xFFFFFF, 255);
        MobileHudLayout.presentMinimap();

        if (showTabComponents) {
            int[] under = MobileHudLayout.capturePanel();
            int px = MobileHudLayout.tabOriginX(w - PANEL_W - 4);
            int py = MobileHudLayout.tabOriginY(h - PANEL_H - 36);
            Rasterizer2D.drawAlphaBox(px, py, PANEL_W, PANEL_H, 0x3E3529, 255);
            RSInterface tab = tabID >= 0 ? RSInterface.interfaceCache.get(tabInterfaceIDs[tabID]) : null;
            if (tab != null) {
                Rasterizer2D.drawAlphaBox(px + 5, py + 7, tab.width, tab.height, 0x302030 + tabID * 0x0B0907, 255);
            }
            MobileHudLayout.presentPanel(px, py, under);
        }

        MobileHudLayout.captureChatUnder();
        int chatH = hideChatArea ? CHAT_BUTTONS_H : CHAT_H;
        Rasterizer2D.drawAlphaBox(0, h - chatH, CHAT_W, chatH, 0xC8B89A, 255);
        if (!hideChatArea) {
            int lines = Math.min(7, chatLines.size());
            for (int i = 0; i < lines; i++) {
                String line = chatLines.get(chatLines.size() - lines + i);
                Rasterizer2D.drawAlphaBox(8, h - CHAT_H + 8 + i * 16, Math.min(CHAT_W - 16, line.length() * 6), 10, 0x202020, 255);
            }
            Rasterizer2D.drawAlphaBox(8, h - CHAT_BUTTONS_H - 20, Math.min(CHAT_W - 16, chatInput.length() * 6), 10, 0x0000A0, 255);
        }
        Rasterizer2D.drawAlphaBox(0, h - CHAT_BUTTONS_H, CHAT_W, CHAT_BUTTONS_H, 0x5A4A32, 255);
        MobileHudLayout.presentChat();

        MobileHudLayout.paintRail((tab, x, y, size) -> {
            MobileHudLayout.blitNearest(tabIcons[tab], x, y, size);
            MobileHudLayout.strokeCell(x, y, size);
        });
        MobileHudLayout.presentMainInterface();

        if (menuOpen) {
            Rasterizer2D.drawAlphaBox(menuX, menuY, 120, 60, 0x5D5447, 255);
            Rasterizer2D.drawBoxOutline(menuX, menuY, 120, 60, 0x000000);
        }
        // The pointer: gold while a button is held.
        int rgb = MouseHandler.heldButton != 0 ? 0xE0B84A : 0xFFFFFF;
        Rasterizer2D.drawAlphaBox(MouseHandler.mouseX - 4, MouseHandler.mouseY, 9, 1, rgb, 255);
        Rasterizer2D.drawAlphaBox(MouseHandler.mouseX, MouseHandler.mouseY - 4, 1, 9, rgb, 255);
    }

    /** Where the open main interface is drawn, centred as the real client places it; or null. */
    private static int[] interfaceBounds() {
        RSInterface iface = openInterfaceID != -1 ? RSInterface.interfaceCache.get(openInterfaceID) : null;
        if (iface == null) {
            return null;
        }
        return new int[] {canvasWidth / 2 - 356, canvasHeight / 2 - 230, iface.width, iface.height};
    }

    private static boolean contains(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }
}
