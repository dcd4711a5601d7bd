/*
 * Shows the program catalogue as a focusable grid, but only when stored login state is present.
 * onCreate checks that through isUserLoggedIn, which also hands the stored token to ApiService so
 * that the following getPrograms request can use it. The fetched list gets two fixed live-stream
 * entries in front and is passed to ProgramAdapter. Clicks come back through onProgramClick, which
 * sends live entries to their stream activity by id and other entries to
 * RealVideoSelectionActivity. Both logout and an auth-related API error wipe the whole preference
 * file.
 */
package com.tv11.keske;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is built with this activity as its click listener, so every card selection lands in
 * onProgramClick.
 */
public class RealProgramActivity extends AppCompatActivity implements ProgramAdapter.OnProgramClickListener {
    private static final String TAG = "RealProgramActivity";
    
    private RecyclerView programsRecycler;
    private ProgressBar loadingProgress;
    private TextView vipStatusText;
    private ProgramAdapter adapter;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "📺 RealProgramActivity started (Native)");
        
        // Check if user is logged in before showing content
        if (!isUserLoggedIn()) {
            // The redirect happens before setContentView, so no views are created and none of the
            // setup below runs.
            Log.w(TAG, "❌ User not logged in, redirecting to login");
            startActivity(new Intent(this, RealLoginActivity.class));
            finish();
            return;
        }
        
        setContentView(R.layout.activity_real_program_native);
        
        initViews();
        setupRecyclerView();
        setupLogoutListener();
        loadPrograms();
    }
    
    /**
     * Reads the keys that RealLoginActivity writes. It needs both the flag and a non-empty token,
     * so a flag left at true with an empty token still counts as logged out.
     */
    private boolean isUserLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("TVEllefPrefs", MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
        String token = prefs.getString("auth_token", "");
        
        Log.d(TAG, "🔐 Login check - isLoggedIn: " + isLoggedIn + ", hasToken: " + !token.isEmpty());
        
        // Set auth token in ApiService if we have one
        if (!token.isEmpty()) {
            // The token is handed over even when the flag is false. This is the step that lets
            // loadPrograms authenticate when this screen opens without passing through the login
            // form.
            ApiService.setAuthToken(token);
        }
        
        return isLoggedIn && !token.isEmpty();
    }
    
    private void initViews() {
        programsRecycler = findViewById(R.id.programs_recycler);
        loadingProgress = findViewById(R.id.loading_progress);
        vipStatusText = findViewById(R.id.vip_status_text);
    }
    
    private void setupLogoutListener() {
        // Selecting the VIP status text is the only way to reach logout from this screen.
        vipStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }
    
    private void showLogoutDialog() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("Uitloggen")
            .setMessage("Wilt u uitloggen?")
            .setPositiveButton("OK", (dialog, which) -> {
                logout();
            })
            .setNegativeButton("Annuleren", (dialog, which) -> {
                dialog.dismiss();
            })
            .show();
    }
    
    private void logout() {
        Log.d(TAG, "🔓 User logging out");
        
        // Clear login data from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("TVEllefPrefs", MODE_PRIVATE);
        // clear removes every key in the file, including the user fields, not just the token and
        // the flag.
        prefs.edit()
            .clear()
            .apply();
        
        // Clear auth token from ApiService
        ApiService.clearAuthToken();
        
        // Go to home screen
        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task leaves HomeActivity as the only activity, so Back cannot return to the
        // grid.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    
    
    private void setupRecyclerView() {
        // Calculate span count based on screen width for responsive layout
        int spanCount = calculateSpanCount();
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        programsRecycler.setLayoutManager(layoutManager);
        
        adapter = new ProgramAdapter(this, this);
        programsRecycler.setAdapter(adapter);
        
        // Set initial focus for TV navigation
        programsRecycler.post(() -> {
            // Runs after the next layout pass and does nothing while the list has no child views.
            // loadPrograms asks for focus again once items arrive.
            if (programsRecycler.getChildCount() > 0) {
                programsRecycler.getChildAt(0).requestFocus();
            }
        });
    }
    
    /**
     * For example, 1920 px at density 2.0 is 960 dp, and 960/336 = 2.85 truncates to 2 columns.
     * 3840 px at density 1.0 gives 11, which the cap cuts to 6. Anything under 336 dp still gets 1
     * column.
     */
    private int calculateSpanCount() {
        // Calculate based on available screen width and desired card width
        float screenWidthDp = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        
        // One column per 336dp, at least one column
        int spanCount = Math.max(1, (int)(screenWidthDp / 336));
        
        // Cap at 6 columns for very wide screens
        spanCount = Math.min(spanCount, 6);
        
        Log.d(TAG, "📐 Screen width: " + screenWidthDp + "dp, calculated span count: " + spanCount);
        return spanCount;
    }
    
    
    private void loadPrograms() {
        Log.d(TAG, "📺 Loading programs with auth token");
        
        // Load programs using ApiService
        ApiService.getPrograms().thenAccept(response -> runOnUiThread(() -> {
            try {
                // Hidden first, so the spinner goes away on every outcome of a completed request,
                // including the error branches.
                loadingProgress.setVisibility(View.GONE);
                
                // There are three outcomes: a "programs" array fills the grid, an "error" string
                // may force a new login, and anything else is only logged.
                if (response.has("programs")) {
                    JSONArray programs = response.getJSONArray("programs");
                    Log.d(TAG, "📺 Loaded " + programs.length() + " programs from database");
                    
                    // Debug: Log first few programs to check structure
                    for (int i = 0; i < Math.min(3, programs.length()); i++) {
                        JSONObject program = programs.optJSONObject(i);
                        if (program != null) {
                            Log.d(TAG, "Program " + i + ": " + program.toString());
                        }
                    }
                    
                    // Add live stream cards at the beginning
                    JSONArray allItems = new JSONArray();
                    // The live entries always take positions 0 and 1. If a program element is not
                    // a JSON object, copying stops there, and the grid shows only the entries
                    // added before it.
                    try {
                        // Add regular Live stream card
                        JSONObject liveStream = new JSONObject();
                        // onProgramClick uses the ids "live" and "liveplus" to choose which stream
                        // activity to open.
                        liveStream.put("id", "live");
                        liveStream.put("title", "📺 Live uitzending");
                        liveStream.put("poster", "https://cdn.example/uploads/streams/6833778f3b9e5_1748203407.png");
                        liveStream.put("is_live", true);
                        allItems.put(liveStream);
                        
                        // Add TVEllef Plus Live stream card
                        JSONObject livePlusStream = new JSONObject();
                        livePlusStream.put("id", "liveplus");
                        livePlusStream.put("title", "TVEllef Plus");
                        livePlusStream.put("poster", "https://cdn.example/uploads/streams/68337851d1d49_1748203601.jpg");
                        livePlusStream.put("is_live", true);
                        allItems.put(livePlusStream);
                        
                        // Copy all programs
                        for (int i = 0; i < programs.length(); i++) {
                            allItems.put(programs.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "⚠️ Failed to add live stream cards: " + e.getMessage());
                    }
                    
                    // The adapter gets the merged array, live entries first, so positions in it
                    // are shifted by two from the server's list.
                    adapter.setPrograms(allItems);
                    
                    // Focus position 2, the first item after the two live cards
                    programsRecycler.post(() -> {
                        // Position 2 exists only if at least one program follows the live entries.
                        // findViewHolderForAdapterPosition returns null if that row is not laid
                        // out yet, and then focus stays where it is.
                        if (adapter.getItemCount() > 2) {
                            programsRecycler.scrollToPosition(2);
                            RecyclerView.ViewHolder holder = programsRecycler.findViewHolderForAdapterPosition(2);
                            if (holder != null) {
                                holder.itemView.requestFocus();
                            }
                        }
                    });
                } else if (response.has("error")) {
                    String errorMsg = response.optString("error", "Unknown error");
                    Log.e(TAG, "❌ API Error loading programs: " + errorMsg);
                    
                    // If token issue, redirect to login
                    if (errorMsg.toLowerCase().contains("token") || errorMsg.toLowerCase().contains("auth")) {
                        // Matched by substring on the lowercased message, so both "Invalid token"
                        // and "Unauthorized" (which contains "auth") send the user back to log in.
                        Log.w(TAG, "🔐 Authentication failed, redirecting to login");
                        
                        // Clear invalid data
                        SharedPreferences prefs = getSharedPreferences("TVEllefPrefs", MODE_PRIVATE);
                        // Wiping the file makes isUserLoggedIn fail on the next launch, so the
                        // stale token is not reused.
                        prefs.edit().clear().apply();
                        
                        startActivity(new Intent(this, RealLoginActivity.class));
                        finish();
                        // Any other error message is only logged and leaves the grid empty, with
                        // no message shown to the user.
                        return;
                    }
                } else {
                    Log.e(TAG, "❌ No programs found in response");
                }
                
            } catch (Exception e) {
                // Reached when, for example, "programs" holds something other than an array. The
                // spinner is hidden again because the exception may have happened before the first
                // line of the try.
                Log.e(TAG, "Error loading programs: " + e.getMessage(), e);
                loadingProgress.setVisibility(View.GONE);
            }
        })).exceptionally(error -> {
            runOnUiThread(() -> {
                Log.e(TAG, "Network error loading programs: " + error.getMessage(), error);
                loadingProgress.setVisibility(View.GONE);
            });
            // Returning null completes the chain with no value once the UI update has been queued.
            return null;
        });
    }
    
    @Override
    public void onProgramClick(ProgramAdapter.ProgramItem item) {
        Log.d(TAG, "📺 Program clicked: " + item.title + " (ID: " + item.id + ")");
        
        // Live entries are routed by id. A live entry with any other id does nothing.
        if (item.isLiveStream) {
            if ("live".equals(item.id)) {
                // Launch Live Stream Activity for regular Live
                Log.d(TAG, "🔴 Opening Live Stream");
                Intent intent = new Intent(this, LiveStreamActivity.class);
                startActivity(intent);
            } else if ("liveplus".equals(item.id)) {
                // Launch TVEllef Plus Live Stream Activity
                Log.d(TAG, "🟣 Opening TVEllef Plus Live Stream");
                Intent intent = new Intent(this, LiveStreamPlusActivity.class);
                startActivity(intent);
            }
        } else {
            // Open the video selection for this program
            Log.d(TAG, "📹 Opening Video Selection for program ID: " + item.id + " (" + item.title + ")");
            Intent intent = new Intent(this, RealVideoSelectionActivity.class);
            // The id and title are passed as extras under "program_id" and "program_title".
            intent.putExtra("program_id", item.id);
            intent.putExtra("program_title", item.title);
            Log.d(TAG, "🔧 Intent extras - program_id: " + item.id + ", program_title: " + item.title);
            startActivity(intent);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "🎮 Key pressed: " + KeyEvent.keyCodeToString(keyCode));
        
        switch (keyCode) {
            // Back is consumed on every press and closes this screen. Every other key goes to the
            // default handling, which moves D-pad focus through the grid.
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "🔙 Back to Home");
                finish();
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
