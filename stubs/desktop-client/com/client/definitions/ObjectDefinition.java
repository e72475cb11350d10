package com.client.definitions;

/** Stand-in for the desktop game client's object definitions: only their memory mode flag. */
public final class ObjectDefinition {
    public static boolean lowMem;

    private ObjectDefinition() {
    }
}
