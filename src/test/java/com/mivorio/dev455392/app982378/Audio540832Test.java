/*
 * Robolectric tests that drive the Audio540832 page opened from the "Day and night" home entry.
 * The tests cover playback controls, modes kept across a new page and a new service, the share,
 * stop and go-to menus, the track-info dialog, setting a track as a sound through the settings and
 * storage permission dialogs, and a configuration change. setUp creates and binds an AudioService.
 * runServices feeds AudioService intents to that instance and hands any other started service back
 * to the test. newService replaces the bound instance, so a page opened afterwards starts with
 * fresh service state.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio540832Test {
    /**
     * Prefix of SetRingtoneService's extra keys; RINGTONE_TYPE and AUDIO_ITEM are appended to it.
     */
    private static final String RINGTONE = "com.mivorio.dev455392.app982378.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio540832> controller;
    private Audio540832 page;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        newService();
    }

    /**
     * The guard skips pages a test already destroyed, and the null check covers a test that never
     * opened one.
     */
    @After
    public void tearDown() {
        // Receivers stay registered with the process-wide LocalBroadcastManager until the page stops.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void newService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Later bindService calls for AudioService receive this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: runs the AudioService intents the page started and hands back the others. */
    private Intent runServices() {
        // Stops at the first service that is not AudioService and returns it. Intents queued after
        // it stay queued, and null means only AudioService intents were pending.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                return intent;
            }
            service.onStartCommand(intent, 0, 1);
            // Lets the page handle the broadcasts the service sent before the next intent is run.
            idle();
        }
        return null;
    }

    private void open() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int index = 0;
        // Finds the entry by its label; the page is then built from the intent HomeActivity
        // started for it.
        while (!"Day and night".equals(list.getAdapter().getItem(index))) {
            index++;
        }
        list.performItemClick(null, index, index);
        controller = Robolectric.buildActivity(Audio540832.class, shadowOf(home).getNextStartedActivity()).setup();
        page = controller.get();
        idle();
    }

    private View row(int position) {
        final RecyclerView list = page.findViewById(R.id.recycler);
        // Robolectric needs an explicit measure and layout at 480x800 before view holders exist
        // for the visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
        runServices();
    }

    private void option(int id) {
        // The options menu belongs to the page's Toolbar, so the item is looked up there and
        // passed straight to the page's handler.
        page.onOptionsItemSelected(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    private void contextItem(int position, String title) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(page);
        // Asks the row to build its context menu, which makes the page add its entries to the
        // builder.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Dispatches the item found by its title, as choosing it from the menu would.
                page.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Fails the test when the row's menu has no entry with this title.
        throw new AssertionError("no " + title);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void playsPausesNavigatesSeeksAndKeepsShuffleAndRepeat() {
        open();
        assertEquals("Day and night", page.getSupportActionBar().getTitle());
        assertEquals("Evening tone", ((TextView) row(1).findViewById(R.id.row_title)).getText());

        // Row 1 is "Evening tone".
        row(1).performClick();
        runServices();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        tap(R.id.next);
        assertEquals("Night tone", text(R.id.track_title));
        tap(R.id.prev);
        // Two steps back from Night reach Morning, the first track.
        tap(R.id.prev);
        assertEquals("Morning tone", text(R.id.track_title));
        final SeekBar seekBar = page.findViewById(R.id.seekbar);
        // A user drag to 20000 ms, which is formatted "0:20".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        idle();
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("0:20", text(R.id.time_current));

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on keeps the current track.
        assertEquals("Morning tone", service.getPlaylist().getCurrentItem().title);
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        option(R.id.stop);
        runServices();
        assertEquals(AudioService.State.Stopped, service.getState());
        // A new page with a new service: the modes come from the preferences.
        controller.pause().stop().destroy();
        newService();
        open();
        row(0).performClick();
        runServices();
        // The new service's playlist takes shuffle from the preferences as soon as playback
        // starts.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // From ALL_TRACKS the next tap turns repeat off.
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menusShareStopGoToAndShowTrackInfo() throws Exception {
        open();
        // Row 2 is "Night tone", which the share option names.
        row(2).performClick();
        runServices();
        option(R.id.share);
        Intent shared = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Night tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        contextItem(0, "Share track");
        assertEquals("Listening to Morning tone", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Gives the evening asset the tags the lookup will read.
        AudioPageFixture.tagAsset("Audio540832/evening.ogg", "Mivorio Tones", "Sine Waves", "2019");
        contextItem(1, "Track info");
        // Waits for the background lookup; idle() then lets the page show the dialog.
        page.pendingTask.get();
        idle();
        assertEquals("Evening tone", dialogText(R.id.title_text));
        assertEquals("One second of C at 523 Hz.", dialogText(R.id.description_text));
        assertEquals("Mivorio Tones|Sine Waves|2019", dialogText(R.id.artist_text) + "|" + dialogText(R.id.album_text) + "|" + dialogText(R.id.year_text));
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageWithItsRationale() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denies this app leave to write system settings, so "Set as ringtone" must ask for it
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Makes the page show its own explanation before asking for storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();

        // Without leave to write settings, OK opens this app's page of the system settings.
        contextItem(1, "Set as ringtone");
        assertEquals("Setting a default sound needs permission to change system settings.", dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        // The settings screen is started for a result, so coming back reaches onActivityResult.
        final Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data URI points the settings screen at this app's package.
        assertEquals("package:com.mivorio.dev455392.app982378", settings.getDataString());

        // Back with the leave, the storage rationale shows; Cancel drops the request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result code is 0, yet the flow continues, so the page goes by the app-op mode it
        // reads again rather than by the result.
        page.onActivityResult(50, 0, null);
        idle();
        assertEquals("Saving the track as a sound needs access to storage.", dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel asks for no permission at all.
        assertNull(shadowOf(page).getLastRequestedPermission());

        // OK asks for storage; once granted the track goes to SetRingtoneService as a ringtone.
        contextItem(1, "Set as ringtone");
        press(DialogInterface.BUTTON_POSITIVE);
        // The storage request uses request code 1, which onRequestPermissionsResult receives
        // below.
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        final Intent set = runServices();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // 1 is RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Evening tone", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);

        // With the permission held, an alarm goes straight to the service.
        contextItem(2, "Set as alarm");
        // 4 is RingtoneManager.TYPE_ALARM; with both permissions held no dialog is shown in
        // between.
        assertEquals(4, runServices().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void trackInfoPlaybackAndModesSurviveAConfigurationChange() throws Exception {
        open();
        row(1).performClick();
        runServices();
        contextItem(0, "Track info");
        // Lets the track-info lookup finish before the recreate, so its result is in the saved
        // state.
        page.pendingTask.get();
        idle();

        // A configuration change: a new page object is restored from the old one's saved state.
        controller.recreate();
        page = controller.get();
        idle();
        assertEquals("Evening tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // The playing row still shows its state marker after the restore.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        // The platform shows a managed dialog again after a restart; Robolectric's showDialog keeps
        // none, so it is shown here as the platform would, from the page's restored state.
        assertTrue(page.showingTrackInfo);
        // 2 is the dialog id the page uses for track info; the restored state still names row 0's
        // track.
        page.showDialog(2);
        assertEquals("Morning tone", dialogText(R.id.title_text));
        assertEquals("One second of A at 440 Hz.", dialogText(R.id.description_text));
    }
}
