package com.valnenia.gamecore.stub;

/** Constants for the AWT replacement path; not instantiable. */
public final class AwtStubs {
    private AwtStubs() {}

    /**
     * Fixed at false at compile time.
     */
    public static final boolean RUNELITE_HD_ENABLED = false;

    /** Class name of the raster provider used in place of AWT. */
    public static final String REPLACEMENT = "com.valnenia.gamecore.raster.AndroidRasterProvider";
}
