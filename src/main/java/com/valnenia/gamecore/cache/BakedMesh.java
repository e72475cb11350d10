package com.valnenia.gamecore.cache;

import com.valnenia.gamecore.scene.Model;

/** An object's baked mesh, ready to draw. */
public final class BakedMesh {
    /**
     * Held as given, so every caller of this mesh shares one Model.
     */
    public final Model model;

    public BakedMesh(Model model) {
        this.model = model;
    }
}
