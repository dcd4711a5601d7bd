/*
 * Acts as a pass-through that starts ExoPlayerActivity on a fixed live HLS playlist and then
 * finishes at once, so this screen is never left in the back stack.
 */
package com.tv11.keske;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class LiveStreamActivity extends AppCompatActivity {
    private static final String TAG = "LiveStreamActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "🎥 LiveStreamActivity started - launching ExoPlayer");
        
        // Start ExoPlayer directly for live stream
        Intent exoPlayerIntent = new Intent(this, ExoPlayerActivity.class);
        exoPlayerIntent.putExtra("video_url", "https://stream.example/live/playlist.m3u8");
        exoPlayerIntent.putExtra("video_title", "ExampleTV Live");
        // With is_live true the player always builds an HLS source, ignores rewind and
        // fast-forward, and does not close itself on STATE_ENDED. No starting_position is passed,
        // so the player reads the default of -1.
        exoPlayerIntent.putExtra("is_live", true);
        startActivity(exoPlayerIntent);
        finish(); // Close this activity
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only reaches this handler if a key arrives before the finish in onCreate has
        // completed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "🔙 Back pressed - finishing");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
