package com.client;

/** Stand-in for the desktop game client's build flags; the host sets them before init. */
public final class Configuration {
    public static boolean LOCALHOST;
    public static boolean developerMode;
    public static boolean dumpDataLists;

    private Configuration() {
    }
}
