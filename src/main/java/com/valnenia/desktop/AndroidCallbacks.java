package com.valnenia.desktop;

import net.runelite.api.events.AccountHashChanged;
import net.runelite.api.hooks.Callbacks;

/**
 * The client's hooks on a phone: frames go to the screen, pending brightness and chat submits are
 * applied once per cycle, and login switches the canvas to the phone's in-game layout.
 */
public final class AndroidCallbacks implements Callbacks {

    @Override
    public void post(Object event) {
        // The account hash changes when a login completes.
        if (event instanceof AccountHashChanged) {
            MobileClientTweaks.applyAfterLogin();
        }
    }

    @Override
    public void clientMainLoop() {
        // Drained on every loop pass, so brightness and chat changes queued elsewhere take effect
        // inside the client loop.
        MobileBrightness.drain();
        MobileChatBridge.drainPending();
    }

    @Override
    public void drawFrame(int[] pixels, int width, int height) {
        FramePresenter presenter = FramePresenter.get();
        // With no presenter yet, the frame is dropped, not kept.
        if (presenter != null) {
            presenter.present(pixels, width, height);
        }
    }
}
