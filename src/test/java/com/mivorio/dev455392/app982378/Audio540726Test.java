/*
 * Drives the Audio540726 page end to end under Robolectric. setUp creates a real AudioService and
 * registers its binder, so the page's bind reaches it and tests can read its state. runServices
 * plays the system's part: it delivers each queued start intent to that service or to a fresh
 * SetRingtoneService, idling the main looper after each. Tests open the page from the home list or
 * with a bare intent, act through clicks, options and context items, then check service state,
 * texts, icons, preferences, dialogs and toasts. A local HTTP server serves a status page for the
 * live-stream track-info tests.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio540726Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio540726> controller;
    private Audio540726 page;

    @Before
    public void setUp() {
        // Every track lasts a minute and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Registered before any page opens, so the page binds to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Every test opens a page through open, which sets controller, so the last page is always
        // wound down.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs everything posted to the main looper that is due now, including local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: runs the services the app started. */
    private void runServices() {
        // Intents for other services are taken off the queue and dropped; the ringtone service's
        // onHandleIntent runs synchronously on this thread.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }

    private Audio540726 open(Intent intent) {
        // setup runs create, start and resume.
        controller = Robolectric.buildActivity(Audio540726.class, intent).setup();
        page = controller.get();
        idle();
        return page;
    }

    private Audio540726 openFromHome() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The tones page must be the second entry on the home list.
        assertEquals("Tones", list.getAdapter().getItem(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        return open(shadowOf(home).getNextStartedActivity());
    }

    private View row(int position) {
        final RecyclerView list = page.findViewById(R.id.recycler);
        // Only bound, laid-out rows have a view holder, so the position must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
        // The click queues start intents; running them here lets the service change state before
        // the asserts.
        runServices();
    }

    @Test
    public void opensListsAndPlaysThroughTheService() {
        openFromHome();
        assertEquals("Tones", page.getSupportActionBar().getTitle());
        assertEquals("Middle tone", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("One second at 440 Hz", ((TextView) row(1).findViewById(R.id.row_description)).getText());
        assertEquals("No track", text(R.id.track_title));

        // The row click is delivered to the service only by runServices.
        row(1).performClick();
        runServices();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        // While playing, the row shows the play mark; after pausing it shows the pause mark.
        assertEquals(R.drawable.ic_play_arrow_black_24dp, rowMark(1));
        // The one-minute tracks from setUp give 60000 ms, formatted as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        // Advancing the clock 3.5 s: 3500 ms truncates to 3 s, shown as 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        final SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 3000);

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks: hidden at once, visible again 500 ms later.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());

        assertEquals(R.drawable.ic_pause_black_24dp, rowMark(1));
        // Pausing the activity stores the player state in its private preferences.
        controller.pause();
        assertEquals("Paused", page.getPreferences(0).getString("playerState", null));
        controller.resume();

        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, rowMark(1));
        tap(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Middle tone", text(R.id.track_title));

        // Calling the listener directly with fromUser true seeks the service to 30000 ms, shown as
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    private Menu optionsMenu() {
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
    }

    private int rowMark(int position) {
        // Icons are compared by the resource they were created from.
        return shadowOf(((ImageView) row(position).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId();
    }

    private int iconOf(int id) {
        return shadowOf(((ImageButton) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    private void contextItem(int position, String title) {
        // Builds the context menu the way a long press would, then hands the item with the
        // matching title to the page; a missing title fails the test.
        final ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                page.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private Dialog finishTrackInfo() throws Exception {
        // get blocks until the background lookup finishes; idling then runs its main-thread
        // result, which shows the dialog.
        page.trackInfoTask.get();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shuffleAndRepeatChangeModesAndOutliveThePage() {
        open(new Intent());
        // The first tap on each indicator turns shuffle on and sets repeat to the current track.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));

        page.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        page.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        page.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));

        // Destroying and reopening the page checks that the modes live on in the service and
        // reappear as checked menu items.
        controller.pause().stop().destroy();
        open(new Intent());
        page.invalidateOptionsMenu();
        idle();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // From all tracks, one tap turns repeat off.
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
        open(new Intent());
        page.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        Intent shared = shadowOf(page).getNextStartedActivity();
        // Without a current track the shared text names the app instead of a track.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Mivorio", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        runServices();
        page.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Low tone", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        page.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        runServices();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        page.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        // Stopping leaves no current track to scroll to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        open(new Intent());
        // Gives the middle tone's asset the tags the dialog must show.
        AudioPageFixture.tagAsset("Audio540726/middle_tone.ogg", "Mivorio Tones", "Sine Waves", "2016");
        contextItem(1, "Track info");
        // A progress dialog shows while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = finishTrackInfo();
        assertTrue(info instanceof AlertDialog);
        assertEquals("Middle tone", dialogText(info, R.id.title_text));
        assertEquals("One second at 440 Hz", dialogText(info, R.id.description_text));
        assertEquals("Mivorio Tones|Sine Waves|2016", dialogText(info, R.id.artist_text) + "|" + dialogText(info, R.id.album_text) + "|" + dialogText(info, R.id.year_text));
        // The stream figures stay hidden for a track that isn't a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Mounted storage and write permission let the request reach the service instead of ending
        // in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final ByteArrayOutputStream copied = new ByteArrayOutputStream();
        final Uri stored = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        // The first audio entry inserted is expected as id 1; bytes written to that uri land in
        // copied.
        shadowOf(app.getContentResolver()).registerOutputStream(stored, copied);
        contextItem(2, "Set as notification sound");
        runServices();
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // A RELATIVE_PATH of "Notifications" shows the insert took the Q-and-later branch.
        assertEquals("Notifications", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Row 2 is the high tone, so the whole asset must have been copied.
        assertEquals(app.getAssets().open("Audio540726/high_tone.ogg").available(), copied.size());

        contextItem(0, "Share track");
        assertEquals("Listening to Low tone", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Turned while a lookup waits and the playlist manager still loads the list.
        final CountDownLatch hold = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor until the latch opens, so the lookup started next
        // is still queued when the page is recreated.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        contextItem(1, "Track info");
        // The recreated page finds the playlist manager still loading.
        app.getSharedPreferences("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        page = controller.get();
        // Releasing the latch after recreate lets the queued lookup finish against the new page.
        hold.countDown();
        // As the framework does for the restored spinner (Robolectric keeps no managed dialogs).
        page.onPrepareDialog(3, page.onCreateDialog(3));
        // The lookup started by the old page still ends in a dialog on the new one.
        assertEquals("Middle tone", dialogText(finishTrackInfo(), R.id.title_text));
    }

    /** A stream server whose status page lists five listeners and the song. */
    private static HttpServer statusServer() throws Exception {
        // Port 0 lets the system pick a free port, which tests read back with
        // getAddress().getPort().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Markup around the fields is stripped by the task; the fields are 5 current, status
            // 1, peak 9, max 100, 4 unique, 128 kbit/s and the song title.
            final byte[] body = "<html><body>5,1,9,100,4,128,Band - Song</body></html>".getBytes("UTF-8");
            // Announcing the exact length sends the body without chunking.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The playlist manager hands over a saved playlist: two tones, then a live stream. */
    private void loadPlaylistWithStream(String streamUrl) {
        final Playlist.Builder builder = new Playlist.Builder("Audio540726/playlist_0", "Tones");
        final String[] files = app.getResources().getStringArray(R.array.Audio540726_track_files);
        // Parallel arrays of urls, titles, descriptions and kinds; the third track is the stream.
        Audio540726_PlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[]{files[0], files[1], streamUrl},
                new String[]{"Low tone", "Middle tone", "Radio"}, new String[]{"", "", "On air"},
                new String[]{"asset", "asset", "stream"}).build());
        // Tells the page the playlist is ready, so it shows the three rows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    @Test
    public void liveStreamTrackInfoShowsTheSongAndListeners() throws Exception {
        final HttpServer server = statusServer();
        try {
            open(new Intent());
            loadPlaylistWithStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            contextItem(2, "Track info");
            final Dialog info = finishTrackInfo();
            // The title joins the track title, a blank line and the song from the seventh field.
            assertEquals("Radio\n\nBand - Song", dialogText(info, R.id.title_text));
            // Each figure of the status body lands in its own line: 5 and 4 unique, peak 9, max
            // 100, 128 kbit/s, and status 1 shown as Online.
            assertEquals("Online\n5 listening now (4 unique)\nPeak: 9 listeners\nRoom for 100 listeners\n128 kbit/s",
                    dialogText(info, R.id.shoutcast_text));
        } finally {
            // Stops at once, whether or not the asserts passed.
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "h340dp")
    public void trackInfoAndListPositionSurviveAConfigurationChange() throws Exception {
        final HttpServer server = statusServer();
        try {
            open(new Intent());
            loadPlaylistWithStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            RecyclerView list = page.findViewById(R.id.recycler);
            list.scrollToPosition(2);
            idle();
            assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
            contextItem(2, "Track info");
            // Scrolls the dialog's content 30 px down before the recreate.
            finishTrackInfo().findViewById(R.id.scrollview).scrollTo(0, 30);
            idle();

            // After recreation the dialog shows again with the same text and scroll, and the list
            // keeps row 2 as its first fully visible row.
            controller.recreate();
            page = controller.get();
            idle();
            final Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Radio\n\nBand - Song", dialogText(info, R.id.title_text));
            assertEquals(30, info.findViewById(R.id.scrollview).getScrollY());
            list = page.findViewById(R.id.recycler);
            assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void soundTypesFollowTheMenuAndRefuseStreamsMissingRadiosAndStorage() throws Exception {
        open(new Intent());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no shared storage, asking for an alarm ends in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, "Set as alarm");
        assertEquals("No shared storage to save the alarm on", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(0, "Set as alarm");
        runServices();
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Setting the alarm leaves the default ringtone unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // On a device without a phone the menu still holds four items, but the ringtone choice is
        // refused.
        shadowOf(page.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        final ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(0).createContextMenu(menu);
        assertEquals(4, menu.size());
        // A menu item with group 1 and id 0 is handled as the ringtone choice.
        final RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        page.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        loadPlaylistWithStream("http://localhost/live");
        // A live stream track can't be copied, so the request is refused with a toast.
        contextItem(2, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedModesAreTheEffectiveOnes() {
        // Modes stored in these preferences before the page opens are applied to the service's
        // playlist and shown in the icon and menu.
        app.getSharedPreferences("com.mivorio.dev455392.app982378.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        open(new Intent());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }
}
