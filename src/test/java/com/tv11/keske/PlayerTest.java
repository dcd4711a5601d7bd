/*
 * Plays portal-served files through the ExoPlayer screen and the platform VideoView screen and
 * checks how each ends: closing at the end of playback, one fallback from an HD file to the
 * standard one, closing after a second failure, and Back needing two presses. The number and text
 * of toasts, read through ShadowToast, show which path was taken. For the VideoView screen nothing
 * decodes, so the tests fire the view's prepared, error and completion listeners themselves. A
 * server that accepts but never answers keeps a player open for the key tests.
 */
package com.tv11.keske;

import static com.tv11.keske.Screens.press;
import static com.tv11.keske.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * portal.port is read from the system properties, the same port startPortal binds, so these
     * URLs reach the files it serves.
     */
    private static final String MEDIA = "http://127.0.0.1:" + Integer.getInteger("portal.port") + "/files/media/";

    @Before
    public void startPortal() throws Exception {
        Screens.startPortal();
    }

    /**
     * Builds the extras each player screen here reads: the URL, a title and whether the source is
     * live.
     */
    static Intent play(Class<? extends Activity> player, String url, boolean live) {
        return new Intent(RuntimeEnvironment.getApplication(), player)
                .putExtra("video_url", url).putExtra("video_title", "Aflevering 1").putExtra("is_live", live);
    }

    @Test
    public void aVideoPlaysToItsEndAndClosesThePlayer() throws Exception {
        Activity player = Robolectric.buildActivity(ExoPlayerActivity.class, play(ExoPlayerActivity.class, MEDIA + "dorpsnieuws/mp4-high.mp4", false)).setup().get();
        waitFor(player::isFinishing);
        // No toast means the file played through without any fallback.
        assertEquals(0, ShadowToast.shownToastCount());

        // A starting position is sought once; playback then goes on from there to the end.
        Intent resume = play(ExoPlayerActivity.class, MEDIA + "dorpsnieuws/mp4-high.mp4", false).putExtra("starting_position", 200L);
        // The position is passed as a long, the same type the web bridge sends as -1 when no
        // position is given.
        Activity resumed = Robolectric.buildActivity(ExoPlayerActivity.class, resume).setup().get();
        waitFor(resumed::isFinishing);
    }

    @Test
    public void anAbsentHdFileFallsBackOnceToTheStandardOne() throws Exception {
        // Only the HD name is absent for this program, so one toast announces the fallback and the
        // standard file then plays to its end, finishing the screen.
        Activity player = Robolectric.buildActivity(ExoPlayerActivity.class, play(ExoPlayerActivity.class, MEDIA + "sportcafe/mp4-high.mp4", false)).setup().get();
        waitFor(player::isFinishing);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("HD video niet beschikbaar, proberen standaard kwaliteit...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveForcesHlsAndASecondFailureClosesThePlayerWithItsToast() throws Exception {
        // The same playable file as above, but is_live makes it an HLS source, which it is not.
        Activity player = Robolectric.buildActivity(ExoPlayerActivity.class, play(ExoPlayerActivity.class, MEDIA + "dorpsnieuws/mp4-high.mp4", true)).setup().get();
        waitFor(player::isFinishing);
        // Two toasts, one per failure; the latest is the failure message that comes with closing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Video kon niet worden afgespeeld: "));
    }

    @Test
    public void liveScreensOpenThePlayerOnTheLiveStream() {
        // Both live screens are expected to forward straight to ExoPlayerActivity with the same
        // playlist URL and is_live set, finishing themselves.
        for (Class<? extends Activity> screen : new Class[] {LiveStreamActivity.class, LiveStreamPlusActivity.class}) {
            Activity live = Robolectric.buildActivity(screen).setup().get();
            assertTrue(live.isFinishing());
            Intent player = shadowOf(live).getNextStartedActivity();
            assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals("https://stream.example/live/playlist.m3u8", player.getStringExtra("video_url"));
            assertTrue(player.getBooleanExtra("is_live", false));
        }
    }

    @Test
    public void backFirstShowsTheControllerThenClosesOnTheSecondPress() throws Exception {
        // The socket stays open for the whole test, so the player keeps waiting and cannot finish
        // on its own.
        try (ServerSocket silent = Screens.silentServer()) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/mp4-high.mp4";
            Activity player = Robolectric.buildActivity(ExoPlayerActivity.class, play(ExoPlayerActivity.class, url, false)).setup().get();
            StyledPlayerView view = player.findViewById(R.id.player_view);
            // Hiding the controller first makes the first Back's effect visible: it shows the
            // controller instead of toasting or closing.
            view.hideController();
            press(player, KeyEvent.KEYCODE_BACK);
            waitFor(view::isControllerFullyVisible);
            assertEquals(0, ShadowToast.shownToastCount());
            // With the controller already up, Back only warns; the third press is the one that
            // closes.
            press(player, KeyEvent.KEYCODE_BACK);
            assertEquals("Druk nogmaals op BACK om af te sluiten", ShadowToast.getTextOfLatestToast());
            assertFalse(player.isFinishing());
            press(player, KeyEvent.KEYCODE_BACK);
            assertTrue(player.isFinishing());
        }
    }
    @Test
    public void nativePlayerFallsBackOnceAndClosesAtTheEndOrOnASecondError() {
        String hd = MEDIA + "sportcafe/mp4-high.mp4";
        Activity player = Robolectric.buildActivity(NativeVideoPlayerActivity.class, play(NativeVideoPlayerActivity.class, hd, false)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.native_video_view));
        assertEquals("Aflevering 1", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        assertEquals(hd, video.getVideoURIString());

        // The device's media player reports what it does through the VideoView's listeners.
        assertTrue(video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        // The error on the HD URL is handled (the listener returned true) by switching the view to
        // the same name without -high and toasting the fallback.
        assertEquals(MEDIA + "sportcafe/mp4.mp4", video.getVideoURIString());
        assertEquals("HD video niet beschikbaar, proberen standaard kwaliteit...", ShadowToast.getTextOfLatestToast());
        // Prepared starts playback; Centre then toggles it to paused, and completion finishes the
        // screen.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        // A fresh screen: the first error only falls back, the second closes it with the plain
        // failure message.
        Activity failing = Robolectric.buildActivity(NativeVideoPlayerActivity.class, play(NativeVideoPlayerActivity.class, hd, false)).setup().get();
        ShadowVideoView failingVideo = shadowOf((VideoView) failing.findViewById(R.id.native_video_view));
        failingVideo.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(failing.isFinishing());
        failingVideo.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Video kon niet worden afgespeeld", ShadowToast.getTextOfLatestToast());
        assertTrue(failing.isFinishing());
    }

    @Test
    public void nativePlayerResumesWhereItWasOnlyIfItWasPlayingWhenLeft() {
        // Keeping the controller lets pause and resume be driven by hand.
        ActivityController<NativeVideoPlayerActivity> screen = Robolectric.buildActivity(NativeVideoPlayerActivity.class, play(NativeVideoPlayerActivity.class, MEDIA + "sportcafe/mp4.mp4", false)).setup();
        VideoView view = screen.get().findViewById(R.id.native_video_view);
        ShadowVideoView video = shadowOf(view);
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        // seekTo is in milliseconds; the 5000 set here is expected back after pause and resume.
        view.seekTo(5000);

        screen.pause().resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(5000, view.getCurrentPosition());

        // Pausing by key before leaving means resume keeps it paused rather than restarting it.
        press(screen.get(), KeyEvent.KEYCODE_DPAD_CENTER);
        screen.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void nativePlayerClosesOnASecondBack() {
        Activity player = Robolectric.buildActivity(NativeVideoPlayerActivity.class, play(NativeVideoPlayerActivity.class, MEDIA + "sportcafe/mp4.mp4", false)).setup().get();
        // The first Back only shows the warning toast; the activity stays open until the second.
        press(player, KeyEvent.KEYCODE_BACK);
        assertEquals("Druk nogmaals op BACK om af te sluiten", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }
}
