package com.tv11.keske;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class ExoPlayerActivity extends Activity {
    
    private static final String TAG = "ExoPlayerActivity";
    
    private ExoPlayer player;
    private StyledPlayerView playerView;
    private String videoUrl;
    private String videoTitle;
    private String videoDescription;
    private boolean isLive;
    private boolean isPlaying;
    private String originalVideoUrl; // Store original HD URL
    private String fallbackVideoUrl; // Store fallback standard quality URL
    /**
     * Limits the player to one retry with the fallback URL. A second playback error after that
     * closes the activity.
     */
    private boolean hasTriedFallback = false; // Track if we've already tried fallback
    
    private int controllerVisibility = View.GONE;
    
    // Wake lock to keep screen on during playback
    private PowerManager.WakeLock wakeLock;
    
    // Broadcast receiver to stop playback on request
    private BroadcastReceiver stopReceiver;
    
    // Back blocking timing
    private static final long BACK_BUTTON_EXIT_DELAY = 2000; // 2 seconds
    /**
     * -1 means no seek. Any value above -1, including 0, is sought to once playback is ready.
     */
    private long startingPosition = -1;
    private long lastBackButtonTime = 0;
    /**
     * Set by the first BACK while the controller is visible. It is cleared again
     * BACK_BUTTON_EXIT_DELAY ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "🎥 ExoPlayerActivity onCreate - Version 2.18.7");
        
        // Set landscape orientation for video playback
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // Set fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Keep screen on during playback
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_exoplayer);
        
        // Get parameters from intent
        Intent intent = getIntent();
        originalVideoUrl = intent.getStringExtra("video_url");
        // videoUrl is the URL currently playing. createMediaSource reads this field rather than
        // the MediaItem, so it must be updated before any new source is built.
        videoUrl = originalVideoUrl;
        
        // Generate fallback URL by replacing mp4-high.mp4 with mp4.mp4
        fallbackVideoUrl = generateFallbackUrl(originalVideoUrl);
        videoTitle = intent.getStringExtra("video_title");
        videoDescription = intent.getStringExtra("video_description");
        isLive = intent.getBooleanExtra("is_live", false);
        // The plugin always passes -1 here, and the live screen passes nothing, which also falls
        // back to -1.
        startingPosition = intent.getLongExtra("starting_position", -1);
        
        Log.d(TAG, "🎥 Original Video URL: " + originalVideoUrl);
        Log.d(TAG, "🎥 Fallback Video URL: " + fallbackVideoUrl);
        Log.d(TAG, "🎥 Video Title: " + videoTitle);
        Log.d(TAG, "🎥 Is Live: " + isLive);
        
        // Initialize views and player
        initViews();
        // The views must exist before initVideoPlayer, because it attaches the player to
        // playerView.
        setupWakeLock();
        initVideoPlayer();
        setupBroadcastReceiver();
    }
    
    /**
     * Generate fallback URL by replacing mp4-high.mp4 with mp4.mp4
     * @param originalUrl The original HD video URL
     * @return The fallback standard quality URL, or null if no replacement possible
     */
    private String generateFallbackUrl(String originalUrl) {
        // Every occurrence is replaced, e.g. "v/a-mp4-high.mp4" becomes "v/a-mp4.mp4". A null URL,
        // or one without the marker, gets no fallback.
        if (originalUrl != null && originalUrl.contains("mp4-high.mp4")) {
            return originalUrl.replace("mp4-high.mp4", "mp4.mp4");
        }
        return null;
    }
    

    
    private void initViews() {
        playerView = findViewById(R.id.player_view);
        
        Log.d(TAG, "🎯 Views initialized with new layout");
        
        // Configure controller visibility listener to sync with custom UI
        playerView.setControllerVisibilityListener((StyledPlayerView.ControllerVisibilityListener) visibility -> {
            controllerVisibility = visibility;
            Log.d(TAG, "🎮 Controller visibility: " + (visibility == View.VISIBLE ? "VISIBLE" : "GONE"));
            
            // Auto-hide system UI when custom controller is hidden
            if (visibility == View.GONE) {
                hideSystemUI();
            }
        });
        
        // Fit the video inside the view
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        
        // Enable controller and set timeout
        playerView.setControllerShowTimeoutMs(5000); // Hide after 5 seconds
        // Taps never hide the controller. It disappears after the 5000 ms timeout, and then the
        // system bars are hidden again.
        playerView.setControllerHideOnTouch(false); // We handle hide with remote
        
        // Controller will be shown manually via remote control
    }
    
    private void setupWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here. It is acquired in onStart with a timeout and released in onStop.
        wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "ExampleTV:ExoPlayerWakeLock");
    }
    
    private void initVideoPlayer() {
        try {
            Log.d(TAG, "🎥 Initializing ExoPlayer 2.18.7");
            
            // Create track selector
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            
            // Build ExoPlayer
            player = new ExoPlayer.Builder(this)
                    .setTrackSelector(trackSelector)
                    .build();
            
            // Set player to view
            playerView.setPlayer(player);
            
            // Scale video to fit with cropping
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            
            // Set auto-play
            player.setPlayWhenReady(true);
            
            // Create media source based on URL type
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
            // Media type is chosen from the videoUrl field, which still holds the original URL at
            // this point. A null URL throws in this try and ends in the catch below.
            MediaSource mediaSource = createMediaSource(mediaItem);
            
            // Add listener for player events
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Log.d(TAG, "🎥 Player state changed: playbackState=" + playbackState);
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                        case Player.STATE_BUFFERING:
                            isPlaying = false;
                            break;
                        case Player.STATE_READY:
                            // isPlaying follows playWhenReady only in READY. IDLE and BUFFERING
                            // always clear it.
                            isPlaying = player.getPlayWhenReady();
                            if (player.getPlayWhenReady()) {
                                Log.d(TAG, "🎥 Player ready and playing");
                                // Seek to starting position for VOD, once
                                seekToStartPosition();
                            }
                            break;
                        case Player.STATE_ENDED:
                            // Live streams stay open on ENDED. Only on-demand videos close the
                            // player.
                            if (!isLive) {
                                Log.d(TAG, "🎥 Playback ended, finishing activity");
                                finish(); // Close player when video ends
                            }
                            break;
                    }
                }
                
                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e(TAG, "❌ ExoPlayer error: " + error.getMessage());
                    handleVideoError(error);
                }
            });
            
            // Set media source and prepare
            player.setMediaSource(mediaSource);
            player.prepare();
            
            Log.d(TAG, "✅ ExoPlayer 2.18.7 initialization complete");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error initializing ExoPlayer: " + e.getMessage());
            Toast.makeText(this, "Video player kon niet worden gestart", Toast.LENGTH_LONG).show();
            // Any setup failure closes the activity instead of leaving an empty player.
            finish();
        }
    }
    
    /**
     * Handle video playback errors with fallback quality support
     * @param error The PlaybackException that occurred
     */
    private void handleVideoError(PlaybackException error) {
        // Check if we should try fallback quality
        if (!hasTriedFallback && fallbackVideoUrl != null && !videoUrl.equals(fallbackVideoUrl)) {
            // A retry happens only if no retry has been tried, a fallback exists, and it differs
            // from the current URL. Otherwise the activity closes.
            Log.w(TAG, "⚠️ HD video failed, trying fallback URL: " + fallbackVideoUrl);
            hasTriedFallback = true;
            // Assigned before createMediaSource below, because that method picks HLS or
            // progressive from videoUrl.
            videoUrl = fallbackVideoUrl;
            
            // Show user-friendly message
            Toast.makeText(this, "HD video niet beschikbaar, proberen standaard kwaliteit...", Toast.LENGTH_SHORT).show();
            
            // Retry with fallback URL
            if (player != null) {
                // The old source is stopped and cleared before the fallback is set. prepare() is
                // needed again after stop().
                player.stop();
                player.clearMediaItems();
                MediaItem fallbackMediaItem = MediaItem.fromUri(Uri.parse(fallbackVideoUrl));
                MediaSource fallbackMediaSource = createMediaSource(fallbackMediaItem);
                player.setMediaSource(fallbackMediaSource);
                player.prepare();
            }
        } else {
            // Both HD and standard quality failed, or no fallback available
            Log.e(TAG, "❌ Both HD and standard quality failed or no fallback available");
            Toast.makeText(this, "Video kon niet worden afgespeeld: " + error.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * ".m3u8" in the URL, or the is_live flag, selects HLS, so a live intent is always HLS
     * whatever the URL. Anything else is played as a progressive file. All HTTP requests carry the
     * fixed user agent.
     */
    private MediaSource createMediaSource(MediaItem mediaItem) {
        // Create HTTP data source factory
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("ExampleTV/1.0 (Android)");
        
        // Create default data source factory
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        
        // Determine media source type based on URL
        if (videoUrl.contains(".m3u8") || isLive) {
            Log.d(TAG, "🎥 Creating HLS media source");
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
        } else {
            Log.d(TAG, "🎥 Creating progressive media source");
            return new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
        }
    }
    
    /**
     * Seek to starting position for VOD content
     */
    private void seekToStartPosition() {
        // Live streams never seek. Seek failures are only logged, and playback continues from the
        // default position. The position is used once, so later seeks and rebuffering keep theirs.
        if (!isLive && startingPosition > -1 && player != null) {
            try {
                Log.d(TAG, "🎥 Seeking to start position: " + startingPosition);
                player.seekTo(startingPosition);
                startingPosition = -1;
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Could not seek to start position: " + e.getMessage());
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "🎮 Key pressed: " + KeyEvent.keyCodeToString(keyCode));
        
        // Every key handled here returns true, so it never reaches the default activity handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (player != null) {
                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        Log.d(TAG, "🎥 Paused");
                    } else {
                        player.setPlayWhenReady(true);
                        Log.d(TAG, "🎥 Playing");
                    }
                }
                return true;
                
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                return true;
                
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "🎥 Back/Escape pressed");
                
                // If controller is not visible, show it and consume the key
                if (!playerView.isControllerFullyVisible()) {
                    playerView.showController();
                    return true; // Controller wird angezeigt, Back-Taste verbraucht
                }
                
                // Controller ist sichtbar - prüfe Double Back zum Exit
                if (doubleBackToExitPressedOnce) {
                    Log.d(TAG, "🚪 Dubbele BACK - ExoPlayer afsluiten");
                    finish();
                    return true;
                }
                
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Druk nogmaals op BACK om af te sluiten", Toast.LENGTH_SHORT).show();
                
                // Timer zum Zurücksetzen des Flags
                new Handler().postDelayed(() -> {
                    doubleBackToExitPressedOnce = false;
                }, BACK_BUTTON_EXIT_DELAY);
                
                return true; // Erste Back-Taste verbraucht (Timer startet)
                
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (!isLive && player != null) {
                    // Seek backward for VOD content
                    long currentPosition = player.getCurrentPosition();
                    // Clamped at 0, e.g. position 4000 ms rewinds to 0, not -6000.
                    player.seekTo(Math.max(0, currentPosition - 10000)); // 10 seconds back
                }
                return true;
                
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (!isLive && player != null) {
                    // Seek forward for VOD content
                    long currentPosition = player.getCurrentPosition();
                    player.seekTo(currentPosition + 10000); // 10 seconds forward
                }
                return true;
                
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Show controller to allow navigation
                if (!playerView.isControllerFullyVisible()) {
                    playerView.showController();
                }
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    private void setupBroadcastReceiver() {
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this action closes the player. It is sent by ExoPlayerPlugin.stopVideo.
                if ("STOP_EXOPLAYER_VIDEO".equals(intent.getAction())) {
                    Log.d(TAG, "🎥 Stop broadcast received");
                    finish();
                }
            }
        };
        
        IntentFilter filter = new IntentFilter("STOP_EXOPLAYER_VIDEO");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is passed. Not exported means the plugin's broadcast from
            // this app still arrives, while other apps' do not.
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }
    }
    
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // With immersive sticky the bars reappear briefly on a swipe and hide again by themselves.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(systemUiVisibility);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "🎥 onStart");
        
        // Acquire wake lock
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The lock times out after 600000 ms (10 minutes) even mid-playback. The window's
            // FLAG_KEEP_SCREEN_ON is set independently. It is released in onStop.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "🎥 onResume");
        
        // Resume playback
        if (player != null) {
            // Playback always resumes on return, even if the user paused before leaving.
            player.setPlayWhenReady(true);
        }
        
        hideSystemUI();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "🎥 onPause");
        
        // Pause playback
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "🎥 onStop");
        
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "🎥 onDestroy");
        
        // Release player
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            // player is nulled after release so the null checks in the other methods skip it.
            player.release();
            player = null;
        }
        
        // Unregister broadcast receiver
        if (stopReceiver != null) {
            // Pairs with the registration in onCreate.
            unregisterReceiver(stopReceiver);
        }
        
        // Release wake lock
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                // Only released when held, since the lock may already have timed out.
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
