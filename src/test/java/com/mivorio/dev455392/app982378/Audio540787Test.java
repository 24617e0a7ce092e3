/*
 * Tests for the Audio540787 page built on AudioPageFixture, which opens the page from the "Times
 * of day" home entry and plays the host's part. The lambda tells the fixture how to run the
 * playlist manager, as a fresh instance handling each intent synchronously. The tests cover
 * playback controls, the track-info dialog for a plain file and for a live stream served by a
 * local HTTP server, a failed lookup, and mode selection through the options menu.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio540787Test {
    private AudioPageFixture<Audio540787> f;
    private Audio540787 page;

    @Before
    public void openFromHome() {
        // The fixture calls this for each playlist-manager intent the page starts.
        f = new AudioPageFixture<>(Audio540787.class,
                intent -> Robolectric.buildService(Audio540787_PlaylistManager.class).create().get().onHandleIntent(intent), "Times of day");
        page = f.page;
    }

    @After
    public void leave() {
        // Closes the fixture, which ends the page's lifecycle.
        f.close();
    }

    @Test
    public void listsItsTracksAndPlaysPausesSkipsAndSeeks() {
        assertEquals(3, f.trackList.getAdapter().getItemCount());
        f.trackList.getChildAt(0).performClick();
        // Runs the services the click started, so the player and title are updated.
        f.serve();
        assertEquals("Dawn", f.pageText(R.id.track_title));
        f.click(R.id.pause);
        assertTrue(f.service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        f.click(R.id.next);
        assertEquals("Day", f.pageText(R.id.track_title));
        final SeekBar bar = page.findViewById(R.id.seekbar);
        // A user drag to 500 ms; serve() then delivers the seek to the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        f.serve();
        assertEquals(500, f.service.getCurrentPosition());
        // The first repeat tap goes from off to repeating one track.
        f.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, f.service.getRepeatMode());
    }

    @Test
    public void trackInfoOfAFileShowsItsTitleDescriptionAndTags() throws Exception {
        AudioPageFixture.tagAsset("Audio540787/dawn.ogg", "Mivorio Tones", "Sine Waves", "2016");
        final View info = f.trackInfo(0);
        assertEquals("Dawn", f.text(info, R.id.title_text));
        assertEquals("One second of G at 392 Hz.", f.text(info, R.id.description_text));
        assertEquals("Mivorio Tones|Sine Waves|2016", f.text(info, R.id.artist_text) + "|" + f.text(info, R.id.album_text) + "|" + f.text(info, R.id.year_text));
        // A plain file has no stream status, so that view is expected to show nothing.
        assertNull(f.text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsSongAndListeners() throws Exception {
        // The status body is one comma-separated line; the assertions below expect the fields to
        // become 5 listening, 9 peak, room for 100, 4 unique, 128 kbit/s and the song "Band -
        // Song".
        final HttpServer server = f.liveStream("<html><body>5,1,9,100,4,128,Band - Song</body></html>");
        try {
            final View info = f.trackInfo(0);
            assertEquals("Dawn\n\nBand - Song", f.text(info, R.id.title_text));
            assertEquals("Online\n5 listening now (4 unique)\nPeak: 9 listeners\nRoom for 100 listeners\n128 kbit/s",
                    f.text(info, R.id.shoutcast_text));
        } finally {
            // Stops the server even when an assertion fails, so a later test can start its own.
            server.stop(0);
        }
    }

    @Test
    public void aFailedLookupToastsAndABadStatusPageIsNotAskedAgain() throws Exception {
        final HttpServer server = f.liveStream("<html><body>server busy</body></html>");
        try {
            // A body that does not parse makes the lookup fail, and no info view appears.
            assertNull(f.trackInfo(0));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // The page keeps the raw body it could not parse.
            assertEquals("<html><body>server busy</body></html>", page.metadataError);
            final View info = f.trackInfo(0);
            // The status page was requested only once; the second lookup skips it and shows the
            // file's own title and description.
            assertEquals(1, f.statusPageHits);
            assertEquals("Dawn", f.text(info, R.id.title_text));
            assertEquals("One second of G at 392 Hz.", f.text(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theOptionsMenuSetsShuffleAndRepeat() {
        // A shared check in the fixture that picks each mode from the options menu.
        f.pickModesFromTheOptionsMenu();
    }
}
