package com.client.features.settings;

/** Stand-in for the desktop game client's saved settings; brightness 0 means never set. */
public final class Preferences {
    private static final Preferences INSTANCE = new Preferences();

    public double brightness;
    public boolean resized;
    public boolean fixed = true;

    public static Preferences getPreferences() {
        return INSTANCE;
    }
}
