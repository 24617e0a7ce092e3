/*
 * Opens an audio page through the home screen's list, with AudioService created directly and bound
 * through Robolectric, and gives tests ways to work its rows, buttons, seek bar and menus. serve()
 * stands in for the system: it hands each service intent the page starts to the audio service or
 * to the caller's manager, then idles the main looper, so the page and service agree before the
 * next check. Other helpers read visible texts, tag assets for the metadata retriever, open the
 * track info dialog once its background lookup has ended, and turn the first track into a live
 * stream served by a local HTTP server.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/**
 * Opens an audio page from the home screen with the audio service bound (every track lasts a
 * second), and works its rows and menus as a user would.
 */
class AudioPageFixture<T extends MivorioActivity> {
    /**
     * Fields without private are read by the tests directly.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    final T page;
    private final ActivityController<T> controller;
    final RecyclerView trackList;
    /**
     * Runs every started intent that is not addressed to AudioService.
     */
    private final Consumer<Intent> manager;
    /**
     * Number of times the live stream's status page was requested.
     */
    int statusPageHits;

    AudioPageFixture(Class<T> pageClass, Consumer<Intent> manager, String title) {
        this.manager = manager;
        // Every media source is reported as 1000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this service instance, so the page and the test share
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder<AudioService>(service));
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The page's position in the home list is its class name's index in the
        // activity_000_classes array.
        final int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(pageClass.getName());
        assertEquals(title, list.getAdapter().getItem(index));
        list.performItemClick(list.getChildAt(index), index, 0);
        // Builds the page from the intent the home screen started, so it receives the same extras.
        controller = Robolectric.buildActivity(pageClass, shadowOf(home).getNextStartedActivity()).setup();
        page = controller.get();
        trackList = page.findViewById(R.id.recycler);
        // Delivers the requests the page started while opening, such as loading its playlist.
        serve();
        assertEquals(title, page.getSupportActionBar().getTitle());
    }

    /** Leaves the page, so its receivers leave the process-wide LocalBroadcastManager. */
    void close() {
        controller.pause().stop().destroy();
    }

    /** Hands what the page started to the audio service or to its playlist manager, then idles. */
    void serve() {
        // Handles intents one at a time until the queue is empty, including any started while
        // handling earlier ones.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                manager.accept(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the asset at path the tags that the metadata retriever reads from it. */
    static void tagAsset(String path, String artist, String album, String year) throws IOException {
        // Every file descriptor becomes the key "asset@" plus its offset, so the metadata added
        // below matches the key the retriever looks up.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final String source;
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            // The asset's start offset gives the same key its file descriptor will produce later.
            source = "asset@" + fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    String text(View root, int id) {
        final TextView view = root.findViewById(id);
        // Returns null for a view that is not visible, which is how tests check that a field is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    String pageText(int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    void click(int id) {
        page.findViewById(id).performClick();
        serve();
    }

    /**
     * Picks Shuffle on, Repeat single and Repeat all in the page's options menu, which has no
     * refresh item for a list that can't expand: the service and the menu's check marks follow.
     */
    void pickModesFromTheOptionsMenu() {
        final Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.refresh));
        final int[] choices = {R.id.shuffle_mode_on, R.id.repeat_mode_single, R.id.repeat_mode_all};
        for (int choice : choices) {
            assertTrue(page.onOptionsItemSelected(menu.findItem(choice)));
            // The menu is rebuilt and the looper idled, so the check marks show the mode just
            // chosen.
            page.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(menu.findItem(choice).isChecked());
        }
        // Repeat all was picked last, so it replaced Repeat single.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Picks Track info in the row's context menu and waits for the lookup: the track info
     * dialog's view, or null when it didn't show. (Robolectric's removeDialog forgets a dialog
     * without dismissing it.)
     */
    View trackInfo(int position) throws Exception {
        final View row = trackList.getChildAt(position);
        final ContextMenuBuilder menu = new ContextMenuBuilder(page);
        // Builds the row's context menu the same way a long press would.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        assertEquals("Track info", menu.getItem(0).getTitle());
        page.onContextItemSelected(menu.getItem(0));
        // Lookups run one after another, so this one has ended when the next one starts
        final FutureTask<Void> after = new FutureTask<Void>(() -> null);
        // Queues a no-op task behind the lookup and waits for it.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = shadowOf(page).getDialogById(2);
        // A dialog with id 3 must not be showing either.
        assertNull(shadowOf(page).getDialogById(3));
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Makes the first track a live stream whose server serves body as its /7.html. */
    HttpServer liveStream(String body) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counts every request, including ones whose body makes the lookup fail.
            statusPageHits++;
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        final AudioItem item = (AudioItem) ((PlaylistAdapter) trackList.getAdapter()).getItem(0);
        // The lookup for this track then fetches /7.html from the same host and port.
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        item.trackType = AudioItem.TrackType.STREAM;
        return server;
    }
}
