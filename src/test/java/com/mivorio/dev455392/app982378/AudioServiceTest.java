/*
 * Drives AudioService directly through onStartCommand under Robolectric and checks both its state
 * getters and the local broadcasts it sends. setUp makes every MediaPlayer source last one second,
 * records each broadcast as the last segment of its action plus any state, now-playing and error
 * extras, and creates the service. Tests then set a playlist built from the app's track resource
 * arrays and send play, pause, next, previous and stop actions, idling the main looper after each
 * so the player's prepared and completion callbacks run. One test covers handing a play request
 * for a playlist the service hasn't loaded to a playlist manager service.
 */
package com.mivorio.dev455392.app982378;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.mivorio.dev455392.app982378.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver in setUp fills this in delivery order, for example "STATE_CHANGED/Playing" or
     * "TRACK_CHANGED"; tests clear it to check only the broadcasts of one step.
     */
    private final List<String> received = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts a second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev455392.app982378.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Keeps only the text after the last dot of the action, then appends each extra
                // that is present, so an intent with no extras is recorded as just its action
                // name.
                received.add(action.substring(action.lastIndexOf('.') + 1)
                        + (intent.hasExtra(EXTRA + "STATE") ? "/" + intent.getStringExtra(EXTRA + "STATE") : "")
                        + (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT") ? "/" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT") : "")
                        + (intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? "/" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : ""));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * A playlist from the resource arrays where, as the tests below assert, index 0 is Morning, 1
     * Noon, 2 Dusk and 3 Night; ownerClassName decides which activity the notification opens.
     */
    private Playlist sample() {
        final Playlist.Builder builder = new Playlist.Builder(app).addTracks(app, R.array.Audio540767_track_files,
                R.array.Audio540767_track_titles, R.array.Audio540767_track_descriptions, R.array.Audio540767_track_types);
        builder.name = "core/playlist";
        builder.ownerClassName = HomeActivity.class.getName();
        return builder.build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, so the service keeps its current track; idling
     * afterwards lets the posted player callbacks and broadcasts finish before the caller asserts.
     */
    private void send(String action, int index) {
        final Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        service.setPlaylist(sample());
        // Sent without idling, so the Preparing state can be seen before the player's prepared
        // callback runs.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1), 0, 1);
        assertEquals(AudioService.State.Preparing, service.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals("Noon", service.getCurrentItem().title);
        assertEquals(1000, service.getDuration());
        // The full order for starting a track: Preparing, the track change, the new title,
        // Playing, then a first position update.
        assertEquals(Arrays.asList("STATE_CHANGED/Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED/Noon", "STATE_CHANGED/Playing", "POSITION_CHANGED"), received);
        // The foreground notification's PendingIntent opens the playlist's owner activity and
        // marks that it came from the notification.
        final Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getCurrentPosition());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        received.clear();
        // Play for the track that is already loaded and paused resumes it: there is no Preparing
        // or TRACK_CHANGED broadcast, and the 500 ms position from the seek is kept.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED/Playing", "POSITION_CHANGED"), received);
        assertEquals(500, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals("Dusk", service.getNowPlayingText());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("Noon", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.isTrackLoaded());
        // After stop no track is loaded and the position reads as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(sample());
        // Indexed by RepeatMode ordinal: under the first mode playback stops at the end of Night,
        // the second replays Night, and the third wraps to Morning at index 0.
        final String[] expected = {"Stopped/Night", "Playing/Night", "Playing/Morning"};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 3);
            // 1100 ms runs past the one-second track length set in setUp, so the completion
            // callback fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(mode.name(), expected[mode.ordinal()], service.getState() + "/" + service.getNowPlayingText());
        }
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of a track that is not the last moves on to the next one,
        // Morning to Noon, and keeps playing.
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Noon", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAssetThatCannotBeOpenedReportsAnErrorAndStops() {
        // Built without a Context, so the asset path comes from the folder set below plus the file
        // name.
        final Playlist playlist = new Playlist.Builder("core/assets", "Assets")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
        playlist.folder = "core";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error broadcast comes first, and its message names the path joined from folder and
        // file, core/missing.mp3.
        assertTrue(received.get(0), received.get(0).startsWith("ERROR") && received.get(0).contains("core/missing.mp3"));
    }

    @Test
    public void aPlayForAnotherPlaylistHasItsManagerLoadItFirst() throws Exception {
        // Saves the sample playlist to core.json so the manager's load has a file to read.
        new Playlist.PlaylistLoader(sample()).save(app, "core.json");
        final Intent load = Audio540726_PlaylistManager.createLoadIntent(app, "core.json");
        // Asks for a playlist id the service hasn't loaded, passing the manager's action prefix
        // and a PendingIntent for the manager's load action.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "core/playlist")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio540726_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service sent that PendingIntent instead of playing, so the next started service is
        // the manager's load intent.
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Calls the manager's onHandleIntent on this thread instead of through its worker; after
        // the main looper idles, the service holds the loaded playlist and plays the track index
        // from the play intent.
        Robolectric.buildService(Audio540726_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("core/playlist", service.getPlaylist().id);
        assertEquals("Noon", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
