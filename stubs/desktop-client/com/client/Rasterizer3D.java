package com.client;

import com.client.graphics.textures.TextureProvider;

/** Stand-in for the desktop game client's 3D rasterizer: brightness, memory mode, textures. */
public final class Rasterizer3D {
    public static boolean lowMem;
    public static TextureProvider textureLoader = new TextureProvider();
    /** Gamma the client's colours are drawn with. */
    public static double brightness = 0.8;

    private Rasterizer3D() {
    }

    public static void setBrightness(double value) {
        brightness = value;
    }
}
