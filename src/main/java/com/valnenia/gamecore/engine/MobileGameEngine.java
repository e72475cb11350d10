/*
 * Drives the game on a touch device: clientTick handles input and actions, graphicsTick draws the
 * scene and UI at most 30 times a second, and the touch handlers turn screen touches into buffer
 * coordinates. Touches are injected into MouseHandler, and clientTick latches them with
 * consumeClickForTick before processGameLoop reads the latched button, so a click acts only on the
 * next tick after it arrives. Drags that start outside the UI panel turn into camera rotation and
 * pitch, and pinches into zoom. Scene picks and inventory hits are reported to the ActionListener
 * set by the host, which performs the actual game actions.
 */
package com.valnenia.gamecore.engine;

import com.valnenia.gamecore.cache.RegionStore;
import com.valnenia.gamecore.input.MouseHandler;
import com.valnenia.gamecore.raster.AndroidRasterProvider;
import com.valnenia.gamecore.raster.Rasterizer2D;
import com.valnenia.gamecore.raster.Rasterizer3D;
import com.valnenia.gamecore.scene.SceneGraph;
import com.valnenia.gamecore.scene.WorldSnapshot;
import com.valnenia.gamecore.ui.GameUiRenderer;
import com.valnenia.gamecore.util.AppLog;

/** Main loop: client tick, frame-capped rendering and touch dispatch. */
public final class MobileGameEngine {
   private final SceneGraph scene = new SceneGraph();
   private final GameUiRenderer ui = new GameUiRenderer();
   /**
    * The draw buffer is fixed at 765 by 503; touch coordinates are mapped into this size whatever
    * the view size.
    */
   private final AndroidRasterProvider raster = new AndroidRasterProvider(765, 503);

   private long lastFrameNanos;
   /**
    * 33,333,333 ns between frames, a 30 fps cap.
    */
   private final long frameIntervalNanos = 1_000_000_000L / 30L;

   private WorldSnapshot world;
   private ActionListener actions;
   private int lastDragX = -1;
   private int lastDragY = -1;
   private boolean wearMode;

   /**
    * Callbacks the host implements to carry out actions chosen by taps on the world or the
    * inventory.
    */
   public interface ActionListener {
      void examine(String examine);

      void openBank();

      void useInventory(int slot, int itemId);

      void attackNpc(int npcIndex);

      void walkTo(int localX, int localY);

      void showContextMenu(SceneGraph.PickResult pick);

      void wearInventory(int slot, int itemId);
   }

   public AndroidRasterProvider getRaster() {
      return raster;
   }

   public SceneGraph getScene() {
      return scene;
   }

   public GameUiRenderer getUi() {
      return ui;
   }

   public void setWorld(WorldSnapshot snapshot) {
      this.world = snapshot;
   }

   public void setActionListener(ActionListener listener) {
      this.actions = listener;
   }

   public void setWearMode(boolean wearMode) {
      this.wearMode = wearMode;
   }

   public boolean isWearMode() {
      return wearMode;
   }

   public void toggleInventory() {
      ui.toggle();
      scene.setShowInventory(ui.isVisible());
   }

   public void onCacheReady() {
      scene.setCacheReady(true);
      // Marks the region loader ready; regions still load on demand through RegionStore.peek.
      RegionStore.get().startBackgroundLoader();
      AppLog.i("Map", "Baked map mode ON (no Js5)");
   }

   public void resizeRaster(int width, int height) {
      // The requested size is ignored; the buffer is only brought back to 765 by 503.
      if (raster.width != 765 || raster.height != 503) {
         raster.resize(765, 503);
      }
   }

   /** Simulation tick — input + logic only. */
   public void clientTick() {
      MouseHandler.consumeClickForTick();
      processGameLoop();
   }

   /** 30 Hz present — rasterize scene + UI. */
   public void graphicsTick() {
      long now = System.nanoTime();
      // The first call always draws because lastFrameNanos starts at 0; later calls within 33 ms
      // of the last drawn frame return without drawing.
      if (lastFrameNanos != 0 && now - lastFrameNanos < frameIntervalNanos) {
         return;
      }
      lastFrameNanos = now;
      try {
         raster.setRaster();
         Rasterizer3D.useViewport();
         scene.render(world);
         ui.render(world);
      } catch (Throwable t) {
         AppLog.e("Gfx", "graphicsTick failed", t);
         try {
            Rasterizer2D.clear(0x401010);
            Rasterizer2D.drawString("GFX ERROR — copy logs", 8, 20, 0xffffff);
         } catch (Throwable ignored) {
         }
      }
   }

