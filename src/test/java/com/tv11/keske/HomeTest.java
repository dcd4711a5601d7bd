/*
 * Checks the home screen from outside: the launcher entry forwards to it, a stored session makes
 * it skip on to the program grid, and remote keys move focus between its two buttons, open the
 * focused one and leave. Each started screen is only read from Robolectric's record of started
 * activities, not built.
 */
package com.tv11.keske;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tv11.keske.Screens.nextScreen;
import static com.tv11.keske.Screens.press;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherOpensHomeAndAStoredSessionGoesOnToThePrograms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch activity is expected to finish itself during setup and start HomeActivity, so
        // it does not stay on the back stack.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen(main));

        // commit writes synchronously, so the next HomeActivity sees the logged-in flag and token
        // in onCreate; the same token is then expected in ApiService's static state.
        context.getSharedPreferences("TVEllefPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true).putString("auth_token", "token-1").commit();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.isFinishing());
        assertEquals(RealProgramActivity.class.getName(), nextScreen(home));
        assertEquals("token-1", ApiService.getAuthToken());
    }

    @Test
    public void dpadMovesBetweenTheButtonsCentreOpensTheFocusedOneAndBackLeaves() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling runs work posted to the main looper so focus has settled before it is checked.
        Screens.idle();
        View live = home.findViewById(R.id.live_button);
        View vip = home.findViewById(R.id.vip_button);
        assertTrue(live.isFocused());

        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(vip.isFocused());
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(RealLoginActivity.class.getName(), nextScreen(home));

        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(live.isFocused());
        // Enter selects the focused button just as Centre did above.
        press(home, KeyEvent.KEYCODE_ENTER);
        assertEquals(LiveStreamActivity.class.getName(), nextScreen(home));

        press(home, KeyEvent.KEYCODE_BACK);
        assertTrue(home.isFinishing());
    }
}
