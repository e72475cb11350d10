package com.client.graphics.interfaces.impl;

import com.client.features.settings.Preferences;

/** Stand-in for the desktop game client's settings tab: its brightness slider. */
public final class SettingsTabWidget {
    public static final Slider brightnessSlider = new Slider();

    private SettingsTabWidget() {
    }

    /** The slider writes its value to the saved brightness. */
    public static final class Slider {
        public void setValue(double value) {
            Preferences.getPreferences().brightness = value;
        }
    }
}
