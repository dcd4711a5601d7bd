/*
 * Shows an email and password form built for D-pad navigation and signs the user in through
 * ApiService.login. The login button, the Enter key in the password field and onKeyDown all lead
 * into attemptLogin, which checks the input, locks the form with showLoading and waits for the
 * asynchronous response. Its callbacks switch back to the UI thread through runOnUiThread before
 * touching any view. On success the token goes both to ApiService and to a private
 * SharedPreferences file, and the task is replaced by RealProgramActivity. Every failure path ends
 * in showError, which puts a message under the form.
 */
package com.tv11.keske;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class RealLoginActivity extends AppCompatActivity {
    private static final String TAG = "RealLoginActivity";
    
    /**
     * These are looked up once in initializeViews, so any method that uses them must run after
     * onCreate has called it.
     */
    private EditText emailInput, passwordInput;
    private Button loginButton;
    private ProgressBar progressBar;
    private TextView errorMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeViews runs; otherwise findViewById finds none of
        // these views and the focus setup fails.
        setContentView(R.layout.activity_real_login_native);
        
        initializeViews();
        setupFocusNavigation();
        setupKeyListeners();
        
        Log.d(TAG, "📺 RealLoginActivity loaded for Android TV");
    }
    
    private void initializeViews() {
        emailInput = findViewById(R.id.email_input);
        passwordInput = findViewById(R.id.password_input);
        loginButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.progress_bar);
        errorMessage = findViewById(R.id.error_message);
        
        // Enable TV focus navigation
        emailInput.setFocusable(true);
        // Being focusable in touch mode lets a field keep focus even when the device is in touch
        // mode, so the requestFocus calls from the D-pad handlers still take effect.
        emailInput.setFocusableInTouchMode(true);
        passwordInput.setFocusable(true);
        passwordInput.setFocusableInTouchMode(true);
        loginButton.setFocusable(true);
        loginButton.setFocusableInTouchMode(true);
    }
    
    private void setupFocusNavigation() {
        // Starting on the email field matches the Enter chain of email, then password, then
        // submit.
        emailInput.requestFocus();
    }
    
    private void setupKeyListeners() {
        loginButton.setOnClickListener(v -> attemptLogin());
        
        // Handle Enter key presses
        emailInput.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one press moves focus once. Returning true consumes
            // Enter, and every other key returns false so normal typing still works.
            if (event.getAction() == KeyEvent.ACTION_DOWN && 
                keyCode == KeyEvent.KEYCODE_ENTER) {
                passwordInput.requestFocus();
                return true;
            }
            return false;
        });
        
        passwordInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && 
                keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter in the password field submits at once, so the user does not have to move
                // to the button first.
                attemptLogin();
                return true;
            }
            return false;
        });
    }
    
    private void attemptLogin() {
        // Only the email is trimmed; the password is sent as typed. Input of only spaces counts as
        // empty and never reaches the server.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        
        // Clear previous error
        errorMessage.setVisibility(View.GONE);
        
        // The password is trimmed only for this check and is sent untrimmed, so "  x" passes and
        // goes out with its spaces.
        if (email.isEmpty() || password.trim().isEmpty()) {
            showError("Vul beide velden in");
            return;
        }
        
        // The form stays disabled while the request is pending, which stops a second request from
        // starting; each result path below calls showLoading(false) to unlock it.
        showLoading(true);
        hideKeyboard();
        
        // Use ApiService for authentication
        ApiService.login(email, password).thenAccept(response -> runOnUiThread(() -> {
            // The future's callback may run off the main thread, which is why all view work is
            // wrapped in runOnUiThread.
            showLoading(false);
            
            try {
                // Success needs a "success" key holding true. A missing key or false goes to the
                // error branch, and a non-boolean value makes getBoolean throw into the catch
                // below.
                if (response.has("success") && response.getBoolean("success")) {
                    // A missing token becomes an empty string and is still saved.
                    // RealProgramActivity then treats the user as logged out and sends them back
                    // here.
                    String token = response.optString("token", "");
                    JSONObject user = response.optJSONObject("user");
                    
                    // Save token using ApiService
                    ApiService.setAuthToken(token);
                    
                    // Save additional login state to SharedPreferences
                    SharedPreferences prefs = getSharedPreferences("TVEllefPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("auth_token", token);
                    editor.putBoolean("is_logged_in", true);
                    
                    // The user object is optional. Without it only the token and the flag are
                    // written, and any user values already in the file stay as they were.
                    if (user != null) {
                        editor.putString("user_name", user.optString("name", ""))
                              .putString("user_email", user.optString("email", ""))
                              .putBoolean("user_is_vip", user.optBoolean("is_vip", false))
                              .putInt("user_id", user.optInt("id", 0));
                    }
                    // apply updates the in-memory preferences at once and writes them to disk
                    // later, so the next activity already reads the new values.
                    editor.apply();
                    
                    Log.d(TAG, "✅ Login successful, token saved, navigating to programs");
                    // Navigate to programs
                    Intent intent = new Intent(this, RealProgramActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes this screen and everything beneath
                    // it, so Back from the program list cannot return to the form.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    
                } else {
                    // An "error" string goes through translateErrorMessage. A response with
                    // neither key gets a generic message, and the whole response is logged.
                    if (response.has("error")) {
                        String errorMsg = response.optString("error", "Login mislukt");
                        // Translate common error messages
                        String translatedError = translateErrorMessage(errorMsg);
                        showError(translatedError);
                        Log.w(TAG, "❌ Login failed: " + errorMsg);
                    } else {
                        showError("Er is een onbekende fout opgetreden");
                        Log.w(TAG, "❌ Unknown response format: " + response.toString());
                    }
                }
            } catch (Exception e) {
                // Catches JSON errors thrown in the branches above, such as a non-boolean
                // "success" value.
                Log.e(TAG, "Error parsing login response: " + e.getMessage(), e);
                showError("Verbindingsfout");
            }
        })).exceptionally(error -> {
            // Covers failures of the request itself, as opposed to error responses. Returning null
            // completes the chain with no value.
            runOnUiThread(() -> {
                showLoading(false);
                Log.e(TAG, "Network error during login: " + error.getMessage(), error);
                showError("Geen internetverbinding");
            });
            return null;
        });
    }
    
    /**
     * Matches on the lowercased text, so "Invalid Credentials" hits the first case. Text that
     * matches nothing comes back unchanged, with its original case.
     */
    private String translateErrorMessage(String error) {
        // Translate common backend errors to Dutch
        switch (error.toLowerCase()) {
            case "invalid credentials":
                return "Inloggegevens zijn onjuist";
            case "vip account required. please upgrade at tvellef.nl":
                return "U bent geen VIP. Ga naar tvstation.example om VIP te worden";
            case "email and password required":
                return "E-mail en wachtwoord zijn verplicht";
            case "login failed":
                return "Inloggen mislukt";
            case "database connection failed":
                return "Database verbinding mislukt";
            default:
                return error; // Return original if no translation found
        }
    }
    
    /**
     * The button label, the progress bar and the enabled state of all three inputs always change
     * together.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!show);
        loginButton.setText(show ? "Inloggen..." : "Inloggen");
        emailInput.setEnabled(!show);
        passwordInput.setEnabled(!show);
    }
    
    private void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token. With no focused view,
        // nothing is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
    
    private void showError(String message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
        Log.w(TAG, "⚠️ Error shown: " + message);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onKeyDown only receives keys that the focused view did not consume. Enter inside either
        // field is already taken by the key listeners, so these branches mostly handle the keys
        // those listeners let through.
        View currentFocus = getCurrentFocus();
        
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Back only closes this screen and starts no other.
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                    
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (currentFocus == passwordInput) {
                        emailInput.requestFocus();
                        return true;
                    } else if (currentFocus == loginButton) {
                        passwordInput.requestFocus();
                        return true;
                    }
                    // A break falls through to super.onKeyDown, so cases with no explicit target,
                    // such as Up on the email field, get the default handling.
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (currentFocus == emailInput) {
                        passwordInput.requestFocus();
                        return true;
                    } else if (currentFocus == passwordInput) {
                        loginButton.requestFocus();
                        return true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (currentFocus == loginButton) {
                        attemptLogin();
                        return true;
                    } else if (currentFocus == emailInput) {
                        passwordInput.requestFocus();
                        return true;
                    } else if (currentFocus == passwordInput) {
                        attemptLogin();
                        return true;
                    }
                    break;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Ensure focus is on first field when returning to this screen
        emailInput.requestFocus();
    }
}
