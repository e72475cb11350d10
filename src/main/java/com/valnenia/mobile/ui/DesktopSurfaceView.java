/*
 * Shows the game client's frames on an Android surface and turns phone input into game input.
 * Frames arrive through onFrame into a double buffer. A dedicated blit thread started in
 * surfaceCreated polls that buffer, stretches each bitmap over the whole surface and releases it;
 * surfaceDestroyed stops and joins the thread. When the client is not logged in, touches go to a
 * login handler; otherwise they go to a lazily created MobileTouchController that maps points
 * through mapToGame. Soft-keyboard and hardware keys become KeyHandler injections, with Enter
 * routed through MobileChatBridge. A static instance reference lets hideKeyboard run without a
 * view reference.
 */
package com.valnenia.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.valnenia.desktop.DesktopClientBootstrap;
import com.valnenia.desktop.FramePresenter;
import com.valnenia.desktop.MobileChatBridge;
import com.valnenia.desktop.MobileClientTweaks;
import com.client.Client;
import com.client.LoginScreenState;
import com.client.engine.impl.KeyHandler;
import com.client.engine.impl.MouseHandler;

/**
 * Paints [FramePresenter] output via lockCanvas.
 * Phone IME → game key input.
 */
public class DesktopSurfaceView extends SurfaceView implements SurfaceHolder.Callback, FramePresenter.Listener {

    /**
     * Set by the most recently constructed view and read by the static hideKeyboard.
     */
    private static volatile DesktopSurfaceView activeInstance;
    /**
     * Written by the UI thread in the surface callbacks and checked by the blit loop on every
     * iteration, hence volatile.
     */
    private volatile boolean running;
    private Thread blitThread;

    private int scratch[];
    private int drawnGen;

    private final Paint smoothPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint crispPaint = new Paint();
    private final Object frameLock = new Object();
    private Bitmap frameBitmap;
    private volatile int frameGen;

    private final FrameDoubleBuffer frameBuffers = new FrameDoubleBuffer();
    private MobileTouchController touchController;

    private boolean rightHeld;

