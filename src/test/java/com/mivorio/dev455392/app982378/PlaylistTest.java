/*
 * Tests how Playlist builds, expands, persists to JSON, shuffles and moves at the end of the list.
 * Building a playlist expands any entry of type playlist by downloading the list it points to, so
 * the first test serves an M3U file from a local HTTP server. PlaylistLoader writes a playlist to
 * a private file and reads it back into a new Playlist. The helpers make a list whose file names
 * also serve as URL, title and description, and read back every item's URL in order.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every track is typed remote and uses its file name as its URL, title and description.
     */
    private static Playlist tracks(String... files) {
        final String[] types = new String[files.length];
        Arrays.fill(types, "remote");
        return new Playlist.Builder("core/test", "Test").addTracks(files, files, files, types).build();
    }

    private static List<String> urls(Playlist playlist) {
        final List<String> urls = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItemUrl(i));
        }
        return urls;
    }

    @Test
    public void anExpandableEntryExpandsIntoTheTracksItsListNames() throws Exception {
        // The app's own track arrays contain at least one expandable entry.
        assertTrue(Playlist.isExpandable(context, R.array.Audio540767_track_types, R.array.Audio540767_track_files));
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.m3u", exchange -> {
            // An extended M3U: the EXTINF line gives the first URL the title Live, the blank line
            // is skipped, and the second URL has no title line.
            final byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1/live\n\nhttp://127.0.0.1/b.mp3\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            final String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.m3u";
            final Playlist playlist = new Playlist.Builder("core/radio", "Radio")
                    .addTracks(new String[] {"a.mp3", list}, new String[] {"A", "Radio"}, new String[] {"", "On air"}, new String[] {"asset", "playlist"})
                    .build();
            // The asset entry stays first, and the playlist entry is replaced in place by the two
            // URLs its list names.
            assertEquals(Arrays.asList("a.mp3", "http://127.0.0.1/live", "http://127.0.0.1/b.mp3"), urls(playlist));
            assertEquals("Live", playlist.getItem(1).title);
            // Without an EXTINF line the title falls back to the last path segment of the URL, and
            // the description comes from the playlist entry that was expanded.
            assertEquals("b.mp3", playlist.getItem(2).title);
            assertEquals("On air", playlist.getItem(2).description);
            assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(2).isDownloadable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void jsonRoundTripKeepsTracksFieldsAndSaveTime() throws Exception {
        final Playlist.Builder builder = new Playlist.Builder(context)
                .addTracks(context, R.array.Audio540767_track_files, R.array.Audio540767_track_titles,
                        R.array.Audio540767_track_descriptions, R.array.Audio540767_track_types);
        builder.name = "core/playlist";
        // Each field set here is checked after the round trip, including repeat mode, owner,
        // state, author and version.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "x.Page";
        builder.state = AudioService.State.Paused;
        builder.author = "Someone";
        builder.version = 3;
        final Playlist saved = builder.build();
        // The current index is saved as well and comes back as 2.
        saved.setCurrentIndex(2);
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        final Playlist loaded = loader.createPlaylist(context);
        // The loader records the save time, which must lie between before and the moment of this
        // check.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(urls(saved), urls(loaded));
        assertTrue(AudioItem.areSame(saved.getItem(3), loaded.getItem(3)));
        // Setting name fills both id and title, so both read core/playlist after loading.
        assertEquals(Arrays.asList("core/playlist", "core/playlist", Playlist.RepeatMode.ALL_TRACKS, "x.Page", AudioService.State.Paused, "Someone", 3, 2),
                Arrays.asList(loaded.id, loaded.title, loaded.repeatMode, loaded.ownerClassName, loaded.state, loaded.author, loaded.version, loaded.getCurrentIndex()));
        Playlist.prepareComparison();
        assertTrue(loaded.isEqualTo(saved));
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheCurrentTrackCurrent() {
        final Playlist playlist = tracks("a", "b", "c", "d", "e", "f", "g", "h");
        playlist.setCurrentIndex(3);
        // With track d current at index 3, shuffling reorders the list but keeps d current and
        // each URL exactly once.
        playlist.shuffle();
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h")), new HashSet<String>(urls(playlist)));
        assertEquals(8, playlist.size());
        assertEquals("d", playlist.getCurrentItem().url);
    }

    @Test
    public void repeatModesAtTheEndOfTheList() {
        final Playlist playlist = tracks("a", "b");
        // Indexed by RepeatMode ordinal: from the last of two tracks, an automatic advance gives
        // -1 under the first mode, stays on track 1 under the second and wraps to 0 under the
        // third.
        final int[] expected = {-1, 1, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(1);
            playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC);
            assertEquals(mode.name(), expected[mode.ordinal()], playlist.getCurrentIndex());
        }
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        // A manual advance wraps to the first track even with repeat off, and moveToPrevious from
        // 0 wraps back to the last track.
        playlist.moveToNext(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
