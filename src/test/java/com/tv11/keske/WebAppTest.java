/*
 * Exercises WebAppActivity through the JavaScript interface Capacitor registers on the WebView,
 * posting plugin calls as the page would and reading each answer from the last script the bridge
 * evaluates. It covers the ExoPlayer plugin's start and stop calls, the NativeBridge navigation
 * state that Back follows, the auth token kept in the TVEllefPrefs file, the keyboard request, and
 * the focus helper's movement over registered native views.
 */
package com.tv11.keske;

import static com.tv11.keske.Screens.press;
import static com.tv11.keske.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;

import com.getcapacitor.MessageHandler;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    private WebAppActivity host;
    private WebView webView;
    /**
     * Incremented before each call, so each call in a test has its own callback id to match its
     * answer by.
     */
    private int callbackId;

    @Before
    public void startHost() {
        // A WebView package with a name and version is set on the shadow before the host is built,
        // so code that asks for the current WebView package gets one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        host = Robolectric.buildActivity(WebAppActivity.class).setup().get();
        webView = host.getBridge().getWebView();
    }

    /** A plugin call as Capacitor's JavaScript bridge posts it; returns the answer it gives the page. */
    private JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The options object is inserted raw into the message, so the options string must itself
        // be valid JSON.
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Answers arrive asynchronously; the wait ends once the last evaluated script mentions
        // this call's id. String.valueOf turns a null script into text so the check cannot throw.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The answer is the JSON between the first '(' and the last ')' of the script; for a
        // script of the form f({...}) this yields {...}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    @Test
    public void exoPlayerPluginOpensThePlayerAndStopVideoClosesIt() throws Exception {
        try (ServerSocket silent = Screens.silentServer()) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/journaal/mp4-high.mp4";
            // isLive travels to the intent; the fields left out get defaults, an empty description
            // and a starting position of -1.
            JSONObject answer = call("ExoPlayer", "startVideo", "{\"url\":\"" + url + "\",\"title\":\"Journaal\",\"isLive\":true}");
            assertTrue(answer.getBoolean("success"));
            Intent intent = shadowOf(host).getNextStartedActivity();
            assertEquals(ExoPlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(url, intent.getStringExtra("video_url"));
            assertEquals("Journaal", intent.getStringExtra("video_title"));
            assertEquals("", intent.getStringExtra("video_description"));
            assertTrue(intent.getBooleanExtra("is_live", false));
            assertEquals(-1L, intent.getLongExtra("starting_position", 0));

            Activity player = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
            // stopVideo is expected to finish the open player activity; idling lets that finishing
            // run.
            assertTrue(call("ExoPlayer", "stopVideo", "{}").getBoolean("success"));
            Screens.idle();
            assertTrue(player.isFinishing());
        }
    }

    @Test
    public void startVideoWithoutAUrlIsRejected() throws Exception {
        JSONObject answer = call("ExoPlayer", "startVideo", "{\"title\":\"Journaal\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Video URL is required", answer.getJSONObject("error").getString("message"));
        // A rejected call starts no activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void backFollowsTheNavigationStateThatTheWebSideSets() throws Exception {
        // In the initial state Back does not close the host.
        press(host, KeyEvent.KEYCODE_BACK);
        assertFalse(host.isFinishing());

        assertTrue(call("NativeBridge", "setNavigationState", "{\"state\":\"program\"}").getBoolean("success"));
        assertEquals("program", call("NativeBridge", "getNavigationState", "{}").getJSONObject("data").getString("state"));
        // In program state NativeBridge takes Back and asks the page to go back to main through
        // window.AndroidBridge.
        press(host, KeyEvent.KEYCODE_BACK);
        assertEquals("if (window.AndroidBridge) { window.AndroidBridge.navigateBack('main'); }", shadowOf(webView).getLastEvaluatedJavascript());

        // An unknown state is refused and leaves the previous one in place.
        JSONObject unknown = call("NativeBridge", "setNavigationState", "{\"state\":\"nergens\"}");
        assertEquals("Invalid state", unknown.getJSONObject("error").getString("message"));
        assertEquals("program", call("NativeBridge", "getNavigationState", "{}").getJSONObject("data").getString("state"));
        assertFalse(host.isFinishing());
    }

    @Test
    public void authTokenRoundTripsThroughTheAppsPreferences() throws Exception {
        SharedPreferences prefs = host.getSharedPreferences("TVEllefPrefs", Context.MODE_PRIVATE);
        call("NativeBridge", "saveAuthToken", "{\"token\":\"abc123\"}");
        assertEquals("abc123", prefs.getString("auth_token", null));
        assertEquals("abc123", call("NativeBridge", "getAuthToken", "{}").getJSONObject("data").getString("token"));

        call("NativeBridge", "clearAuthToken", "{}");
        assertFalse(prefs.contains("auth_token"));
        // After clearing, the answer's data has no token key at all rather than an empty one.
        assertFalse(call("NativeBridge", "getAuthToken", "{}").getJSONObject("data").has("token"));
    }

    @Test
    public void requestKeyboardShowsTheKeyboard() throws Exception {
        assertTrue(call("NativeBridge", "requestKeyboard", "{}").getBoolean("success"));
        assertTrue(shadowOf((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void focusHelperMovesOverRegisteredViewsWithWrapAroundAndClearsThemForANewScreen() {
        // With no native views registered the D-pad is left to the WebView.
        assertFalse(host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));

        AtomicInteger clicks = new AtomicInteger();
        Button first = new Button(host);
        Button second = new Button(host);
        second.setOnClickListener(v -> clicks.incrementAndGet());
        host.addContentView(first, new android.view.ViewGroup.LayoutParams(200, 100));
        host.addContentView(second, new android.view.ViewGroup.LayoutParams(200, 100));
        // Registration order is the focus order; requestFocus puts focus on the first registered
        // view.
        host.focusManager.registerFocusableView(first);
        host.focusManager.registerFocusableView(second);
        host.focusManager.requestFocus();
        assertTrue(first.isFocused());

        press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(second.isFocused());
        // Right from the last view wraps to the first and Up from the first wraps to the last, so
        // both axes step through the same list.
        press(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(first.isFocused());
        press(host, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(second.isFocused());
        // Centre clicks the focused view, here the second button, exactly once.
        press(host, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, clicks.get());

        // A navigation state change writes the state into the page as a global and drops each
        // registered view, as the count of 0 confirms.
        host.focusManager.updateNavigationState("program");
        Screens.idle();
        assertEquals("window.currentNavigationState = \"program\";", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(0, host.focusManager.getFocusableViewCount());
    }
}
