package com.client.graphics.interfaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the desktop game client's interface definitions: size and child placement. */
public final class RSInterface {
    public static final Map<Integer, RSInterface> interfaceCache = new ConcurrentHashMap<>();

    public int width;
    public int height;
    public int[] children;
    public int[] childX;
    public int[] childY;
}
