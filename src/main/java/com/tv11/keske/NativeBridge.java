/*
 * Capacitor plugin that lets the web page report which screen it is showing and store an auth
 * token, and lets native code turn a hardware Back press into navigation inside the page.
 * JavaScript calls setNavigationState as screens change. Native code calls handleBackPress, which
 * reads that state and, for most states, runs window.AndroidBridge.navigateBack in the WebView
 * through notifyWebView. The token is kept in the TVEllefPrefs SharedPreferences file under
 * auth_token, and the authToken field mirrors the last value saved or cleared.
 */
package com.tv11.keske;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeBridge")
public class NativeBridge extends Plugin {
    private static final String TAG = "NativeBridge";
    
    // Navigation states
    public enum NavigationState {
        SPLASH,
        HOME,
        LOGIN,
        MAIN,
        PROGRAM,
        VIDEO,
        LIVE
    }
    
    /**
     * Starts at SPLASH, so Back is swallowed until JavaScript reports a screen. The plugin calls,
     * setCurrentState and handleBackPress all share this value.
     */
    private NavigationState currentState = NavigationState.SPLASH;
    
    
    private String authToken = null;
    
    /**
     * The same preferences file name is used by the save, get and clear methods, so all three see
     * one store.
     */
    private static final String PREFS_NAME = "TVEllefPrefs";
    
    /**
     * JavaScript kan de actuele state instellen
     */
    @PluginMethod
    public void setNavigationState(PluginCall call) {
        String state = call.getString("state");
        Log.d(TAG, "🎯 Navigation state changed to: " + state);
        
        try {
            // valueOf is case-sensitive, so the name is upper-cased first; for example "program"
            // becomes PROGRAM. An unknown name throws IllegalArgumentException, and a missing
            // state is null, so toUpperCase throws. Either way the catch rejects the call and
            // currentState keeps its old value.
            currentState = NavigationState.valueOf(state.toUpperCase());
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Invalid navigation state: " + state);
            call.reject("Invalid state");
        }
    }
    
    /**
     * Haal de huidige state op
     */
    @PluginMethod
    public void getNavigationState(PluginCall call) {
        JSObject result = new JSObject();
        try {
            // The name is lower-cased so the result round-trips with what setNavigationState
            // accepts; for example VIDEO is returned as "video".
            result.put("state", currentState.name().toLowerCase());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to get state");
        }
    }
    
    
    /**
     * Sla auth token op
     */
    @PluginMethod
    public void saveAuthToken(PluginCall call) {
        String token = call.getString("token");
        Log.d(TAG, "🔐 Saving auth token");
        
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate getAuthToken already sees the new value. A missing token arrives as null,
        // and putString with null removes the key.
        prefs.edit().putString("auth_token", token).apply();
        
        authToken = token;
        call.resolve();
    }
    
    /**
     * Haal auth token op
     */
    @PluginMethod
    public void getAuthToken(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads from preferences rather than from the authToken field, so a token saved in an
        // earlier run of the app is still returned. When nothing is stored, the result carries a
        // null token.
        String token = prefs.getString("auth_token", null);
        
        JSObject result = new JSObject();
        try {
            result.put("token", token);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to get token");
        }
    }
    
    /**
     * Wis auth token
     */
    @PluginMethod
    public void clearAuthToken(PluginCall call) {
        Log.d(TAG, "🔐 Clearing auth token");
        
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("auth_token").apply();
        
        authToken = null;
        call.resolve();
    }
    
    /**
     * Show keyboard for text input
     */
    @PluginMethod
    public void requestKeyboard(PluginCall call) {
        Log.d(TAG, "⌨️ Keyboard requested via NativeBridge");
        
        // View focus and keyboard calls must run on the UI thread. The call is resolved or
        // rejected from inside the posted block, after this plugin method has already returned.
        getActivity().runOnUiThread(() -> {
            try {
                // Get the WebView from the bridge
                WebView webView = getBridge().getWebView();
                
                // Make sure WebView can receive focus
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                // The WebView needs input focus, or the soft keyboard has no view to attach to.
                webView.requestFocus();
                
                // Force show keyboard
                InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput hides the keyboard if it is already showing. SHOW_FORCED keeps
                // it open until it is hidden explicitly.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                
                Log.d(TAG, "⌨️ Keyboard should now be visible via NativeBridge");
                call.resolve();
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to show keyboard via NativeBridge: " + e.getMessage());
                call.reject("Failed to show keyboard: " + e.getMessage());
            }
        });
    }
    
    /**
     * Helper methodes voor direct aanroepen (niet vanuit JavaScript)
     */
    public void setCurrentState(String state) {
        // Same parsing as setNavigationState, but for native callers. An invalid name is only
        // logged, and the previous state is kept.
        try {
            currentState = NavigationState.valueOf(state.toUpperCase());
            Log.d(TAG, "🎯 State updated directly: " + currentState);
        } catch (Exception e) {
            Log.e(TAG, "Invalid state in direct call: " + state);
        }
    }
    
    public NavigationState getCurrentState() {
        return currentState;
    }
    
    /**
     * Handle native back press gebaseerd op state
     */
    public boolean handleBackPress() {
        Log.d(TAG, "🔙 Native back press - Current state: " + currentState);
        
        // All seven states return true, so Back is always consumed here. PROGRAM goes to main,
        // VIDEO goes to program, and LIVE, MAIN and LOGIN go to home, while SPLASH and HOME stay
        // put.
        switch (currentState) {
            case SPLASH:
                // Consume event tijdens splash
                return true;
                
            case PROGRAM:
                // Van programma terug naar main
                Log.d(TAG, "🔙 Back from program to main");
                notifyWebView("navigateBack", "main");
                return true;
                
            case VIDEO:
                // Van video terug naar programma
                Log.d(TAG, "🔙 Back from video to program");
                notifyWebView("navigateBack", "program");
                return true;
                
            case LIVE:
                // Van live terug naar home
                Log.d(TAG, "🔙 Back from login/live to home");
                notifyWebView("navigateBack", "home");
                return true;
                
            case MAIN:
                // Van main uitloggen naar home
                Log.d(TAG, "🔙 Back from main to home (logout)");
                notifyWebView("navigateBack", "home");
                return true;
                
            case HOME:
                // Al op home, event wordt geconsumeerd
                Log.d(TAG, "🔙 Already at home, staying here");
                return true;
                
            case LOGIN:
                // Van login terug naar home
                Log.d(TAG, "🔙 Back from login/live to home");
                notifyWebView("navigateBack", "home");
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Stuur functie aanroep naar WebView
     */
    private void notifyWebView(String functionName, String param) {
        // The function name and parameter are pasted into the script inside single quotes. For
        // example, navigateBack and home give: if (window.AndroidBridge) {
        // window.AndroidBridge.navigateBack('home'); }. The guard makes the script do nothing when
        // the page has not defined AndroidBridge.
        String js = String.format(
            "if (window.AndroidBridge) { " +
            "window.AndroidBridge.%s('%s'); " +
            "}", 
            functionName, param
        );
        
        // WebView methods must be called on the UI thread, so the script is posted there. The
        // result callback is null because nothing is read back.
        getActivity().runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                webView.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to notify WebView: " + e.getMessage());
            }
        });
    }
}
