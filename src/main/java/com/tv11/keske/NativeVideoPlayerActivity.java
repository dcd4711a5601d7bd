/*
 * Full-screen VideoView player that takes video_url, video_title and is_live from its launching
 * intent. It shows the title briefly, then plays, with D-pad and media keys mapped to play/pause
 * and ten-second seeks. If playback fails and the URL contains mp4-high.mp4, it retries once with
 * the mp4.mp4 variant before showing an error and finishing. Back must be pressed twice within two
 * seconds to close. The position is saved in onPause and restored in onResume, and onDestroy stops
 * playback.
 */
package com.tv11.keske;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class NativeVideoPlayerActivity extends Activity {
    private static final String TAG = "NativeVideoPlayer";
    private VideoView videoView;
    private MediaController mediaController;
    private String videoUrl;
    private String originalVideoUrl;
    /**
     * Null when no lower-quality variant can be derived, which disables the retry in
     * handleVideoError.
     */
    private String fallbackVideoUrl;
    private String videoTitle;
    private boolean isLive;
    /**
     * Set before the retry, so a second error ends playback instead of switching URLs again.
     */
    private boolean hasTriedFallback = false;
    private TextView titleText;
    /**
     * Milliseconds saved in onPause; 0 means there is no position to restore.
     */
    private int currentPosition = 0;
    /**
     * Armed by the first Back press and cleared two seconds later by a posted task.
     */
    private boolean doubleBackToExitPressedOnce = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "🎥 Native Video Player onCreate");
        
        // Fullscreen setup
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        // Keep screen on during playback
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Hide system UI for immersive experience
        hideSystemUI();
        
        // The layout must be set before findViewById, or both view lookups would return null.
        setContentView(R.layout.activity_native_video);
        
        // Get video data from intent
        Intent intent = getIntent();
        originalVideoUrl = intent.getStringExtra("video_url");
        videoUrl = originalVideoUrl; // Start with original URL
        // For example, a URL ending in /clip/mp4-high.mp4 gets /clip/mp4.mp4 as its fallback.
        fallbackVideoUrl = generateFallbackUrl(originalVideoUrl); // Generate SD version
        videoTitle = intent.getStringExtra("video_title");
        isLive = intent.getBooleanExtra("is_live", false);
        
        Log.d(TAG, "🎥 Original Video URL: " + originalVideoUrl);
        Log.d(TAG, "🎥 Fallback Video URL: " + fallbackVideoUrl);
        Log.d(TAG, "🎥 Video Title: " + videoTitle);
        Log.d(TAG, "🎥 Is Live: " + isLive);
        
        // Setup views
        videoView = findViewById(R.id.native_video_view);
        titleText = findViewById(R.id.video_title);
        
        if (videoTitle != null) {
            titleText.setText(videoTitle);
        }
        
        // Setup video player
        setupVideoPlayer();
    }
    
    
    /**
     * String.replace changes every occurrence of the text. A null URL, or one without
     * mp4-high.mp4, gets no fallback.
     */
    private String generateFallbackUrl(String originalUrl) {
        // Transform mp4-high.mp4 to mp4.mp4
        if (originalUrl != null && originalUrl.contains("mp4-high.mp4")) {
            return originalUrl.replace("mp4-high.mp4", "mp4.mp4");
        }
        return null; // No fallback if we can't generate one
    }
    
    private void setupVideoPlayer() {
        try {
            Log.d(TAG, "🎥 Setting up native video player with URL: " + videoUrl);
            
            // Custom MediaController with remote control support
            mediaController = new MediaController(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    return handleMediaKeyEvent(event);
                }
            };
            videoView.setMediaController(mediaController);
            mediaController.setAnchorView(videoView);
            
            // Set video URI
            Uri videoUri = Uri.parse(videoUrl);
            videoView.setVideoURI(videoUri);
            
            // Video prepared callback
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "🎥 Video prepared, starting playback");
                    // This also runs after handleVideoError switches to the fallback URL, so the
                    // fallback starts playing once it is prepared.
                    videoView.start();
                    
                    // Hide title after 3 seconds
                    titleText.postDelayed(() -> {
                        titleText.setVisibility(View.GONE);
                        hideSystemUI();
                    }, 3000);
                    
                    if (isLive) {
                        // Live streams should not loop
                        mp.setLooping(false);
                    }
                }
            });
            
            // Video completion callback
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "🎥 Video completed");
                    // Only on-demand videos close when they end; a live stream that completes
                    // stays on screen.
                    if (!isLive) {
                        finish();
                    }
                }
            });
            
            // Error callback
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "🎥 Video error: what=" + what + ", extra=" + extra);
                    // Returning true tells MediaPlayer the error was handled, so the completion
                    // listener is not called afterwards.
                    return handleVideoError(what, extra);
                }
            });
            
            // Enable focus for D-pad controls
            videoView.requestFocus();
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error setting up video player: " + e.getMessage());
            Toast.makeText(this, "Video player kon niet worden gestart", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    /**
     * Handle video errors with fallback to SD quality
     */
    private boolean handleVideoError(int what, int extra) {
        // Retries at most once, and only when a fallback exists that differs from the current URL.
        // For example, the first error on ...mp4-high.mp4 switches to ...mp4.mp4 and returns true,
        // while a second error finds hasTriedFallback set and falls through to finish.
        if (!hasTriedFallback && fallbackVideoUrl != null && !videoUrl.equals(fallbackVideoUrl)) {
            Log.w(TAG, "⚠️ HD video failed (what=" + what + ", extra=" + extra + "), trying fallback URL: " + fallbackVideoUrl);
            hasTriedFallback = true;
            
            // Try fallback video URL (SD quality)
            videoUrl = fallbackVideoUrl;
            
            // Show user-friendly message
            Toast.makeText(this, "HD video niet beschikbaar, proberen standaard kwaliteit...", Toast.LENGTH_SHORT).show();
            
            try {
                Uri fallbackUri = Uri.parse(fallbackVideoUrl);
                // setVideoURI starts preparing the new source, and the existing onPrepared
                // listener then starts it.
                videoView.setVideoURI(fallbackUri);
                return true; // Try again with fallback
            } catch (Exception e) {
                Log.e(TAG, "❌ Error setting fallback URL: " + e.getMessage());
            }
        }
        
        // Both HD and SD failed or no fallback available
        Log.e(TAG, "❌ Both HD and standard quality failed or no fallback available (what=" + what + ", extra=" + extra + ")");
        Toast.makeText(this, "Video kon niet worden afgespeeld", Toast.LENGTH_SHORT).show();
        finish();
        return true; // We handled the error
    }
    
    private boolean handleMediaKeyEvent(KeyEvent event) {
        Log.d(TAG, "🎮 Media key event: " + event.getKeyCode());
        
        // Only key-down events act. Key-up events and unmapped keys return false so other handling
        // can take them.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play/Pause toggle
                    if (videoView != null) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (videoView != null && !videoView.isPlaying()) {
                        videoView.start();
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (videoView != null && videoView.isPlaying()) {
                        videoView.pause();
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Seek back 10 seconds (for VOD)
                    if (videoView != null) {
                        int currentPos = videoView.getCurrentPosition();
                        // For example, at 4000 ms, Left seeks to max(0, -6000), which is 0.
                        videoView.seekTo(Math.max(0, currentPos - 10000));
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Seek forward 10 seconds (for VOD)
                    if (videoView != null) {
                        int currentPos = videoView.getCurrentPosition();
                        int duration = videoView.getDuration();
                        // An unknown duration (-1) leaves the forward seek unclamped.
                        videoView.seekTo(duration < 0 ? currentPos + 10000 : Math.min(duration, currentPos + 10000));
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "🎮 Key pressed: " + keyCode);
        
        // Escape is treated the same as Back.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Dubbele BACK om NativeVideoPlayer af te sluiten
            if (doubleBackToExitPressedOnce) {
                Log.d(TAG, "🚪 Dubbele BACK - NativeVideoPlayer afsluiten");
                finish(); // Sluit NativeVideoPlayer
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Druk nogmaals op BACK om af te sluiten", Toast.LENGTH_SHORT).show();
                // The Handler is bound to the main thread's looper. After 2000 ms it disarms the
                // flag, so presses further apart each show the prompt again.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
            return true;
        }
        
        // Handle media keys
        if (handleMediaKeyEvent(event)) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe shows the system bars only briefly before they hide
        // again. The flags are re-applied after the title hides and on resume.
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "🎥 Activity paused");
        // Only a video that is playing has its position saved; one already paused leaves
        // currentPosition at 0.
        if (videoView != null && videoView.isPlaying()) {
            currentPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "🎥 Activity resumed");
        // On the first resume currentPosition is 0, so starting playback is left to onPrepared.
        // It is reset after use, so a video the user paused later stays paused.
        if (videoView != null && currentPosition > 0) {
            videoView.seekTo(currentPosition);
            videoView.start();
            currentPosition = 0;
        }
        hideSystemUI();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "🎥 Activity destroyed");
        if (videoView != null) {
            // stopPlayback stops the video and releases the underlying MediaPlayer.
            videoView.stopPlayback();
        }
    }
}
