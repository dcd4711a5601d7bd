package com.tv11.keske;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import portal.PortalStub;

/** What the tests do as the device and its user: remote keys, the next screen, the portal. */
final class Screens {
    private Screens() {}

    /**
     * What the device and the outside world provide: the manifest's Picasso provider (Robolectric
     * creates no providers by itself) and the portal stand-in on the port ApiService is pointed at.
     */
    static void startPortal() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            new PortalStub().start(Integer.getInteger("portal.port"));
        } catch (BindException alreadyRunning) {
            // Started by an earlier test.
        }
    }

    /** A server that takes requests and never answers: a player on it stays open. */
    static ServerSocket silentServer() throws IOException {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** A key press as the remote sends it: down, then up, through the activity's window. */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work (portal requests, players) run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The card at a position of a grid, scrolled into view. */
    static View card(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
