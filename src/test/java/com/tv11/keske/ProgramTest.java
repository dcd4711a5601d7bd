/*
 * Checks the program grid after a real login against the portal: its two live cards followed by
 * the portal's programs, where each card leads, that a rebound card does not take a late poster
 * meant for its previous program, that a missing or rejected session sends the user to login and
 * wipes the stored session, and that logout clears everything and returns home in a fresh task.
 */
package com.tv11.keske;

import static com.tv11.keske.Screens.card;
import static com.tv11.keske.Screens.nextScreen;
import static com.tv11.keske.Screens.text;
import static com.tv11.keske.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    @Before
    public void startPortal() throws Exception {
        Screens.startPortal();
    }

    /** Logs in as the VIP account and opens the program grid as the login screen does. */
    static Activity programsAfterLogin() throws Exception {
        // Reuses LoginTest's flow, so the session in preferences and in ApiService is the one the
        // portal issued.
        Activity login = LoginTest.login("vip@keske.test", "geheim123");
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(RealProgramActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @Test
    public void gridShowsTheLiveCardsThenThePortalsProgramsAndEachCardLeadsOn() throws Exception {
        Activity programs = programsAfterLogin();
        RecyclerView grid = programs.findViewById(R.id.programs_recycler);
        // Five items are two live cards and three programs; waiting on the count covers the
        // background fetch.
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        assertEquals("📺 Live uitzending", text(card(grid, 0), R.id.program_title));
        assertEquals("Dorpsnieuws", text(card(grid, 2), R.id.program_title));
        assertEquals("Sportcafé", text(card(grid, 3), R.id.program_title));
        assertEquals("Kookkunst", text(card(grid, 4), R.id.program_title));

        card(grid, 0).performClick();
        assertEquals(LiveStreamActivity.class.getName(), nextScreen(programs));
        card(grid, 1).performClick();
        assertEquals(LiveStreamPlusActivity.class.getName(), nextScreen(programs));
        // Card 3 is the second portal program; its extras carry the program's id as a string and
        // its title.
        card(grid, 3).performClick();
        Intent videos = shadowOf(programs).getNextStartedActivity();
        assertEquals(RealVideoSelectionActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals("2", videos.getStringExtra("program_id"));
        assertEquals("Sportcafé", videos.getStringExtra("program_title"));
    }

    @Test
    public void aCardReboundToAProgramWithoutPosterKeepsThePlaceholderWhenTheOldPosterArrives() throws Exception {
        Activity programs = programsAfterLogin();
        RecyclerView grid = programs.findViewById(R.id.programs_recycler);
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        ProgramAdapter adapter = (ProgramAdapter) grid.getAdapter();

        // answer holds the poster response back until the card has been rebound; answered signals
        // that the bytes were written.
        CountDownLatch answer = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // The bytes are read before blocking, so the response goes out as soon as the latch
            // opens.
            byte[] poster = Files.readAllBytes(Paths.get("stubs/files/posters/dorpsnieuws.png"));
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, poster.length);
            exchange.getResponseBody().write(poster);
            exchange.close();
            answered.countDown();
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/poster.png";
            // One program whose poster URL points at the slow server starts an image load into
            // card 0.
            adapter.setPrograms(new JSONArray().put(new JSONObject().put("id", "1").put("title", "Dorpsnieuws").put("poster", url)));
            ImageView image = card(grid, 0).findViewById(R.id.program_image);
            // Rebinding to a program without poster reuses the same ImageView, as assertSame
            // confirms; that reuse is the case under test.
            adapter.setPrograms(new JSONArray().put(new JSONObject().put("id", "3").put("title", "Kookkunst")));
            assertSame(image, card(grid, 0).findViewById(R.id.program_image));

            answer.countDown();
            answered.await();
            // After the bytes are sent, about 1.5 s of idling gives the late image time to arrive;
            // the placeholder must still be shown afterwards.
            long settled = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals(R.drawable.thumbnail_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
        } finally {
            // stop(0) shuts the server without waiting for open exchanges, also when an assertion
            // above fails.
            slow.stop(0);
        }
    }

    @Test
    public void withoutAValidSessionTheGridGoesToLogin() throws Exception {
        // No session at all: the grid finishes during setup and goes to login.
        Activity noSession = Robolectric.buildActivity(RealProgramActivity.class).setup().get();
        assertTrue(noSession.isFinishing());
        assertEquals(RealLoginActivity.class.getName(), nextScreen(noSession));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TVEllefPrefs", Context.MODE_PRIVATE);
        // A stored but unknown token is only found out from the portal's answer, so this case is
        // awaited, and afterwards the whole preferences file must be empty.
        prefs.edit().putBoolean("is_logged_in", true).putString("auth_token", "verlopen").commit();
        Activity unknownToken = Robolectric.buildActivity(RealProgramActivity.class).setup().get();
        waitFor(unknownToken::isFinishing);
        assertEquals(RealLoginActivity.class.getName(), nextScreen(unknownToken));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsHome() throws Exception {
        Activity programs = programsAfterLogin();
        programs.findViewById(R.id.vip_status_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uitloggen", shadowOf(dialog).getTitle().toString());
        // Idling lets the work of the confirm button finish on the main looper before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertTrue(programs.getSharedPreferences("TVEllefPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(ApiService.getAuthToken());
        Intent home = shadowOf(programs).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(programs.isFinishing());
    }
}
