package com.client;

import anubis.awt.image.BufferedImage;

/** Stand-in for the desktop game client's sprite: ARGB pixels and their size. */
public final class Sprite {
    public final int[] pixels;
    public final int subWidth;
    public final int subHeight;

    public Sprite(BufferedImage image) {
        subWidth = image.getWidth();
        subHeight = image.getHeight();
        pixels = image.getRGB(0, 0, subWidth, subHeight, null, 0, subWidth);
    }
}
