/*
 * A SurfaceView drives a MobileGameEngine. bind gives the engine a WorldSnapshotAdapter and an
 * action listener: walk, attack, item use or wear and bank requests go to the GameConnection,
 * while menu and examine requests are posted to the view's queue. Touches pass through scale and
 * gesture detectors into the engine's touch and pinch calls. When the surface is created, the
 * raster is set to 765×503 and a render thread loops: lock the canvas, tick the engine, blit,
 * post, sleep 2 ms. surfaceDestroyed stops that thread and joins it.
 */
package com.valnenia.mobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.valnenia.gamecore.engine.MobileGameEngine;
import com.valnenia.gamecore.scene.SceneGraph;
import com.valnenia.gamecore.util.AppLog;
import com.valnenia.mobile.net.GameConnection;
import com.valnenia.mobile.net.WorldSnapshotAdapter;
import com.valnenia.mobile.net.WorldState;

import java.util.ArrayList;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Final and created with the view, so getEngine returns the same engine for the view's whole
     * life.
     */
    private final MobileGameEngine engine = new MobileGameEngine();
    private GameConnection connection;
    private WorldState world;
    private RenderThread thread;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    public MobileGameEngine getEngine() { return engine; }

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            // A tap and a long press both send a touch down and then a touch up. Only the last
            // flag differs, and the view size is passed so the engine can map screen coordinates.
            @Override public boolean onSingleTapUp(MotionEvent e) {
                engine.handleTouchDown(e.getX(), e.getY(), getWidth(), getHeight(), false);
                engine.handleTouchUp(); return true;
            }
            @Override public void onLongPress(MotionEvent e) {
                engine.handleTouchDown(e.getX(), e.getY(), getWidth(), getHeight(), true);
                engine.handleTouchUp();
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                engine.handleTouchMove(e2.getX(), e2.getY(), getWidth(), getHeight()); return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Turns the scale factor around 1 into a signed zoom step: 1.05 gives 0.5 and 0.9
                // gives -1.0.
                float d = (detector.getScaleFactor() - 1f) * 10f;
                engine.handlePinchZoom(d); return true;
            }
        });
    }

    public void bind(WorldState w, GameConnection c) {
        world = w; connection = c;
        engine.setWorld(new WorldSnapshotAdapter(w));
        // Every forwarding callback checks connection for null. The menu and examine callbacks
        // post to the view's queue, so the dialog and toast are built there whatever thread the
        // engine calls from.
        engine.setActionListener(new MobileGameEngine.ActionListener() {
            @Override public void walkTo(int tx, int ty) { if (connection != null) connection.walkTo(tx, ty, false); }
            @Override public void attackNpc(int i) { if (connection != null) connection.attackNpc(i); }
            @Override public void useInventory(int s, int id) { if (connection != null) connection.useInventoryItem(s, id); }
            @Override public void wearInventory(int s, int id) { if (connection != null) connection.wearInventoryItem(s, id); }
            @Override public void openBank() { if (connection != null) connection.openBank(); }
            @Override public void showContextMenu(SceneGraph.PickResult pick) { GameSurfaceView.this.post(() -> showPickMenu(pick)); }
            @Override public void examine(String name) { GameSurfaceView.this.post(() -> Toast.makeText(getContext(), "Examine: " + name, Toast.LENGTH_SHORT).show()); }
        });
        engine.onCacheReady();
    }

    /**
     * Options are Attack (NPC only), Walk here and Examine, and the chosen one is matched by its
     * prefix. Attack does nothing unless npcIndex is positive and a connection exists.
     */
    private void showPickMenu(SceneGraph.PickResult pick) {
        if (pick == null) return;
        ArrayList<String> opts = new ArrayList<>();
        if (pick.kind == SceneGraph.PickResult.Kind.NPC) opts.add("Attack " + pick.name);
        opts.add("Walk here"); opts.add("Examine " + pick.name);
        new AlertDialog.Builder(getContext()).setTitle(pick.name)
            .setItems(opts.toArray(new String[0]), (dialog, which) -> {
                String choice = opts.get(which);
                try {
                    if (choice.startsWith("Attack") && pick.npcIndex > 0 && connection != null) { connection.attackNpc(pick.npcIndex); engine.getScene().setDestination(pick.tileX, pick.tileY); }
                    else if (choice.startsWith("Walk")) { if (connection != null) connection.walkTo(pick.tileX, pick.tileY, false); engine.getScene().setDestination(pick.tileX, pick.tileY); }
                    else if (choice.startsWith("Examine")) { Toast.makeText(getContext(), pick.name, Toast.LENGTH_SHORT).show(); AppLog.i("Examine", pick.name + " id=" + pick.objectId + "/" + pick.npcTypeId); }
                } catch (Throwable t) { AppLog.e("Menu", "action failed", t); }
            }).setNegativeButton("Cancel", null).show();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event); gestures.onTouchEvent(event);
        // The engine also gets a touch up on UP or CANCEL, so an ended or cancelled drag releases
        // it even when no tap fires; after a tap it receives two.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) engine.handleTouchUp();
        return true;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // The raster size is fixed whatever the surface size, and surfaceChanged does nothing, so
        // resizing never changes it.
        engine.resizeRaster(Config.GAME_WIDTH_SAFE(), Config.GAME_HEIGHT_SAFE());
        thread = new RenderThread(holder); thread.setRunning(true); thread.start();
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Waits at most 800 ms for the loop to see running turn false, then drops the reference
        // either way.
        if (thread != null) { thread.setRunning(false); try { thread.join(800); } catch (InterruptedException ignore) {} thread = null; }
    }

    private void drawFrame(Canvas canvas) {
        engine.clientTick(); engine.graphicsTick(); engine.getRaster().blitTo(canvas);
    }

    private static final class Config {
        static int GAME_WIDTH_SAFE() { return 765; }
        static int GAME_HEIGHT_SAFE() { return 503; }
    }

    private class RenderThread extends Thread {
        private final SurfaceHolder holder;
        private volatile boolean running;
        RenderThread(SurfaceHolder h) { holder = h; setName("anubis-raster"); setPriority(Thread.NORM_PRIORITY + 1); }
        void setRunning(boolean r) { running = r; }

        @Override public void run() {
            while (running) {
                Canvas canvas = null;
                try {
                    // lockCanvas can return null, and then the frame is skipped; the finally block
                    // unlocks only a canvas that was actually locked.
                    canvas = holder.lockCanvas();
                    if (canvas != null) { synchronized (holder) { drawFrame(canvas); } }
                } finally {
                    if (canvas != null) holder.unlockCanvasAndPost(canvas);
                }
                try {
                    // An interrupt during the 2 ms pause ends the thread at once.
                    Thread.sleep(2L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
