/*
 * Acts as a pass-through screen. On creation it opens ExoPlayerActivity with a fixed live playlist
 * URL, a title and the live flag, then finishes itself, so Back from the player does not land on
 * this empty activity.
 */
package com.tv11.keske;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class LiveStreamPlusActivity extends AppCompatActivity {
    private static final String TAG = "LiveStreamPlusActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "🎥 LiveStreamPlusActivity started - launching ExoPlayer");
        
        // Launch ExoPlayer with the live stream
        Intent intent = new Intent(this, ExoPlayerActivity.class);
        // These extra names (video_url, video_title, is_live) are the same keys
        // NativeVideoPlayerActivity reads, so the receiving player must use these exact strings.
        intent.putExtra("video_url", "https://stream.example/live/playlist.m3u8");
        intent.putExtra("video_title", "Kanaal Plus Live");
        intent.putExtra("is_live", true);
        startActivity(intent);
        
        // Close this activity
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this activity itself instead of passing the key to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "🔙 Back pressed - finishing");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
