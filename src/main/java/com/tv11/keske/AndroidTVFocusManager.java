package com.tv11.keske;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * AndroidTVFocusManager: Specialized focus manager for Android TV
 * 
 * Ensures WebView maintains focus for remote control navigation
 * and handles focus transitions between native and WebView elements.
 */
public class AndroidTVFocusManager {
    /**
     * Tracks one list of native views for D-pad focus; the WebView is never in it.
     * currentFocusIndex points into that list and is 0 whenever it is empty.
     */
    private static final String TAG = "TVFocusManager";
    
    private Context context;
    private WebView webView;
    private NativeBridge nativeBridge;
    private List<View> focusableViews;
    private View currentFocusedView;
    private int currentFocusIndex = 0;
    private String currentScreen = "splash";
    
    public AndroidTVFocusManager(Context context, WebView webView, NativeBridge nativeBridge) {
        this.context = context;
        this.webView = webView;
        this.nativeBridge = nativeBridge;
        this.focusableViews = new ArrayList<>();
        
        setupWebViewFocus();
        Log.d(TAG, "🎮 AndroidTV Focus Manager initialized with native view support");
    }
    
    /**
     * Configure WebView for proper focus handling in TV mode
     */
    private void setupWebViewFocus() {
        if (webView != null) {
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(false); // Important: false for TV
            
            // Don't consume key events - let MainActivity handle everything
            webView.setOnKeyListener((v, keyCode, event) -> {
                Log.d(TAG, "🎮 WebView onKeyListener - Letting MainActivity handle all keys");
                return false; // Always let MainActivity handle
            });
            
            Log.d(TAG, "🎮 WebView focus configured for MainActivity control");
        }
    }
    
