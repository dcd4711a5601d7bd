/*
 * Drives the app from its launch intent the way a launcher would, following each screen it starts
 * until one starts nothing, then prints that last screen's class and its visible text views.
 * Robolectric builds each activity, and the main looper is idled after setup so posted work, such
 * as a screen that forwards to the next, runs before the next started intent is read.
 */
package com.tv11.keske;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README), not a test: Robolectric is the device. It brings up the portal
 * stand-in, starts the app as the TV launcher does, follows the screens it opens and prints the
 * last one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Screens.startPortal();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        while (intent != null) {
            // The intent's component names the class to build; this cast is why the method
            // suppresses the unchecked warning.
            Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(next, intent).setup().get();
            Screens.idle();
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view returns before its children are visited, so nothing inside an
        // invisible group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText()
                    + (view.isFocused() ? "  <- focus" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
