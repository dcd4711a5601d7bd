/*
 * Shows the videos of one program as a grid and opens the chosen one in the player screen.
 * onCreate reads program_id (an Integer or a numeric String) and program_title from the launching
 * intent, and closes the screen if the id is not positive. It then inflates the layout, sizes the
 * grid from the screen width and starts an asynchronous fetch through ApiService. The JSON result
 * is handed to VideoAdapter on the UI thread, and the adapter calls back into this activity for
 * video clicks and for its back card.
 */
package com.tv11.keske;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Acts as the adapter's click listener, so the adapter never starts activities itself.
 */
public class RealVideoSelectionActivity extends AppCompatActivity implements VideoAdapter.OnVideoClickListener {

    private static final String TAG = "RealVideoSelectionActivity";

    private RecyclerView videosRecycler;
    private ProgressBar loadingProgress;
    private TextView programTitleText;

    private VideoAdapter adapter;
    /**
     * Stays -1 unless the extras yield an integer, and any value of 0 or below ends onCreate
     * early.
     */
    private int programId;
    private String programTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "📹 RealVideoSelectionActivity started (Native)");

        // Extract intent data with debug logging
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "❌ Intent is null!");
            finish();
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d(TAG, "🔧 Intent extras found:");
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log.d(TAG, "  - " + key + ": " + value + " (type: " + (value != null ? value.getClass().getSimpleName() : "null") + ")");
            }
        } else {
            Log.e(TAG, "❌ No intent extras found!");
        }

        // Try to get program_id as Integer, fallback to String conversion
        programId = -1; // default invalid value
        // A String extra such as "42" becomes 42. A non-numeric String, a null or any other type
        // leaves programId at -1, which the check below rejects.
        if (extras != null && extras.containsKey("program_id")) {
            Object programIdObj = extras.get("program_id");

            if (programIdObj instanceof Integer) {
                programId = (Integer) programIdObj;
                Log.d(TAG, "🔧 program_id as Integer: " + programId);
            } else if (programIdObj instanceof String) {
                try {
                    programId = Integer.parseInt((String) programIdObj);
                    Log.d(TAG, "🔧 program_id converted from String: " + programId);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "❌ Failed to parse program_id String: " + programIdObj);
                }
            } else {
                Log.e(TAG, "❌ program_id is unexpected type: " + (programIdObj != null ? programIdObj.getClass().getSimpleName() : "null"));
            }
        }

        programTitle = intent.getStringExtra("program_title");

        Log.d(TAG, "🔧 Final extracted values - programId: " + programId + ", programTitle: " + programTitle);

        // Validate required parameters
        if (programId <= 0) {
            Log.e(TAG, "❌ Invalid program ID: " + programId);
            // Finishing before setContentView means no views are inflated and no network request
            // is made for a bad id.
            finish();
            return;
        }

        // A null or empty title falls back to a default label, so the header never reads "null -
        // Video's".
        if (programTitle == null || programTitle.isEmpty()) {
            programTitle = "Onbekend Programma";
            Log.w(TAG, "⚠️ Program title is empty, using default");
        }

        // The layout must be set before initViews runs its findViewById calls, and loadVideos must
        // come last because its callback uses both the adapter and the progress bar.
        setContentView(R.layout.activity_real_video_selection_native);

        initViews();
        setupRecyclerView();
        loadVideos();
    }

    private void initViews() {
        videosRecycler = findViewById(R.id.videos_recycler);
        loadingProgress = findViewById(R.id.loading_progress);
        programTitleText = findViewById(R.id.program_title);

        // Set program title
        programTitleText.setText(programTitle + " - Video's");
    }

    private void setupRecyclerView() {
        // Calculate span count based on screen width
        int spanCount = calculateSpanCount();
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        videosRecycler.setLayoutManager(layoutManager);

        // The same activity instance is passed as the Context and as the click listener.
        adapter = new VideoAdapter(this, this);
        videosRecycler.setAdapter(adapter);

        // Scroll to first video card (skip back button at position 0)
        videosRecycler.post(() -> {
            // Position 0 is always the back card, so index 1 is the first real video. While the
            // list is still empty this check fails, which is why loadVideos repeats the scroll
            // after the data arrives.
            if (adapter.getItemCount() > 1) {
                videosRecycler.scrollToPosition(1); // Start from first video card
            }
        });
    }

    /**
     * The width is converted to dp, divided by a 340dp card and truncated, then capped at 5. For
     * example, 960dp gives 2.82, so 2 columns, and 960 is not above 1000. 1010dp gives 2, which is
     * raised to 3. 2400dp gives 7, which is capped at 5.
     */
    private int calculateSpanCount() {
        // Get screen width in dp
        float screenWidthDp = getResources().getDisplayMetrics().widthPixels /
                              getResources().getDisplayMetrics().density;

        // Fit as many cards of 340dp as the screen width allows
        int cardWidthDp = 340; // Optimale cardbreedte
        // Math.max keeps at least one column on screens narrower than 340dp.
        int spanCount = Math.max(1, (int) (screenWidthDp / cardWidthDp));

        // Cap at 5, and use at least 3 on wide screens
        if (spanCount > 5) spanCount = 5; // maximum 5 kolommen
        else if (spanCount < 3) {
            // Probeer minimaal 3 kolommen op grote schermen
            if (screenWidthDp > 1000) spanCount = 3;
        }

        Log.d(TAG, "📐 Screen width: " + screenWidthDp + "dp, calculated span count: " + spanCount);
        return spanCount;
    }

    private void loadVideos() {
        Log.d(TAG, "📹 Loading videos for program ID: " + programId);

        // The future's callbacks may run off the main thread, so every view change is wrapped in
        // runOnUiThread. Every outcome hides the spinner: success, an error key, a missing key, a
        // processing exception and a network failure. Only success fills the grid, while the
        // others just log.
        ApiService.getProgramVideos(programId).thenAccept(response -> {
            runOnUiThread(() -> {
                try {
                    loadingProgress.setVisibility(View.GONE);

                    // Only a response carrying "videos_by_season" reaches the adapter, and an
                    // "error" key is logged and nothing more.
                    if (response.has("videos_by_season")) {
                        Log.d(TAG, "📹 Successfully loaded videos for program: " + programTitle);
                        adapter.setVideos(response);

                        // Scroll to first video card
                        videosRecycler.post(() -> {
                            if (adapter.getItemCount() > 1) {
                                videosRecycler.scrollToPosition(1);
                            }
                        });

                    } else if (response.has("error")) {
                        Log.e(TAG, "❌ API Error loading videos: " + response.optString("error", "Unknown error"));
                    } else {
                        Log.e(TAG, "❌ No videos found for program " + programId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error processing videos response: " + e.getMessage(), e);
                    loadingProgress.setVisibility(View.GONE);
                }
            });
        }).exceptionally(e -> {
            // Network or API failures end up here instead of in thenAccept, so the spinner must
            // also be hidden on this path.
            runOnUiThread(() -> {
                Log.e(TAG, "Network error loading videos: " + e.getMessage(), e);
                loadingProgress.setVisibility(View.GONE);
            });
            // exceptionally must return a value of the future's type, and null is fine because
            // nothing reads the result.
            return null;
        });
    }

    @Override
    public void onVideoClick(VideoAdapter.VideoItem video) {
        Log.d(TAG, "▶️ Video clicked: " + video.title);

        // Start the video player with extras
        Intent intent = new Intent(this, ExoPlayerActivity.class);
        intent.putExtra("video_url", video.videoUrl);
        intent.putExtra("video_title", video.title);
        intent.putExtra("is_live", false); // Video's zijn altijd VOD
        startActivity(intent);
    }

    @Override
    public void onBackClick() {
        Log.d(TAG, "🔙 Back button clicked");
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "🎮 Key pressed: " + KeyEvent.keyCodeToString(keyCode));

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "🔙 Back to Programs");
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