    /**
     * Register native UI views that can receive focus
     */
    public void registerFocusableView(View view) {
        if (view == null) {
            Log.w(TAG, "⚠️ Cannot register null view");
            return;
        }
        
        // Clickable is required because handleKeyEvent only forwards CENTER/ENTER to a view whose
        // isClickable() is true.
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        view.setClickable(true);
        
        // Add listener for focus changes
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Log.d(TAG, "🎯 View gained focus: " + v.getClass().getSimpleName());
                currentFocusedView = v;
                // A view that was cleared gives -1 here, and the index is left as it was. A view
                // registered twice matches its first position.
                int index = focusableViews.indexOf(v);
                if (index >= 0) {
                    currentFocusIndex = index;
                }
                
                // Visual focus indication for Android TV
                v.setScaleX(1.1f);
                // The scale is forced to 1.1 and back to exactly 1.0, so any scale set elsewhere
                // on the view is lost.
                v.setScaleY(1.1f);
            } else {
                Log.d(TAG, "🎯 View lost focus: " + v.getClass().getSimpleName());
                
                // Remove visual focus indication
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
            }
        });
        
        // Duplicates are not checked. The same view added twice takes two slots in the cycle.
        focusableViews.add(view);
        Log.d(TAG, "✅ Registered focusable view: " + view.getClass().getSimpleName() + " (Total: " + focusableViews.size() + ")");
    }
    
    /**
     * Move focus to next element
     */
    public void moveFocusNext() {
        if (focusableViews.size() == 0) {
            Log.d(TAG, "⚠️ No focusable views registered for next focus");
            return;
        }
        
        // Wraps around. With 3 views, index 2 moves to 0.
        currentFocusIndex = (currentFocusIndex + 1) % focusableViews.size();
        View nextView = focusableViews.get(currentFocusIndex);
        Log.d(TAG, "🎯 Moving focus next to index " + currentFocusIndex + ": " + nextView.getClass().getSimpleName());
        // The index moves even if the view refuses focus. currentFocusedView only changes when the
        // focus listener fires.
        nextView.requestFocus();
    }
    
    /**
     * Move focus to previous element
     */
    public void moveFocusPrevious() {
        if (focusableViews.size() == 0) {
            Log.d(TAG, "⚠️ No focusable views registered for previous focus");
            return;
        }
        
        // Adding size keeps the left operand non-negative, because Java's % keeps the dividend's
        // sign. With 3 views, index 0 gives (0 - 1 + 3) % 3 = 2.
        currentFocusIndex = (currentFocusIndex - 1 + focusableViews.size()) % focusableViews.size();
        View prevView = focusableViews.get(currentFocusIndex);
        Log.d(TAG, "🎯 Moving focus previous to index " + currentFocusIndex + ": " + prevView.getClass().getSimpleName());
        prevView.requestFocus();
    }
    
    /**
     * Move focus up
     */
    public void moveFocusUp() {
        if (focusableViews.size() == 0) {
            Log.d(TAG, "⚠️ No focusable views registered for up focus");
            return;
        }
        
        // Simple vertical navigation
        moveFocusPrevious();
    }
    
    /**
     * Move focus down
     */
    public void moveFocusDown() {
        if (focusableViews.size() == 0) {
            Log.d(TAG, "⚠️ No focusable views registered for down focus");
            return;
        }
        
        // Simple vertical navigation
        moveFocusNext();
    }
    
    /**
     * Clear all focusable views (when transitioning between screens)
     */
    public void clearFocusableViews() {
        Log.d(TAG, "🧹 Clearing " + focusableViews.size() + " focusable views");
        focusableViews.clear();
        // Resets to the empty-list state. Scale and listeners on the removed views are left as
        // they are.
        currentFocusIndex = 0;
        currentFocusedView = null;
    }
    
    /**
     * Get current focused view
     */
    public View getCurrentFocusedView() {
        return currentFocusedView;
    }
    
    /**
     * Get number of registered focusable views
     */
    public int getFocusableViewCount() {
        return focusableViews.size();
    }
    
    /**
     * Focus the first available view
     */
    public void focusFirstView() {
        if (focusableViews.size() > 0) {
            currentFocusIndex = 0;
            View firstView = focusableViews.get(0);
            Log.d(TAG, "🎯 Focusing first view: " + firstView.getClass().getSimpleName());
            firstView.requestFocus();
        } else {
            Log.d(TAG, "⚠️ No views to focus");
        }
    }
    
    /**
     * Handle key events for focus navigation
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        Log.d(TAG, "🎮 FocusManager handling key: " + KeyEvent.keyCodeToString(keyCode));
        
        // The four D-pad keys are consumed only while native views are registered. Otherwise they
        // go on to the WebView for web navigation.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                moveFocusUp();
                return !focusableViews.isEmpty();
                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveFocusDown();
                return !focusableViews.isEmpty();
                
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveFocusPrevious();
                return !focusableViews.isEmpty();
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveFocusNext();
                return !focusableViews.isEmpty();
                
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Click on currently focused native view
                if (currentFocusedView != null && currentFocusedView.isClickable()) {
                    Log.d(TAG, "🎯 Performing click on focused view");
                    currentFocusedView.performClick();
                    return true;
                }
                // Not consumed, so the caller can pass CENTER/ENTER on to the WebView.
                return false;
                
            default:
                return false; // Don't consume other keys - let MainActivity handle them
        }
    }
    
    /**
     * Update navigation state based on web app screen
     * This tracks what screen is currently active in the web app
     */
    public void updateNavigationState(String screenName) {
        this.currentScreen = screenName;
        Log.d(TAG, "🎯 Navigation state updated to: " + screenName);
        
        // Clear existing focusable views as we're on a new screen
        clearFocusableViews();
        
        // Store in WebView for reference (but don't create native navigation)
        if (webView != null) {
            // Quote the screen name as a JS string literal so it cannot break out of the script
            String script = String.format(
                "window.currentNavigationState = %s;",
                JSONObject.quote(String.valueOf(screenName))
            );
            // evaluateJavascript must run on the WebView's UI thread. post() also lets this method
            // be called from any thread.
            webView.post(() -> {
                try {
                    webView.evaluateJavascript(script, null);
                    Log.d(TAG, "🎯 Navigation state stored in WebView: " + screenName);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to store navigation state: " + e.getMessage());
                }
            });
        }
    }
    
    /**
     * Request focus for the most appropriate element in current context
     */
    public void requestFocus() {
        // Check if we have registered native view elements
        if (focusableViews.size() > 0) {
            // Native views take priority. The WebView gets focus only when none are registered.
            focusFirstView();
        } else if (webView != null) {
            // Fallback: Focus WebView for web navigation
            webView.post(() -> {
                webView.requestFocus();
                Log.d(TAG, "🎮 Focus requested for WebView (fallback)");
            });
        }
    }
}
