package com.client.graphics.interfaces.impl;

import com.client.Client;
import com.client.graphics.interfaces.RSInterface;

/** Stand-in for the desktop game client's interface loader: one plain interface per tab. */
public final class Interfaces {
    /** Tab t gets interface id FIRST_TAB_INTERFACE + t. */
    public static final int FIRST_TAB_INTERFACE = 3900;

    private Interfaces() {
    }

    public static void loadInterfaces() {
        for (int tab = 0; tab < Client.tabInterfaceIDs.length; tab++) {
            RSInterface iface = new RSInterface();
            iface.width = 190;
            iface.height = 261;
            iface.children = new int[0];
            iface.childX = new int[0];
            iface.childY = new int[0];
            RSInterface.interfaceCache.put(FIRST_TAB_INTERFACE + tab, iface);
            Client.tabInterfaceIDs[tab] = FIRST_TAB_INTERFACE + tab;
        }
    }
}
