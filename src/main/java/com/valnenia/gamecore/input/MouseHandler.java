/*
 * Keeps mouse state in static fields that touch input writes and the game tick reads. Inject
 * methods set the pointer and store the button in clickMode1 (1 for left, 2 for right);
 * consumeClickForTick moves it into MouseHandler_lastButton and clears it, so each click is seen
 * by exactly one tick. If two clicks arrive before a tick, only the later one survives. clickMode2
 * keeps the button until injectRelease clears it.
 */
package com.valnenia.gamecore.input;

/** RS2 MouseHandler mirror — touch maps to same primitives. */
public final class MouseHandler {
  public static final MouseHandler instance = new MouseHandler();

  public static int MouseHandler_x;
  public static int MouseHandler_y;
  public static int MouseHandler_lastPressedX;
  public static int MouseHandler_lastPressedY;
  public static int MouseHandler_lastButton;
  /**
   * Reset to 0 by every injected move or click and incremented once per tick, so it counts ticks
   * since the last input.
   */
  public static int idleCycles;

  public int clickMode1;
  public int clickMode2;

  private MouseHandler() {}

  public static void injectMove(int x, int y) {
    MouseHandler_x = x;
    MouseHandler_y = y;
    idleCycles = 0;
  }

  public static void injectLeftClick(int x, int y) {
    MouseHandler_x = x;
    MouseHandler_y = y;
    MouseHandler_lastPressedX = x;
    MouseHandler_lastPressedY = y;
    instance.clickMode1 = 1;
    instance.clickMode2 = 1;
    idleCycles = 0;
  }

  public static void injectRightClick(int x, int y) {
    MouseHandler_x = x;
    MouseHandler_y = y;
    MouseHandler_lastPressedX = x;
    MouseHandler_lastPressedY = y;
    instance.clickMode1 = 2;
    instance.clickMode2 = 2;
    idleCycles = 0;
  }

  public static void injectRelease() {
    // Only the held state is cleared; a click not yet consumed by a tick is kept.
    instance.clickMode2 = 0;
  }

  public static void consumeClickForTick() {
    MouseHandler_lastButton = instance.clickMode1;
    instance.clickMode1 = 0;
    idleCycles++;
  }

  public static boolean wasLeftClick() {
    return MouseHandler_lastButton == 1;
  }

  public static boolean wasRightClick() {
    return MouseHandler_lastButton == 2;
  }
}
