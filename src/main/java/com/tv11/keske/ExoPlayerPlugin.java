/*
 * Exposes two Capacitor methods that JavaScript can call to drive ExoPlayerActivity. startVideo
 * packs the call's URL, title, description and live flag into intent extras and launches the
 * activity. stopVideo sends a "STOP_EXOPLAYER_VIDEO" broadcast, which the activity's registered
 * receiver answers by finishing. Both methods use the host activity as the context when one is
 * returned, and otherwise the plugin context. Each call is resolved with success true once the
 * intent is handed off, and rejected with the exception message if that step throws.
 */
package com.tv11.keske;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The web layer reaches these methods through the registered name "ExoPlayer".
 */
@CapacitorPlugin(name = "ExoPlayer")
public class ExoPlayerPlugin extends Plugin {

    private static final String TAG = "ExoPlayerPlugin";

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "🎥 ExoPlayer plugin loaded successfully");
    }

    @PluginMethod
    public void startVideo(PluginCall call) {
        Log.d(TAG, "🎥 Starting ExoPlayer Activity");
        
        // The URL and title have no defaults and can be null. The description falls back to "" and
        // isLive to false.
        String videoUrl = call.getString("url");
        String videoTitle = call.getString("title");
        String videoDescription = call.getString("description", "");
        Boolean isLive = call.getBoolean("isLive", false);
        
        Log.d(TAG, "🎥 Video URL: " + videoUrl);
        Log.d(TAG, "🎥 Video Title: " + videoTitle);
        Log.d(TAG, "🎥 Is Live: " + isLive);
        
        // Only the URL is validated. A missing or empty URL rejects the call before any context
        // lookup, so nothing is launched.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Log.e(TAG, "❌ Video URL is required");
            call.reject("Video URL is required");
            return;
        }
        
        try {
            // Get context - try activity first, then context
            Context context = null;
            
            // A non-null host activity is preferred. The plugin context is the fallback, for when
            // no activity is attached.
            if (getActivity() != null) {
                context = getActivity();
            } else {
                context = getContext();
            }
            
            if (context == null) {
                Log.e(TAG, "❌ Context is not available");
                call.reject("Context is not available");
                return;
            }
            
            Log.d(TAG, "🎥 Starting ExoPlayer Activity with context: " + context.getClass().getSimpleName());
            
            // Start ExoPlayerActivity
            Intent intent = new Intent(context, ExoPlayerActivity.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("video_title", videoTitle);
            intent.putExtra("video_description", videoDescription);
            intent.putExtra("is_live", isLive);
            // -1 means there is no resume point: ExoPlayerActivity only seeks when the value is
            // above -1, so playback starts at the stream's default position.
            intent.putExtra("starting_position", -1L);
            
            // Add flags to ensure proper activity launching from different contexts
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // The NEW_TASK flag added above is what lets this launch work when the context is the
            // non-activity fallback.
            context.startActivity(intent);
            
            Log.d(TAG, "✅ ExoPlayer Activity started successfully");
            
            JSObject result = new JSObject();
            result.put("success", true);
            // The call resolves as soon as startActivity returns, so it does not report whether
            // playback succeeds. Player errors only show up as toasts inside the activity.
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ ExoPlayer Activity failed: " + e.getMessage());
            Log.e(TAG, "❌ Stack trace: ", e);
            call.reject("Failed to start video player: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopVideo(PluginCall call) {
        Log.d(TAG, "⏹️ Stop video called");
        
        try {
            // Get context - try activity first, then context
            Context context = null;
            
            if (getActivity() != null) {
                context = getActivity();
            } else {
                context = getContext();
            }
            
            if (context == null) {
                Log.e(TAG, "❌ Context is not available for stop video");
                call.reject("Context is not available");
                return;
            }
            
            // Send broadcast to stop ExoPlayerActivity
            Intent intent = new Intent("STOP_EXOPLAYER_VIDEO");
            // This is an implicit broadcast, matched only by its action string against the
            // IntentFilter in ExoPlayerActivity. The call resolves whether or not a player is open
            // to receive it.
            context.sendBroadcast(intent);
            
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error stopping video: " + e.getMessage());
            Log.e(TAG, "❌ Stack trace: ", e);
            call.reject("Failed to stop video: " + e.getMessage());
        }
    }
}
