/*
 * Calls a remote portal's HTTP JSON endpoints off the calling thread and hands each parsed reply
 * back through a CompletableFuture. Every request method follows the same path: open an
 * HttpURLConnection with 10-second connect and read timeouts, read the whole body from the success
 * or error stream, and parse it as a JSON object. The bearer token lives in one static field
 * shared by all callers. Login stores it and the two fetch methods attach it, so a fetch made
 * before a successful login or setAuthToken goes out without an Authorization header. Failures
 * never complete a future exceptionally; they become a JSON object holding a single "error"
 * message.
 */
package com.tv11.keske;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class ApiService {
    private static final String TAG = "ApiService";
    // The system property "portal.url" points the app at another portal, e.g. the stand-in in stubs/.
    private static final String BASE_URL = System.getProperty("portal.url", "https://media-portal.example/api");
    /**
     * Null means no session. It is written by login, setAuthToken and clearAuthToken, and read by
     * both fetch methods.
     */
    private static String authToken = null;
    
    // Login functie
    public static CompletableFuture<JSONObject> login(String email, String password) {
        // With no executor given, the work runs on the common ForkJoinPool, so the network call
        // does not block the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Log.d(TAG, "🔐 Attempting login for: " + email);
                
                URL url = new URL(BASE_URL + "/auth/login.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Needed before getOutputStream so the connection can send the JSON body with the
                // POST.
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                JSONObject loginData = new JSONObject();
                loginData.put("email", email);
                loginData.put("password", password);
                
                OutputStream os = conn.getOutputStream();
                // The body must be written and closed before getResponseCode below, which waits
                // for the server's reply.
                os.write(loginData.toString().getBytes());
                os.flush();
                os.close();
                
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "📡 API Response Code: " + responseCode);
                
                // Codes 200 to 299 are read from the normal stream and all others from the error
                // stream, so a server's JSON error body still reaches the caller.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseCode >= 200 && responseCode < 300 ? 
                    conn.getInputStream() : conn.getErrorStream()
                ));
                
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one string,
                // which is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                String responseStr = response.toString();
                // The body may contain the auth token, so only its size is logged
                Log.d(TAG, "📨 API Response received (" + responseStr.length() + " chars)");
                
                // A body that is not a JSON object throws here and ends in the catch block's error
                // object.
                JSONObject result = new JSONObject(responseStr);
                
                // Both conditions must hold. A 401 reply that carries "token" is ignored, and a
                // 200 reply without it leaves any earlier token in place.
                if (responseCode >= 200 && responseCode < 300 && result.has("token")) {
                    authToken = result.getString("token");
                    Log.d(TAG, "🔑 Auth token saved");
                } else {
                    Log.w(TAG, "⚠️ Login failed - Response code: " + responseCode);
                }
                
                // On a non-2xx code the parsed reply is still returned, so callers must check its
                // own fields as well as "token".
                return result;
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Login error: " + e.getMessage(), e);
                // Returning an object with an "error" key instead of rethrowing means the future
                // always completes with a value, and callers test for that key.
                JSONObject errorResult = new JSONObject();
                try {
                    errorResult.put("error", "Verbindingsfout: " + e.getMessage());
                } catch (Exception jsonError) {
                    Log.e(TAG, "Error creating error JSON", jsonError);
                }
                return errorResult;
            }
        });
    }
    
    // Programma's ophalen
    public static CompletableFuture<JSONObject> getPrograms() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Log.d(TAG, "📺 Fetching programs with token: " + (authToken != null ? "present" : "missing"));
                
                URL url = new URL(BASE_URL + "/programs/index.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                // Without a token the request is still sent, and the server's reply, success or
                // error, is returned unchanged.
                if (authToken != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "📡 Programs API Response Code: " + responseCode);
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseCode >= 200 && responseCode < 300 ? 
                    conn.getInputStream() : conn.getErrorStream()
                ));
                
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                String responseStr = response.toString();
                Log.d(TAG, "📨 Programs Response: " + responseStr);
                
                return new JSONObject(responseStr);
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Get programs error: " + e.getMessage(), e);
                JSONObject errorResult = new JSONObject();
                try {
                    errorResult.put("error", "Fout bij ophalen programma's: " + e.getMessage());
                } catch (Exception jsonError) {
                    Log.e(TAG, "Error creating error JSON", jsonError);
                }
                return errorResult;
            }
        });
    }
    
    // Video's van programma ophalen
    public static CompletableFuture<JSONObject> getProgramVideos(int programId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Log.d(TAG, "🎬 Fetching videos for program: " + programId);
                
                // The id is an int, so it needs no URL encoding. For example, 42 yields
                // programs/videos.php?program_id=42.
                URL url = new URL(BASE_URL + "/programs/videos.php?program_id=" + programId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                if (authToken != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "📡 Videos API Response Code: " + responseCode);
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseCode >= 200 && responseCode < 300 ? 
                    conn.getInputStream() : conn.getErrorStream()
                ));
                
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                String responseStr = response.toString();
                Log.d(TAG, "📨 Videos Response: " + responseStr);
                
                return new JSONObject(responseStr);
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Get program videos error: " + e.getMessage(), e);
                JSONObject errorResult = new JSONObject();
                try {
                    errorResult.put("error", "Fout bij ophalen video's: " + e.getMessage());
                } catch (Exception jsonError) {
                    Log.e(TAG, "Error creating error JSON", jsonError);
                }
                return errorResult;
            }
        });
    }
    
    // Setter voor auth token
    public static void setAuthToken(String token) {
        // Replaces the token used by later fetches. Passing null has the same effect as
        // clearAuthToken apart from the log message.
        authToken = token;
        Log.d(TAG, "🔑 Auth token updated");
    }
    
    // Getter voor auth token
    public static String getAuthToken() {
        return authToken;
    }
    
    // Token wissen
    public static void clearAuthToken() {
        // Later fetches then send no Authorization header until login succeeds again or
        // setAuthToken is called.
        authToken = null;
        Log.d(TAG, "🗑️ Auth token cleared");
    }
}
