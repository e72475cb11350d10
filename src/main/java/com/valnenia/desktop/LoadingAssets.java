/*
 * Loads /background.png from the classpath into a Sprite on first use and caches it in a public
 * static field; a missing resource or failed decode returns null and leaves the cache empty, so
 * the next call retries.
 */
package com.valnenia.desktop;

import com.client.Client;
import com.client.Sprite;

import java.io.InputStream;

import javax.imageio.ImageIO;

/** Lazily loaded loading-screen background. */
public final class LoadingAssets {
    public static Sprite background;

    private LoadingAssets() {
    }

    public static Sprite get() {
        if (background != null) {
            return background;
        }
        try (InputStream in = Client.class.getResourceAsStream("/background.png")) {
            if (in == null) return null;
            background = new Sprite(ImageIO.read(in));
            return background;
        } catch (Exception e) {
            return null;
        }
    }
}
