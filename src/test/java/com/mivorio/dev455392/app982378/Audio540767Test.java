/*
 * Robolectric tests that drive the Audio540767 page end to end. Each test opens the page from
 * HomeActivity's list and then plays the host's part by hand. The test runs the services the page
 * started and checks the views, the bound AudioService, the preferences and the saved playlist
 * file. setUp binds a single AudioService object, so the page's binding and every intent fed
 * through runServices reach the same instance. A fresh playlist manager handles each of its
 * intents, and the action suffixes are logged in managerActions. Every test must call openFromHome
 * first, because tearDown drives the controller that method sets.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio540767Test {
    /**
     * Prefix of every playlist-manager action. runServices strips it, so an action ending in
     * EXPAND is logged as just "EXPAND".
     */
    private static final String MANAGER = "com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.action.";
    /**
     * The same application the page and services run in, so its shadow sees every service and
     * activity they start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test in setUp. Both the binding and runServices deliver to this object, so
     * its state reflects everything the page asked for.
     */
    private AudioService service;
    /**
     * Set only by openFromHome; tearDown assumes it is non-null.
     */
    private ActivityController<Audio540767> controller;
    private Audio540767 page;
    /** The playlist manager's actions the page sent, in order. */
    private final List<String> managerActions = new ArrayList<String>();

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and no preparation delay, so a seek to
        // 30000 lies inside the track and playback can start as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService is answered with this service's binder, so the page
        // connects to the same instance runServices drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The manager's current playlist is static and would outlive a test.
        Audio540767_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Receivers stay registered with the process-wide LocalBroadcastManager until the page stops.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as local broadcasts and posted view
        // updates, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: runs the services the app started, the playlist manager one intent at a time. */
    private void runServices() {
        // Drains the queue of started services until it is empty. Handling one intent can make the
        // page start more, and the idle() between steps lets those join the queue before the next
        // poll. Services of any other class are dequeued and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1; nothing here depends on those values.
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio540767_PlaylistManager.class.getName())) {
                // Assumes every manager intent carries an action with the MANAGER prefix, since
                // the substring would fail otherwise.
                managerActions.add(intent.getAction().substring(MANAGER.length()));
                // A fresh manager instance per intent, run synchronously on the test thread, so
                // its file work and broadcasts finish before the looper is idled.
                Robolectric.buildService(Audio540767_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            // Delivers the broadcasts this intent caused, so the page reacts before the next
            // intent is run.
            idle();
        }
    }

    private void openFromHome() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity's content view holds its ListView as the first child.
        final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // Finds the entry by its label rather than a fixed position, so reordering the home list
        // does not break the test.
        while (!"Tones of the day".equals(list.getAdapter().getItem(position))) {
            position++;
        }
        // The click makes HomeActivity start the page; the next line builds the page from exactly
        // that intent so it gets the extras HomeActivity put in.
        list.performItemClick(null, position, position);
        // setup() takes the page through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Audio540767.class, shadowOf(home).getNextStartedActivity()).setup();
        page = controller.get();
        idle();
    }

    private RecyclerView list() {
        final RecyclerView list = page.findViewById(R.id.recycler);
        // Robolectric runs no layout pass on its own; measuring and laying out at 480x800 binds
        // the view holders for the rows that fit, so position lookups return non-null. This is
        // repeated on each call to pick up changed adapter data.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowTitle(int position) {
        // Only rows laid out inside the 800-pixel height have a holder; any other position throws
        // here.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
        // Applies the AudioService commands the click started, so the next assertions see the new
        // player state.
        runServices();
    }

    private MenuItem refreshItem() {
        // The page shows its refresh progress by expanding this item's action view.
        return shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
    }

    private File savedFile() {
        // The playlist manager's save file in the app's files directory; tests rewrite it to steer
        // what LOAD finds.
        return new File(app.getFilesDir(), "Audio540767_playlist.json");
    }

    @Test
    public void refreshExpandsTheListEntryThroughThePlaylistManager() {
        openFromHome();
        assertEquals("Tones of the day", page.getSupportActionBar().getTitle());
        // No saved playlist yet: the manager's LOAD finds none, so the page has it EXPAND the arrays.
        runServices();
        // LOAD always comes first; EXPAND follows only because nothing was loaded.
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        // Four rows, of which rows 1 to 3 are checked by title.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Noon", rowTitle(1));
        assertEquals("Dusk", rowTitle(2));
        assertEquals("Night", rowTitle(3));
        // The expanded playlist has already been written to disk.
        assertTrue(savedFile().exists());

        // Refresh spins until the manager's EXPANDED broadcast arrives.
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        // The manager's EXPAND runs and its broadcast collapses the action view again.
        runServices();
        assertFalse(refreshItem().isActionViewExpanded());
        // Third entry in the log, after the LOAD and EXPAND of the opening.
        assertEquals("EXPAND", managerActions.get(2));
        // After a refresh the manager's recorded status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio540767_PlaylistManager.readStatus(page));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void savesOnStopAndLoadsTheSavedFileWithinADay() throws Exception {
        openFromHome();
        runServices();
        // Stopping the page makes it start a SAVE, which the next runServices carries out.
        controller.pause().stop();
        runServices();
        assertEquals("SAVE", managerActions.get(managerActions.size() - 1));

        // Reopened, the page shows what the file holds, not the arrays.
        final String saved = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
        // Changes one title in the saved JSON, so a "Midnight" row can only have come from the
        // file.
        Files.write(savedFile().toPath(), saved.replace("\"Night\"", "\"Midnight\"").getBytes(StandardCharsets.UTF_8));
        managerActions.clear();
        // Restarting runs the page's start path again, which asks the manager to LOAD.
        controller.restart().resume();
        runServices();
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals("Midnight", rowTitle(3));

        // A file saved more than a day ago is stale: the arrays are expanded again.
        controller.pause().stop();
        runServices();
        // 2 × 24 × 60 × 60 × 1000 = 172800000 ms, two days before now, well past the one-day
        // limit.
        final long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        // Works from the earlier copy of the file, so the titles are the original ones and only
        // savedAt is set two days back.
        Files.write(savedFile().toPath(), saved.replaceAll("\"savedAt\":\\d+", "\"savedAt\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        managerActions.clear();
        controller.restart().resume();
        runServices();
        // The log is the failure message, so a missing EXPAND shows which actions did run.
        assertTrue(managerActions.toString(), managerActions.contains("EXPAND"));
        assertEquals("Night", rowTitle(3));
    }

    @Test
    public void playsPausesNavigatesSeeksAndKeepsShuffleAndRepeat() {
        openFromHome();
        runServices();
        // Row 2 is Dusk; tapping a row starts playback of that track.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        runServices();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Dusk", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // Leaving while paused stops the blinking time, and coming back starts it again.
        controller.pause().stop();
        // Two 500 ms steps of the clock. If the blink were still running, one of these steps would
        // find the time hidden.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());
        }
        controller.restart().resume();
        runServices();
        // Hidden right after returning, which shows the blink is running again.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        // From Dusk the next track is Night, so the order is still sequential.
        tap(R.id.next);
        assertEquals("Night", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Dusk", text(R.id.track_title));
        final SeekBar seekBar = page.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 30000 ms; fromUser true is what makes the
        // page seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        // 30000 ms is formatted as minutes:seconds, "0:30".
        assertEquals("0:30", text(R.id.time_current));

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Two taps are needed to reach ALL_TRACKS; the first one lands on a different repeat mode.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The modes are kept in the preferences file named after AudioActivity, not after this
        // page.
        final SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev455392.app982378.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // A second tap turns shuffle back off.
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    /** Long-presses a row and picks an entry of the context menu the page builds for it. */
    private void contextMenu(int position, String entry) {
        // A long press makes the page show its context menu as an AlertDialog with a list.
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        int i = 0;
        // Matches the entry by its text, so the order of the menu entries does not matter.
        while (!entry.equals(entries.getItem(i).toString())) {
            i++;
        }
        // Selects the entry the way a tap on that list row would.
        shadowOf(menu).clickOnItem(i);
        idle();
    }

    @Test
    public void optionsAndContextMenusActOnTheExpandedTracks() throws Exception {
        openFromHome();
        runServices();
        // Row 3 is Night.
        contextMenu(3, "Share track");
        assertEquals("Listening to Night", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Gives the Dusk asset the artist, album and year tags the lookup will read.
        AudioPageFixture.tagAsset("Audio540767/dusk.ogg", "Mivorio Tones", "Evenings", "2018");
        contextMenu(2, "Track info");
        // The lookup may already have finished or may not be kept; when it is kept, get() waits
        // for its background work and idle() delivers the result to the page.
        final MetadataTask lookup = page.metadataTask;
        if (lookup != null) {
            lookup.get();
            idle();
        }
        assertTrue(page.showingTrackInfo);
        final Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Dusk", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Dusk and night, two low tones.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Mivorio Tones|Evenings|2018", ((TextView) info.findViewById(R.id.artist_text)).getText() + "|"
                + ((TextView) info.findViewById(R.id.album_text)).getText() + "|" + ((TextView) info.findViewById(R.id.year_text)).getText());

        // With the storage permission held and storage mounted, the set-sound entry starts
        // SetRingtoneService without asking first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(0, "Set as notification sound");
        // Taken straight from the queue, because runServices would drop a service of this class.
        final Intent sound = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sound.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, sound.getIntExtra("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio540767/morning.ogg", ((AudioItem) sound.getParcelableExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_ITEM")).url);

        // Row 1 is Noon; the share entry of the options menu then names it.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Noon", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The stop entry sends the service a stop command, which runServices delivers.
        shadowOf(page).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.State.Stopped, service.getState());

        // Turned while a lookup waits, the page looks again before its list is loaded again.
        final CountDownLatch hold = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor until hold is released, so the lookup started next
        // cannot run until after the recreate.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        contextMenu(2, "Track info");
        // Recreates the page while its lookup is still queued behind the blocker.
        controller.recreate();
        page = controller.get();
        // Releases the executor so the queued work can run.
        hold.countDown();
        // As the framework does for the restored spinner (Robolectric keeps no managed dialogs).
        page.onPrepareDialog(3, page.onCreateDialog(3));
        // Waits for the lookup the recreated page started while preparing the dialog.
        page.metadataTask.get();
        runServices();
        assertEquals("Dusk", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
