package com.valnenia.mobile.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valnenia.desktop.DesktopClientBootstrap;

/**
 * Desktop mode: the desktop game client runs full screen in a {@link DesktopSurfaceView}.
 */
public class DesktopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DesktopSurfaceView view = new DesktopSurfaceView(this, null);
        setContentView(view);
        view.startClient(this);
    }

    @Override
    protected void onDestroy() {
        // A recreate such as a rotation keeps the client running; only a real finish stops it.
        if (isFinishing()) {
            DesktopClientBootstrap.shutdown();
        }
        super.onDestroy();
    }
}
