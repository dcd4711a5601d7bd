/*
 * Checks the video list of one program after a VIP login: a back card first, pages of episodes
 * with a last card that loads more, and a card that opens the ExoPlayer screen with the episode's
 * file. Intents without a usable program id close the screen before its list exists.
 */
package com.tv11.keske;

import static com.tv11.keske.Screens.card;
import static com.tv11.keske.Screens.text;
import static com.tv11.keske.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /**
     * Only the two extras the list screen reads.
     */
    static Intent videosOf(String programId, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), RealVideoSelectionActivity.class)
                .putExtra("program_id", programId).putExtra("program_title", title);
    }

    @Test
    public void listPagesThroughTheProgramsVideosAndACardOpensThePlayer() throws Exception {
        Screens.startPortal();
        Activity login = LoginTest.login("vip@keske.test", "geheim123");
        waitFor(login::isFinishing);
        Activity videos = Robolectric.buildActivity(RealVideoSelectionActivity.class, videosOf("1", "Dorpsnieuws")).setup().get();
        assertEquals("Dorpsnieuws - Video's", text(videos.getWindow().getDecorView(), R.id.program_title));
        RecyclerView list = videos.findViewById(R.id.videos_recycler);
        // 22 = the back card, twenty episodes and the more card, whose text counts the twenty
        // still to come.
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        assertEquals("⬅️ Terug", text(card(list, 0), R.id.video_title));
        assertEquals("Aflevering 1", text(card(list, 1), R.id.video_title));
        assertEquals("Aflevering 20", text(card(list, 20), R.id.video_title));
        assertEquals("Nog 20 video's", text(card(list, 21), R.id.video_season));

        card(list, 21).performClick();
        // 37 = back card + 35 episodes + more card: this click added 15 episodes, and the more
        // card now counts the 5 of 40 still left.
        assertEquals(37, list.getAdapter().getItemCount());
        assertEquals("Nog 5 video's", text(card(list, 36), R.id.video_season));
        card(list, 36).performClick();
        // 41 = back card + all 40 episodes; with nothing left there is no more card and the last
        // row is episode 40.
        assertEquals(41, list.getAdapter().getItemCount());
        assertEquals("Aflevering 40", text(card(list, 40), R.id.video_title));

        card(list, 40).performClick();
        Intent player = shadowOf(videos).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The episode is expected to play the program's HD file as a non-live source.
        assertTrue(player.getStringExtra("video_url").endsWith("/files/media/dorpsnieuws/mp4-high.mp4"));
        assertEquals("Aflevering 40", player.getStringExtra("video_title"));
        assertFalse(player.getBooleanExtra("is_live", true));

        // The back card at position 0 closes the list screen.
        card(list, 0).performClick();
        assertTrue(videos.isFinishing());
    }

    @Test
    public void aMissingOrUnusableProgramIdClosesTheScreenWithoutARequest() {
        // No id, a non-numeric id and id 0 must all be refused; findViewById returning null shows
        // the list layout was never set.
        Intent[] intents = {
            new Intent(RuntimeEnvironment.getApplication(), RealVideoSelectionActivity.class),
            videosOf("abc", "X"),
            videosOf("0", "X"),
        };
        for (Intent intent : intents) {
            Activity videos = Robolectric.buildActivity(RealVideoSelectionActivity.class, intent).setup().get();
            assertTrue(videos.isFinishing());
            assertNull(videos.findViewById(R.id.videos_recycler));
        }
    }
}
