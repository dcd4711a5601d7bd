/*
 * Drives the login screen as a user would, opened from the home screen's VIP button, against the
 * portal started before each test. The success case checks the intent that replaces the task and
 * each session value written to the TVEllefPrefs file; the failure cases check that the message
 * appears, the screen stays open and the button is usable again. Requests run in the background,
 * so outcomes are awaited with waitFor rather than a single idle.
 */
package com.tv11.keske;

import static com.tv11.keske.Screens.nextScreen;
import static com.tv11.keske.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void startPortal() throws Exception {
        Screens.startPortal();
    }

    /** Opens the login screen from the home screen's VIP button and submits the form. */
    static Activity login(String email, String password) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.vip_button).performClick();
        // The login screen is built from the intent the VIP button actually started, so it gets
        // whatever extras home passed.
        Activity login = Robolectric.buildActivity(RealLoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.email_input)).setText(email);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        // The click only starts the attempt; callers wait for its outcome.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void vipAccountLogsInStoresTheSessionAndOpensThePrograms() throws Exception {
        Activity login = login("vip@keske.test", "geheim123");
        waitFor(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RealProgramActivity.class.getName(), next.getComponent().getClassName());
        // Both flags together clear the task, so Back from the program grid cannot return to
        // login.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        SharedPreferences prefs = login.getSharedPreferences("TVEllefPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("is_logged_in", false));
        // The stored token must equal ApiService's in-memory token, and the next line requires it
        // to be non-empty.
        assertEquals(ApiService.getAuthToken(), prefs.getString("auth_token", null));
        assertFalse(ApiService.getAuthToken().isEmpty());
        assertEquals("Vera de Vries", prefs.getString("user_name", null));
        assertTrue(prefs.getBoolean("user_is_vip", false));
    }

    @Test
    public void failuresShowTheirDutchMessage() throws Exception {
        assertError(login("vip@keske.test", "fout"), "Inloggegevens zijn onjuist");
        assertError(login("gewoon@keske.test", "gewoon123"), "U bent geen VIP. Ga naar tvstation.example om VIP te worden");

        // A blank password is answered at once without waiting: the message is set, the progress
        // bar stays gone and the button stays enabled.
        Activity empty = login("vip@keske.test", "   ");
        TextView error = empty.findViewById(R.id.error_message);
        assertEquals("Vul beide velden in", error.getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(empty.findViewById(R.id.login_button).isEnabled());
    }

    private static void assertError(Activity login, String message) throws Exception {
        TextView error = login.findViewById(R.id.error_message);
        // The message view turns visible only once the portal's answer has been handled, so
        // waiting on visibility orders the checks after it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(message, error.getText().toString());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }
}
