package com.valnenia.mobile.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.valnenia.desktop.MobileHudLayout;
import com.client.Client;
import com.client.SceneGraph;
import com.client.engine.impl.MouseHandler;

/**
 * Orchestrates all touch input for the Android client.
 *
 * <p>Decides which surface owns a gesture (where did this finger start?) and
 * turns it into injected mouse events for the engine. Pinch zoom is fed to
 * the engine as mouse wheel steps and pinch panning as wheel drags.
 */
public final class MobileTouchController {

	public interface Host {
		/** Map a raw view coordinate to canvas coordinates (scale/letterbox). */
		int[] toCanvas(float rawX, float rawY);

		/** Open the on-screen keyboard / text entry. */
		void showKeyboard();

		/** Dismiss the on-screen keyboard. */
		void hideKeyboard();
	}

	private enum Owner { NONE, UI, WORLD }

	// --- gesture parameters --------------------------------------------
	private static final long LONG_PRESS_MS = 480;
	private static final int TAP_SLOP_PX = 22;

	private final Host host;
	private final ScaleGestureDetector scaleGestures;
	private final Runnable longPressRunnable;

	// --- gesture ownership ----------------------------------------------
	private Owner owner = Owner.NONE;
	private int activePointerId = -1;
	private float downX;
	private float downY;
	private boolean movedPastSlop;
	private boolean cameraDragging;
	private boolean widgetDragging;
	private boolean longPressPosted;
	private boolean gestureConsumed;

	/**
	 * How the current widget gesture is delivered to the engine's mouse
	 * handler. Raw drag passes canvas coordinates through unchanged; the chat
	 * drag uses {@link MobileHudLayout#clampToChat}. The other widget kinds
	 * remap raw motions into the scaled HUD layer.
	 */
	private boolean rawDrag;
	private boolean chatDrag;

	/** Gameplay panel drag — uses HUD remap. */
	private boolean panelDrag;

	/** Minimap drag — uses minimap remap. */
	private boolean mapDrag;

	/** Main interface drag (HUD widget space). */
	private boolean ifaceDrag;
	private boolean pinchPan;