   public void handleTouchDown(float viewX, float viewY, int viewW, int viewH, boolean longPress) {
      int[] buf = raster.mapTouchToBuffer(viewX, viewY, viewW, viewH);
      lastDragX = buf[0];
      lastDragY = buf[1];
      // A long press is treated as a right click, a short tap as a left click.
      if (longPress) {
         MouseHandler.injectRightClick(buf[0], buf[1]);
      } else {
         MouseHandler.injectLeftClick(buf[0], buf[1]);
      }
   }

   public void handleTouchMove(float viewX, float viewY, int viewW, int viewH) {
      int[] buf = raster.mapTouchToBuffer(viewX, viewY, viewW, viewH);
      MouseHandler.injectMove(buf[0], buf[1]);
      // Moving over the UI panel only moves the drag anchor, so the camera does not turn while the
      // finger is on the panel.
      if (ui.hitTestPanel(buf[0], buf[1])) {
         lastDragX = buf[0];
         lastDragY = buf[1];
         return;
      }
      // A -1 anchor means no touch is down yet; the first move only sets the anchor.
      if (lastDragX < 0) {
         lastDragX = buf[0];
         lastDragY = buf[1];
         return;
      }
      int dx = buf[0] - lastDragX;
      int dy = buf[1] - lastDragY;
      // Each axis updates its anchor only when it moves by more than one pixel, so small moves add
      // up until they pass the threshold; dx=5 turns the camera by 15.
      if (Math.abs(dx) > 1) {
         scene.getCamera().rotate(dx * 3);
         lastDragX = buf[0];
      }
      if (Math.abs(dy) > 1) {
         scene.getCamera().adjustPitch(dy);
         lastDragY = buf[1];
      }
   }

   public void handleTouchUp() {
      MouseHandler.injectRelease();
      lastDragX = -1;
      lastDragY = -1;
   }

   public void handlePinchZoom(float scaleDelta) {
      // The zoom step is the negated scale change times 40, e.g. 0.5 gives -20.
      scene.getCamera().adjustZoom((int) (-scaleDelta * 40));
   }

   /**
    * Handles one latched click: inventory slots first, then the rest of the panel, then the 3D
    * scene.
    */
   private void processGameLoop() {
      if (!MouseHandler.wasLeftClick() && !MouseHandler.wasRightClick()) {
         return;
      }
      if (world == null || !world.hasPosition() || actions == null) {
         return;
      }
      int bx = MouseHandler.MouseHandler_lastPressedX;
      int by = MouseHandler.MouseHandler_lastPressedY;

      int slot = ui.hitTestSlot(bx, by);
      // A tap on a slot is consumed even when the slot is empty or its id is 0, so it never falls
      // through to the scene.
      if (slot >= 0) {
         WorldSnapshot.InvSlot[] inv = world.getInventory();
         if (inv != null && slot < inv.length && inv[slot] != null && inv[slot].id > 0) {
            if (wearMode) {
               actions.wearInventory(slot, inv[slot].id);
            } else {
               actions.useInventory(slot, inv[slot].id);
            }
         }
         return;
      }

      if (ui.hitTestPanel(bx, by)) {
         return;
      }

      SceneGraph.PickResult pick = scene.pick(bx, by, world);
      if (pick == null) {
         return;
      }

      // A right click on the scene only opens the context menu and never walks.
      if (MouseHandler.wasRightClick()) {
         actions.showContextMenu(pick);
         return;
      }

      // NPC picks with index 0 or less fall to the last branch and are treated as a walk to the
      // tile.
      if (pick.kind == SceneGraph.PickResult.Kind.NPC && pick.npcIndex > 0) {
         actions.attackNpc(pick.npcIndex);
         scene.setDestination(pick.tileX, pick.tileY);
      } else if (pick.kind == SceneGraph.PickResult.Kind.OBJECT) {
         scene.setDestination(pick.tileX, pick.tileY);
         actions.walkTo(pick.tileX, pick.tileY);
      } else {
         scene.setDestination(pick.tileX, pick.tileY);
         actions.walkTo(pick.tileX, pick.tileY);
      }
   }
}
