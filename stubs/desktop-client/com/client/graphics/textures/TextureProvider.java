package com.client.graphics.textures;

/** Stand-in for the desktop game client's texture loader: only the texture size it loads at. */
public final class TextureProvider {
    private int textureSize = 64;

    public void setTextureSize(int size) {
        textureSize = size;
    }
}