	public MobileTouchController(Context context, View view, Host host) {
		this.host = host;
		this.longPressRunnable = () -> onLongPress(view);
		this.scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			private float lastFocusX;
			private float lastFocusY;

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Pinch is only honoured for gestures that started in the world. Returning false
				// lets HUD gestures ignore the detector.
				if (owner != Owner.WORLD) {
					return false;
				}
				cancelLongPress(view);
				abortClick();
				gestureConsumed = true;
				pinchPan = true;
				lastFocusX = detector.getFocusX();
				lastFocusY = detector.getFocusY();
				MouseHandler.suppressLeftClicks(500);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (owner != Owner.WORLD) {
					return false;
				}
				float factor = detector.getScaleFactor();
				// Scale factors between 0.99 and 1.01 are ignored so that a steady two-finger pan
				// does not also zoom. Each onScale call emits at most one wheel step, and
				// spreading the fingers (factor > 1) sends -1.
				if (Math.abs(factor - 1f) >= 0.010f) {
					MouseHandler.suppressLeftClicks(500);
					// Pinch zoom maps to single mouse wheel steps.
					MouseHandler.injectWheel(factor > 1f ? -1 : 1);
				}
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				panCamera(lastFocusX, lastFocusY, focusX, focusY);
				lastFocusX = focusX;
				lastFocusY = focusY;
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				MouseHandler.suppressLeftClicks(500);
				gestureConsumed = true;
			}
		});
	}

	/** Entry point from the {@code View.OnTouchListener}. */
	public boolean onTouch(View view, MotionEvent event) {
		// The scale detector must see every event, even outside the world, so its pinch state
		// stays in sync. While a pinch is running, the single-finger logic below is skipped
		// completely.
		scaleGestures.onTouchEvent(event);

		if (scaleGestures.isInProgress()) {
			MouseHandler.suppressLeftClicks(500);
			return true;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				activePointerId = event.getPointerId(0);
				downX = event.getX();
				downY = event.getY();
				movedPastSlop = false;
				cameraDragging = false;
				widgetDragging = false;
				rawDrag = false;
				chatDrag = false;
				panelDrag = false;
				pinchPan = false;
				// A finger landing while left clicks are still suppressed counts
				// as an already consumed gesture.
				gestureConsumed = MouseHandler.isLeftClickSuppressed();

				int[] g = host.toCanvas(downX, downY);
				// Drop any pending clicks before this finger owns the surface.
				MouseHandler.injectClearClicks();
				cancelLongPress(view);
				// Ownership is fixed by where the finger lands and is not re-evaluated during the
				// gesture. It returns to NONE only in reset().
				owner = classify(g[0], g[1]);

				if (owner == Owner.UI) {
					if (beginWidgetPress(g[0], g[1])) {
						if (MobileHudLayout.modalOpen()) {
							// Modal panels were already pressed raw; drag from here on.
							widgetDragging = true;
						} else {
							// Report the current finger position and wait for a
							// possible long press.
							moveWidget(g[0], g[1]);
							// The long press is only armed when the widget press succeeded and no
							// modal is open. cancelLongPress removes it on movement, a second
							// finger or lift.
							view.postDelayed(longPressRunnable, LONG_PRESS_MS);
							longPressPosted = true;
						}
					}
				} else if (owner == Owner.WORLD) {
					MouseHandler.injectMove(g[0], g[1]);
					view.postDelayed(longPressRunnable, LONG_PRESS_MS);
					longPressPosted = true;
				}
				return true;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				// Any second finger cancels the long press, whoever owns the gesture.
				cancelLongPress(view);
				if (owner == Owner.WORLD) {
					abortClick();
					gestureConsumed = true;
					// A second finger in the world starts a pinch, never a click.
					pinchPan = true;
					MouseHandler.suppressLeftClicks(500);
				}
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				if (activePointerId < 0 || owner == Owner.NONE) {
					return true;
				}
				int pointer = event.findPointerIndex(activePointerId);
				if (pointer < 0) {
					return true;
				}
				float x = event.getX(pointer);
				float y = event.getY(pointer);
				float dx = x - downX;
				float dy = y - downY;
				int[] g = host.toCanvas(x, y);

				if (owner == Owner.UI) {
					// Squared distances are compared to avoid a square root. The slop is in raw
					// view pixels because dx and dy come before toCanvas, so 22 px means a 484
					// threshold.
					if (!movedPastSlop && dx * dx + dy * dy > TAP_SLOP_PX * TAP_SLOP_PX) {
						movedPastSlop = true;
						cancelLongPress(view);
						// A drag that starts after a long press has already fired, or after
						// suppression, sends no press. The widget then only receives moves.
						if (!widgetDragging && !gestureConsumed) {
							// Start the widget drag at the original touch point.
							pressWidget(downCanvasX(), downCanvasY(), false);
							widgetDragging = true;
						}
					}
					if (widgetDragging) {
						dragWidget(g[0], g[1]);
					} else {
						moveWidget(g[0], g[1]);
					}
				} else {
					// WORLD
					if (!movedPastSlop && dx * dx + dy * dy > TAP_SLOP_PX * TAP_SLOP_PX) {
						movedPastSlop = true;
						cancelLongPress(view);
						abortClick();
						// A single-finger world pan is a middle-button camera drag,
						// keeping the left button idle.
						MouseHandler.injectMiddlePress(g[0], g[1]);
						cameraDragging = true;
						gestureConsumed = true;
						MouseHandler.suppressLeftClicks(300);
					}
					if (cameraDragging) {
						MouseHandler.injectCameraDrag(g[0], g[1]);
					} else {
						MouseHandler.injectMove(g[0], g[1]);
					}
				}
				return true;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				cancelLongPress(view);
				// If the tracked pointer is gone from the event, the first pointer's position is
				// used as the lift point.
				int pointer = activePointerId >= 0 ? event.findPointerIndex(activePointerId) : 0;
				if (pointer < 0) {
					pointer = 0;
				}
				int[] down = host.toCanvas(downX, downY);
				int[] g = host.toCanvas(event.getX(pointer), event.getY(pointer));
				// CANCEL never counts as a tap, even without movement. Suppression that is still
				// active at lift also vetoes the tap.
				boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP
						&& !movedPastSlop && !gestureConsumed
						&& !MouseHandler.isLeftClickSuppressed();

				if (owner == Owner.UI) {
					if (widgetDragging) {
						MouseHandler.injectRelease();
					} else if (tap) {
						// A UI tap is routed using the down position rather than the lift
						// position, so slight finger drift stays on the pressed widget.
						handleUiTap(down[0], down[1]);
					} else if (!gestureConsumed) {
						MouseHandler.injectClearClicks();
					}
					if (tap && MobileHudLayout.isChat(down[0], down[1])
							&& MobileHudLayout.wantsKeyboard(down[0], down[1])) {
						host.showKeyboard();
					} else if (tap) {
						host.hideKeyboard();
					}
					clearWalk();
				} else {
					// Both a one-finger camera drag and a pinch end here. The clear and the short
					// suppression swallow the click the engine would otherwise see on lift.
					if (cameraDragging || pinchPan) {
						// Release the camera drag, then absorb the lift click so it
						// cannot become a walk command.
						MouseHandler.injectMiddleRelease();
						MouseHandler.injectClearClicks();
						MouseHandler.suppressLeftClicks(250);
					} else if (tap && owner == Owner.WORLD) {
						// A world tap is a plain left click at the lift position.
						MouseHandler.injectPress(g[0], g[1], false);
						MouseHandler.injectRelease();
					} else {
						MouseHandler.injectClearClicks();
					}
				}
				reset();
				return true;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------
	// Ownership classification & widget interaction
	// ------------------------------------------------------------------

	/** Decide whether a touch belongs to the HUD or to the world. */
	private Owner classify(int x, int y) {
		return MobileHudLayout.blocksWorld(x, y) ? Owner.UI : Owner.WORLD;
	}

	/** Begin pressing a HUD widget, remapping into scaled native-layer coords. */
	private boolean beginWidgetPress(int x, int y) {
		// The order of checks matters. An open modal takes every press raw. Chat is tested before
		// the main interface. The rail returns false before the panel check, so rail touches press
		// nothing.
		if (MobileHudLayout.modalOpen()) {
			rawDrag = true;
			MouseHandler.injectPress(x, y, false);
			return true;
		}
		if (MobileHudLayout.isChat(x, y)) {
			chatDrag = true;
			return true;
		}
		if (MobileHudLayout.isMainInterface(x, y)) {
			ifaceDrag = true;
			// When the interface mapping is null, ifaceDrag stays set and classification falls
			// through to the checks below.
			if (MobileHudLayout.toInterface(x, y) != null) {
				return true;
			}
		}
		if (MobileHudLayout.isRail(x, y)) {
			return false;
		}
		// The panel counts as pressed only when the point maps into panel space.
		if (MobileHudLayout.isPanel(x, y)) {
			panelDrag = true;
			return MobileHudLayout.toPanel(x, y) != null;
		}
		if (MobileHudLayout.isMinimap(x, y)) {
			mapDrag = true;
			return true;
		}
		if (MobileHudLayout.coversInterface(x, y)) {
			// Anything else covered by an interface is passed through raw.
			rawDrag = true;
			return true;
		}
		return false;
	}

	private void dragWidget(int x, int y) {
		if (rawDrag) {
			MouseHandler.injectDrag(x, y);
			return;
		}
		if (chatDrag) {
			int[] mapped = MobileHudLayout.clampToChat(x, y);
			// A null mapping drops this drag step instead of sending unmapped coordinates.
			if (mapped != null) MouseHandler.injectDrag(mapped[0], mapped[1]);
			return;
		}
		if (panelDrag) {
			int[] mapped = MobileHudLayout.clampToPanel(x, y);
			if (mapped != null) MouseHandler.injectDrag(mapped[0], mapped[1]);
			return;
		}
		if (mapDrag) {
			int[] mapped = MobileHudLayout.toMinimap(x, y);
			MouseHandler.injectDrag(mapped[0], mapped[1]);
			return;
		}
		if (ifaceDrag) {
			int[] mapped = MobileHudLayout.clampToInterface(x, y);
			if (mapped != null) MouseHandler.injectDrag(mapped[0], mapped[1]);
			return;
		}
		// Reached only when no routing flag is set. The coordinates pass through unchanged.
		MouseHandler.injectDrag(x, y);
	}

	private void handleUiTap(int x, int y) {
		if (MobileHudLayout.isChat(x, y)) {
			int[] mapped = MobileHudLayout.toChat(x, y);
			MouseHandler.injectPress(mapped[0], mapped[1], false);
			MouseHandler.injectRelease();
			clearWalk();
			return;
		}
		if (MobileHudLayout.isMainInterface(x, y)) {
			int[] mapped = MobileHudLayout.toInterface(x, y);
			if (mapped != null) {
				MouseHandler.injectPress(mapped[0], mapped[1], false);
				MouseHandler.injectRelease();
			}
			clearWalk();
			return;
		}
		// A tab switch is handled by the layout itself, so pending engine clicks are cleared
		// instead of clicking.
		if (MobileHudLayout.activateTab(x, y)) {
			MouseHandler.injectClearClicks();
			clearWalk();
			return;
		}
		if (MobileHudLayout.isPanel(x, y)) {
			int[] mapped = MobileHudLayout.toPanel(x, y);
			if (mapped != null) {
				MouseHandler.injectPress(mapped[0], mapped[1], false);
				MouseHandler.injectRelease();
			}
			clearWalk();
			return;
		}
		if (MobileHudLayout.isMinimap(x, y)) {
			int[] mapped = MobileHudLayout.toMinimap(x, y);
			MouseHandler.injectPress(mapped[0], mapped[1], false);
			MouseHandler.injectRelease();
			clearWalk();
			return;
		}
		if (MobileHudLayout.modalOpen() || MobileHudLayout.coversInterface(x, y)) {
			MouseHandler.injectPress(x, y, false);
			MouseHandler.injectRelease();
			clearWalk();
			return;
		}
		MouseHandler.injectClearClicks();
		clearWalk();
	}

	/** Long-press fired before any movement — right-click at the touch point. */
	private void onLongPress(View view) {
		longPressPosted = false;
		// The long press runs on the view's handler and may fire after a move, pinch or lift.
		// These guards make a late callback a no-op.
		if (activePointerId < 0 || movedPastSlop || gestureConsumed || scaleGestures.isInProgress()) {
			return;
		}
		int[] g = host.toCanvas(downX, downY);
		Owner at = classify(g[0], g[1]);
		// The point is reclassified at fire time because the HUD layout may have changed since the
		// finger went down.
		if (owner != Owner.WORLD) {
			// Non-world finger: right-click through the widget routing, unless the point now lies
			// in the world.
			if (at != Owner.WORLD) {
				MouseHandler.injectClearClicks();
				pressWidget(g[0], g[1], true);
				MouseHandler.injectRelease();
				gestureConsumed = true;
			}
			return;
		}
		// World finger: right-click through the widget routing, unless the point is on the HUD.
		if (at != Owner.UI) {
			MouseHandler.injectClearClicks();
			pressWidget(g[0], g[1], true);
			MouseHandler.injectRelease();
			gestureConsumed = true;
		}
	}

	private void pressWidget(int x, int y, boolean right) {
		if (rawDrag) {
			MouseHandler.injectPress(x, y, right);
			return;
		}
		if (chatDrag) {
			int[] mapped = MobileHudLayout.toChat(x, y);
			if (mapped != null) MouseHandler.injectPress(mapped[0], mapped[1], right);
			return;
		}
		if (panelDrag) {
			int[] mapped = MobileHudLayout.toPanel(x, y);
			if (mapped != null) MouseHandler.injectPress(mapped[0], mapped[1], right);
			return;
		}
		if (mapDrag) {
			int[] mapped = MobileHudLayout.toMinimap(x, y);
			MouseHandler.injectPress(mapped[0], mapped[1], right);
			return;
		}
		if (ifaceDrag) {
			int[] mapped = MobileHudLayout.toInterface(x, y);
			if (mapped != null) MouseHandler.injectPress(mapped[0], mapped[1], right);
			return;
		}
		MouseHandler.injectPress(x, y, right);
	}

	private void moveWidget(int x, int y) {
		if (rawDrag) {
			MouseHandler.injectMove(x, y);
			return;
		}
		if (chatDrag) {
			int[] mapped = MobileHudLayout.toChat(x, y);
			if (mapped != null) MouseHandler.injectMove(mapped[0], mapped[1]);
			return;
		}
		if (panelDrag) {
			int[] mapped = MobileHudLayout.toPanel(x, y);
			if (mapped != null) MouseHandler.injectMove(mapped[0], mapped[1]);
			return;
		}
		if (mapDrag) {
			int[] mapped = MobileHudLayout.toMinimap(x, y);
			MouseHandler.injectMove(mapped[0], mapped[1]);
			return;
		}
		if (ifaceDrag) {
			int[] mapped = MobileHudLayout.toInterface(x, y);
			if (mapped != null) MouseHandler.injectMove(mapped[0], mapped[1]);
			return;
		}
		MouseHandler.injectMove(x, y);
	}

	// ------------------------------------------------------------------
	// Camera (world pan)
	// ------------------------------------------------------------------

	/** Compute a drag delta from a focus move and forward it as a wheel drag. */
	private void panCamera(float fromX, float fromY, float toX, float toY) {
		int[] a = host.toCanvas(fromX, fromY);
		int[] b = host.toCanvas(toX, toY);
		// The delta is from minus to, so the camera moves against the finger motion. If the focus
		// moves from canvas (100,200) to (110,190), then dx=-10 and dy=10, and the call receives
		// (-10,-10) because dy is negated again.
		int dx = a[0] - b[0];
		int dy = a[1] - b[1];
		if (dx == 0 && dy == 0) {
			return;
		}
		// Engine failures during a pan are swallowed so that one bad frame cannot break touch
		// handling. Nothing is sent while there is no client instance.
		try {
			if (Client.instance != null) {
				Client.instance.mouseWheelDragged(dx, -dy);
			}
		} catch (Throwable ignored) {
		}
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	private int downCanvasX() {
		int[] g = host.toCanvas(downX, downY);
		return g[0];
	}

	private int downCanvasY() {
		int[] g = host.toCanvas(downX, downY);
		return g[1];
	}

	private void abortClick() {
		MouseHandler.injectClearClicks();
		widgetDragging = false;
	}

	private void clearWalk() {
		// Errors while clearing the walk target are ignored. Clearing it keeps UI taps from also
		// leaving a pending world walk.
		try {
			SceneGraph.clickedTileX = -1;
		} catch (Throwable ignored) {
		}
	}

	private void cancelLongPress(View view) {
		if (longPressPosted) {
			view.removeCallbacks(longPressRunnable);
			longPressPosted = false;
		}
	}

	/**
	 * This runs after every UP or CANCEL, so the next ACTION_DOWN starts without routing flags.
	 */
	private void reset() {
		owner = Owner.NONE;
		activePointerId = -1;
		movedPastSlop = false;
		cameraDragging = false;
		widgetDragging = false;
		rawDrag = false;
		chatDrag = false;
		panelDrag = false;
		mapDrag = false;
		ifaceDrag = false;
		gestureConsumed = false;
		pinchPan = false;
	}
}
