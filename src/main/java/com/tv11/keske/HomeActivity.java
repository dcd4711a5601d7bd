/*
 * Serves as the remote-driven entry screen. onCreate first checks the stored login state. If the
 * user is logged in, it forwards to RealProgramActivity and finishes without inflating a layout.
 * Otherwise it shows two buttons: Live opens LiveStreamActivity and VIP opens RealLoginActivity.
 * The focus listeners keep currentFocusedButton up to date, and onKeyDown relies on it to move
 * focus and to click. For that reason setupNavigation must run after initViews has bound the
 * buttons.
 */
package com.tv11.keske;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";
    private Button liveButton, vipButton;
    /**
     * Holds the last button that gained focus and is never cleared on blur. It stays null until
     * the posted initial focus request lands, so an Enter pressed before then does nothing.
     */
    private View currentFocusedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "🏠 HomeActivity started");
        
        // Check if user is already logged in
        if (isUserLoggedIn()) {
            Log.d(TAG, "🔐 User already logged in, redirecting to programs");
            startActivity(new Intent(this, RealProgramActivity.class));
            finish();
            // Returning here skips setContentView, initViews and setupNavigation for an activity
            // that is already finishing.
            return;
        }
        
        setContentView(R.layout.activity_home_native);
        
        initViews();
        setupNavigation();
        
        Log.d(TAG, "🏠 Home screen loaded - user needs to select option");
    }

    private void initViews() {
        liveButton = findViewById(R.id.live_button);
        vipButton = findViewById(R.id.vip_button);
        
        liveButton.setOnClickListener(v -> {
            Log.d(TAG, "📺 Live button clicked");
            startActivity(new Intent(this, LiveStreamActivity.class));
        });
        
        vipButton.setOnClickListener(v -> {
            Log.d(TAG, "👑 VIP button clicked");
            startActivity(new Intent(this, RealLoginActivity.class));
        });
    }

    /**
     * Initial focus on Live is posted to the button's queue, so the request runs after the view is
     * attached rather than during onCreate.
     */
    private void setupNavigation() {
        // Make buttons focusable for TV remote
        liveButton.setFocusable(true);
        // Touch never takes focus, so the scale highlight and currentFocusedButton follow only
        // D-pad and programmatic focus.
        liveButton.setFocusableInTouchMode(false);
        vipButton.setFocusable(true);
        vipButton.setFocusableInTouchMode(false);
        
        // Setup focus listeners
        liveButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                currentFocusedButton = v;
                // The focused button is scaled to 110% and set back to 100% when it loses focus.
                // This is the only focus highlight applied here.
                v.setScaleX(1.1f);
                v.setScaleY(1.1f);
                Log.d(TAG, "🎯 Live button focused");
            } else {
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
            }
        });
        
        vipButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                currentFocusedButton = v;
                v.setScaleX(1.1f);
                v.setScaleY(1.1f);
                Log.d(TAG, "🎯 VIP button focused");
            } else {
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
            }
        });
        
        // Set initial focus on Live button
        liveButton.post(() -> liveButton.requestFocus());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "🎮 Key pressed: " + KeyEvent.keyCodeToString(keyCode));
        
        switch (keyCode) {
            // Up and Down both toggle between the two buttons. When currentFocusedButton is VIP or
            // still null, focus goes to Live.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Navigate between buttons
                if (currentFocusedButton == liveButton) {
                    vipButton.requestFocus();
                } else {
                    liveButton.requestFocus();
                }
                return true;
                
            // The click goes to the tracked button, not necessarily to the view that currently
            // holds focus.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Trigger button click
                if (currentFocusedButton != null) {
                    currentFocusedButton.performClick();
                }
                return true;
                
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "🔙 Back pressed - exit app");
                // finishAffinity closes this activity and those below it in the task that share
                // its affinity. Back never returns to an earlier screen from here.
                finishAffinity(); // Exit app
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Login requires both the flag and a non-empty token. Any non-empty token is still pushed to
     * ApiService. For example, with the flag false and the token "abc", setAuthToken("abc") runs
     * and the method returns false, so the home screen is shown.
     */
    private boolean isUserLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("TVEllefPrefs", MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
        // The "" default means a missing token is treated as empty rather than null, so isEmpty is
        // safe.
        String authToken = prefs.getString("auth_token", "");
        
        Log.d(TAG, "🔐 Login check - isLoggedIn: " + isLoggedIn + ", hasToken: " + !authToken.isEmpty());
        
        if (!authToken.isEmpty()) {
            // Ensure API service has the token
            ApiService.setAuthToken(authToken);
        }
        
        return isLoggedIn && !authToken.isEmpty();
    }
}