    /**
     * Any failure reading the client flag counts as not logged in, so touch falls back to login
     * handling.
     */
    private static boolean isInGame() {
        try {
            return Client.loggedIn;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The size pushed last. pushDisplaySize logs only when the size differs, and surfaceChanged
     * zeroes both values so the next push always logs.
     */
    private int lastResizeW, lastResizeH;

    // reused frame dest rect, for touch mapping on the UI thread
    private final Rect destRect = new Rect();
    // the blit thread's own reused dest rect
    private final Rect blitRect = new Rect();

    // exclusive raw pointer; secondary fingers ignored
    private int activePointerId = -1;
    // ACTION_DOWN coords for tap-slop vs drag
    private float downX, downY;
    /**
     * Per-gesture state, all cleared together by resetGesture.
     */
    private boolean pressed;
    private boolean cameraDragging, uiDragging, movedPastSlop, gestureConsumed;
    /**
     * handleLoginTouch compares squared distances, so a move of more than 22 px from the down
     * point turns a tap into a drag.
     */
    private static final int TAP_SLOP_PX = 22;
    private static final long LONG_PRESS_MS = 480;

    public DesktopSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unfiltered drawing keeps in-game pixels hard-edged when stretched; smoothPaint filters
        // and is used outside the game.
        crispPaint.setFilterBitmap(false);
        crispPaint.setDither(false);
        crispPaint.setAntiAlias(false);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setFocusable(true);
        setFocusableInTouchMode(true);
        activeInstance = this;
    }

    private static boolean isLoginTextArea(int gx, int gy) {
        // Falls back to 765x503 when the client's canvas size is unknown. The text area is a
        // 400x160 box centred on the canvas; at 765x503 the centre is (382,251), so x runs
        // 182..582 and y 171..331.
        int cw = 765, ch = 503;
        try {
            if (Client.canvasWidth > 0) cw = Client.canvasWidth;
            if (Client.canvasHeight > 0) ch = Client.canvasHeight;
        } catch (Throwable ignored) { }
        int cx = cw / 2, cy = ch / 2;
        return gx >= cx - 200 && gx <= cx + 200 && gy >= cy - 80 && gy <= cy + 80;
    }

    private void showSoftKeyboard() {
        requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideSoftKeyboard() {
        try {
            // Any throwable from the insets-controller route is caught, so the InputMethodManager
            // call below still runs.
            WindowInsetsController wic = getWindowInsetsController();
            if (wic != null) wic.hide(WindowInsets.Type.ime());
        } catch (Throwable ignored) { }
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void startClient(Context context) {
        DesktopClientBootstrap.start(context.getApplicationContext(), this);
        // push the display size again a few times while layout settles
        post(this::pushDisplaySize);
        postDelayed(this::pushDisplaySize, 400);
        postDelayed(this::pushDisplaySize, 1500);
    }

    private void pushDisplaySize() {
        int w = getWidth(), h = getHeight();
        // Before layout the size is zero and nothing is pushed; the posted retries at 400 and 1500
        // ms cover that.
        if (w <= 0 || h <= 0) return;
        boolean changed = w != lastResizeW || h != lastResizeH;
        lastResizeW = w;
        lastResizeH = h;
        try {
            // In game, the surface buffer is fixed to the view size; otherwise sizing goes back to
            // the layout. The client is told the phone size on every call, changed or not.
            if (isInGame()) getHolder().setFixedSize(w, h);
            else getHolder().setSizeFromLayout();
        } catch (Throwable ignored) { }
        MobileClientTweaks.resizeToPhone(w, h);
        if (changed) Log.i("AnubisDisplay", "surface " + w + "x" + h);
    }

    private void abortPendingLeftClick() {
        // Drops queued clicks and the local press state, so a wheel gesture does not also end in a
        // left click.
        MouseHandler.injectClearClicks();
        pressed = false;
        uiDragging = false;
    }

    /* ── IME → game key input ───── */

    @Override
    public boolean onCheckIsTextEditor() { return true; }

    /** Submits ENTER via [MobileChatBridge], falling back to a direct key inject. */
    private void injectEnterKey() {
        try {
            Log.i("AnubisKey", "inject ENTER via MobileChatBridge");
            MobileChatBridge.requestSubmit();
        } catch (Throwable t) {
            Log.e("AnubisCrash", "injectEnterKey failed", t);
            // fallback: direct key inject
            try {
                KeyHandler.injectKey('\n', '\n');
            } catch (Throwable ignored) {}
        }
        // Runs whether the bridge call or the fallback was used.
        hideSoftKeyboardOnLoginSubmit();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        try {
            // Only the Enter key-down is intercepted before the IME. Returning true keeps the IME
            // from acting on it, while key-ups fall through to super.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    injectEnterKey();
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.e("AnubisCrash", "onKeyPreIme failed", t);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Asks for plain text without suggestions. NO_EXTRACT_UI keeps the keyboard from opening a
        // full-screen editor, and the action key reports SEND.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions =
                EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // With fullEditor false there is no editable buffer; each committed string is replayed to
        // the game one character at a time.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (text != null) {
                    try {
                        for (int i = 0; i < text.length(); i++) {
                            injectTypedChar(text.charAt(i));
                        }
                    } catch (Throwable t) {
                        Log.e("AnubisCrash", "commitText failed", t);
                    }
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                try {
                    // Only text before the cursor becomes backspaces; afterLength is ignored, and
                    // a negative count is clamped to zero.
                    int n = Math.max(0, beforeLength);
                    for (int i = 0; i < n; i++) {
                        KeyHandler.injectKey('\b', '\b');
                    }
                } catch (Throwable t) {
                    Log.e("AnubisCrash", "deleteSurroundingText failed", t);
                }
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                try {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int c = event.getKeyCode();
                        if (c == KeyEvent.KEYCODE_ENTER
                                || c == KeyEvent.KEYCODE_NUMPAD_ENTER
                                || c == KeyEvent.KEYCODE_DPAD_CENTER) {
                            injectEnterKey();
                            return true;
                        }
                        // Non-Enter key-downs go through the same mapping as hardware keys.
                        // Key-ups and failures still return true, so they count as handled.
                        return handleAndroidKey(event);
                    }
                } catch (Throwable t) {
                    Log.e("AnubisCrash", "sendKeyEvent failed", t);
                }
                return true;
            }

            @Override
            public boolean performEditorAction(int actionCode) {
                // Each of these actions, including UNSPECIFIED, submits exactly like Enter.
                if (actionCode == EditorInfo.IME_ACTION_SEND
                        || actionCode == EditorInfo.IME_ACTION_GO
                        || actionCode == EditorInfo.IME_ACTION_DONE
                        || actionCode == EditorInfo.IME_ACTION_NEXT
                        || actionCode == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    injectEnterKey();
                    return true;
                }
                return super.performEditorAction(actionCode);
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                injectEnterKey();
                return true;
            }
            // Keys that handleAndroidKey cannot map fall through to default view handling.
            if (handleAndroidKey(event)) return true;
        } catch (Throwable t) {
            Log.e("AnubisCrash", "onKeyDown failed", t);
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Inject a physical/hardware key event into game KEY queue. */
    private static boolean handleAndroidKey(KeyEvent e) {
        int c = e.getKeyCode();
        if (c == KeyEvent.KEYCODE_DEL) {
            KeyHandler.injectKey('\b', '\b');
            return true;
        }
        if (c == KeyEvent.KEYCODE_TAB) {
            KeyHandler.injectKey('\t', '\t');
            return true;
        }
        int unicode = e.getUnicodeChar();
        // Zero means the key has no printable character. A set COMBINING_ACCENT bit marks a dead
        // key, which is not injected.
        if (unicode != 0 && (unicode & KeyCharacterMap.COMBINING_ACCENT) == 0) {
            injectTypedChar((char) unicode);
            return true;
        }
        return false;
    }

    /**
     * Maps a typed character to [KeyHandler.injectKey(keyCode, char)];
     * newlines submit via [MobileChatBridge].
     */
    private static void injectTypedChar(char ch) {
        // 127 is the ASCII DEL character and is treated as a backspace.
        if (ch == '\b' || ch == 127) {
            KeyHandler.injectKey('\b', '\b');
            return;
        }
        if (ch == '\n' || ch == '\r') {
            MobileChatBridge.requestSubmit();
            return;
        }
        if (ch == '\t') {
            KeyHandler.injectKey('\t', '\t');
            return;
        }
        // Only printable ASCII 32..126 is injected, with an upper-cased key code; for example 'a'
        // becomes injectKey('A', 'a'). Any other character is dropped.
        if (ch >= 32 && ch < 127) {
            KeyHandler.injectKey(Character.toUpperCase(ch), ch);
        }
    }

    /* ── Touch → game ─────── */

    private void updateDestRect(int vw, int vh) {
        // stretch to screen — no letterbox
        destRect.set(0, 0, vw, vh);
    }

    /** Screen → logical game coords. */
    private int[] mapToGame(float x, float y) {
        int vw = Math.max(1, getWidth()), vh = Math.max(1, getHeight());
        // The destination covers the whole view, so a point is normalised against the view size
        // and then scaled to the game size.
        updateDestRect(vw, vh);
        int gameW = 765, gameH = 503;
        synchronized (frameLock) {
            if (frameBitmap != null) {
                gameW = frameBitmap.getWidth();
                gameH = frameBitmap.getHeight();
            }
        }
        // The client's canvas size, when known, overrides the frame bitmap's size.
        try {
            if (Client.canvasWidth > 0) gameW = Client.canvasWidth;
            if (Client.canvasHeight > 0) gameH = Client.canvasHeight;
        } catch (Throwable ignored) { }
        float nx = (x - destRect.left) / Math.max(1, destRect.width());
        float ny = (y - destRect.top) / Math.max(1, destRect.height());
        // Example: a 2400x1080 view and a 765x503 game map a touch at (1200,540) to (382,251). The
        // clamps below keep edge touches inside, so x=2400 gives 765, which becomes 764.
        int gx = (int) (gameW * nx), gy = (int) (gameH * ny);
        if (gx < 0) gx = 0;
        if (gy < 0) gy = 0;
        if (gx >= gameW) gx = gameW - 1;
        if (gy >= gameH) gy = gameH - 1;
        return new int[] {gx, gy};
    }

    private void resetGesture() {
        activePointerId = -1;
        pressed = rightHeld = cameraDragging = uiDragging = movedPastSlop = gestureConsumed = false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!isInGame()) return super.onGenericMotionEvent(event);
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            // A near-zero scroll is consumed without effect.
            if (Math.abs(v) < 0.001f) return true;
            int[] g = mapToGame(event.getX(), event.getY());
            MouseHandler.injectMove(g[0], g[1]);
            // Left clicks are suppressed for 500 ms and any pending click is aborted, so the wheel
            // gesture never clicks.
            MouseHandler.suppressLeftClicks(500);
            abortPendingLeftClick();
            gestureConsumed = true;
            // only the scroll direction is forwarded
            MouseHandler.injectWheel(v > 0 ? -1 : 1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isInGame()) return handleLoginTouch(event);
        // Created on the first in-game touch and reused afterwards. Its Host callbacks route
        // coordinate mapping and keyboard control back to this view.
        if (touchController == null) {
            touchController = new MobileTouchController(getContext(), this,
                    new MobileTouchController.Host() {
                        @Override public int[] toCanvas(float x, float y) { return mapToGame(x, y); }
                        @Override public void showKeyboard() { showSoftKeyboard(); }
                        @Override public void hideKeyboard() { hideSoftKeyboard(); }
                    });
        }
        return touchController.onTouch(this, event);
    }

    /** Login screen: tap → press + release on ACTION_UP; drags only move the mouse. */
    private boolean handleLoginTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only the first pointer is tracked; later events look it up by id, so other fingers
            // are ignored.
            activePointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            movedPastSlop = false;
            pressed = rightHeld = cameraDragging = gestureConsumed = false;
            int[] g = mapToGame(downX, downY);
            MouseHandler.injectMove(g[0], g[1]);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && activePointerId >= 0) {
            int idx = event.findPointerIndex(activePointerId);
            if (idx >= 0) {
                float x = event.getX(idx), y = event.getY(idx);
                float dx = x - downX, dy = y - downY;
                // For example, a move of (15,16) from the down point gives 481 > 484? No, so it is
                // still a tap, while (16,16) gives 512 and becomes a drag.
                if (dx * dx + dy * dy > TAP_SLOP_PX * TAP_SLOP_PX) movedPastSlop = true;
                int[] g = mapToGame(x, y);
                MouseHandler.injectMove(g[0], g[1]);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // If the tracked pointer is missing, index 0 is used.
            int idx = activePointerId >= 0 ? event.findPointerIndex(activePointerId) : 0;
            if (idx < 0) idx = 0;
            float x = event.getX(idx), y = event.getY(idx);
            int[] g = mapToGame(x, y);
            // CANCEL never clicks. A tap presses and releases at the same game point, then shows
            // the keyboard only inside the login text area.
            boolean tap = !movedPastSlop && action == MotionEvent.ACTION_UP;
            if (tap) {
                MouseHandler.injectPress(g[0], g[1], false);
                MouseHandler.injectRelease();
                if (isLoginTextArea(g[0], g[1])) showSoftKeyboard();
                else hideSoftKeyboard();
            }
            resetGesture();
            return true;
        }
        return true;
    }

    /* ── Frame push (FramePresenter → lockCanvas) ─────────────────────────── */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        running = true;
        blitThread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            // Counts drawn frames only, since an empty poll skips the increment. Frames 0, 45, 90
            // and so on trigger the login-state check.
            int poll = 0;
            while (running) {
                // Waits up to 32 ms. A null result restarts the loop, so the running flag is
                // re-checked at least that often.
                Bitmap bmp = frameBuffers.poll(32L);
                if (bmp == null) continue;
                Canvas c = null;
                try {
                    c = holder.lockCanvas();
                    if (c != null) {
                        if (bmp != null) {
                            boolean inGame = false;
                            try { inGame = Client.loggedIn; } catch (Throwable t) { }
                            // The logged-in flag is read directly on each frame to pick the paint.
                            Paint p = inGame ? crispPaint : smoothPaint;
                            // The bitmap is stretched over the full canvas with no letterbox,
                            // matching the mapping in mapToGame.
                            blitRect.set(0, 0, c.getWidth(), c.getHeight());
                            c.drawBitmap(bmp, null, blitRect, p);
                        } else {
                            c.drawColor(Color.BLACK);
                        }
                    }
                } finally {
                    if (c != null) {
                        try {
                            holder.unlockCanvasAndPost(c);
                        } catch (Exception ignored) { }
                    }
                    // The buffer is released in finally, so it is returned even if locking or
                    // drawing throws.
                    frameBuffers.release();
                }
                if (poll++ % 45 == 0) {
                    try { MobileClientTweaks.onLoginStateMaybeChanged(); } catch (Throwable ignored) { }
                }
            }
        }, "desktop-blit");
        blitThread.start();
        post(this::pushDisplaySize);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Forces the next push to count as a change, so the new size is logged.
        lastResizeW = 0;
        lastResizeH = 0;
        pushDisplaySize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        synchronized (frameLock) { frameLock.notifyAll(); }
        // Wakes a poll that may be waiting, so the loop sees running false promptly; the join then
        // waits at most 500 ms.
        frameBuffers.wake();
        if (blitThread != null) {
            try { blitThread.join(500); } catch (InterruptedException ignored) { }
        }
    }

    /** Static — bridge hides IME without instance ref. */
    public static void hideKeyboard() {
        DesktopSurfaceView v = activeInstance;
        if (v == null) return;
        // Posted so the hiding runs on the view's UI thread whatever thread calls this.
        v.post(v.new HideIme());
    }

    private void hideSoftKeyboardOnLoginSubmit() {
        Client c = Client.instance;
        if (c == null) return;
        LoginScreenState st = c.loginScreenState;
        // On the captcha screen the keyboard is always hidden after submit; on the login screen
        // only when the cursor position is 1.
        if (st == LoginScreenState.CAPTCHA) {
            hideSoftKeyboard();
            return;
        }
        if (st == LoginScreenState.LOGIN && c.loginScreenCursorPos == 1) {
            hideSoftKeyboard();
        }
    }

    /** Hides the IME on the UI thread. */
    class HideIme implements Runnable {
        @Override public void run() { hideSoftKeyboard(); }
    }

    @Override
    public void onFrame(int[] pixels, int width, int height) {
        // Hands the pixels to the double buffer, where the blit thread picks them up.
        frameBuffers.publish(pixels, width, height);
    }
}
