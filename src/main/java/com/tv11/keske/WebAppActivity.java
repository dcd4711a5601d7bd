package com.tv11.keske;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor web app with the ExoPlayer and NativeBridge plugins. Back is routed through
 * NativeBridge, the D-pad and centre through the TV focus helper, other keys get the default.
 */
public class WebAppActivity extends BridgeActivity {
    private static final String TAG = "WebAppActivity";

    private NativeBridge nativeBridge;
    AndroidTVFocusManager focusManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ExoPlayerPlugin.class);
        registerPlugin(NativeBridge.class);
        super.onCreate(savedInstanceState);

        nativeBridge = (NativeBridge) bridge.getPlugin("NativeBridge").getInstance();
        focusManager = new AndroidTVFocusManager(this, bridge.getWebView(), nativeBridge);
        focusManager.requestFocus();
        Log.d(TAG, "🌐 Web app loaded with ExoPlayer and NativeBridge plugins");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && nativeBridge.handleBackPress()) {
            return true;
        }
        return focusManager.handleKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
