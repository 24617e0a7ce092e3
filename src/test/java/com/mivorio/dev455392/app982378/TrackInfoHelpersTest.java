/*
 * Opens real pages under Robolectric and checks what their Track info context menu shows for a
 * live stream and for an asset that cannot be opened. setUp binds a created AudioService so the
 * pages connect to it, and starts a local server whose /7.html returns the current body and counts
 * requests. open builds a page, makes a playlist current in its manager and broadcasts
 * PLAYLIST_LOADED; trackInfo then lays out the list, picks the menu item, waits for any status
 * lookup and returns the dialog. The request count shows whether a failed status page is fetched
 * again.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.Supplier;

/** The pages hand on their track-info helper classes: the live stream's status page listener, the title-only info. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHelpersTest {
    private static final String BUSY = "<html><body>server busy</body></html>";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private HttpServer server;
    /**
     * Volatile because the test thread writes body while the server's handler thread reads it and
     * counts requests.
     */
    private volatile String body;
    private volatile int requests;
    /**
     * The stream's URL; the status lookup asks the same host for /7.html, which is the only path
     * the server serves.
     */
    private String stream;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService call for AudioService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests++;
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        // controller always points at the latest page, including the one made by recreate.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A playlist of a live stream, then an asset the app doesn't have. */
    private static Playlist playlist(String id, String stream) {
        return new Playlist.Builder(id, "Radio").addTracks(new String[]{stream, "missing.ogg"},
                new String[]{"Radio", "Lost"}, new String[]{"On air", "Not there"}, new String[]{"stream", "asset"}).build();
    }

    /** Opens the page, whose playlist manager then hands over the playlist that the setter made current. */
    private <T extends Activity> T open(Class<T> type, String name, Runnable setter) {
        // setup takes the page through create, start and resume before the setter runs, so the
        // playlist reaches the page only through the broadcast sent in loaded.
        final ActivityController<T> pageController = Robolectric.buildActivity(type).setup();
        controller = pageController;
        setter.run();
        loaded(name);
        return pageController.get();
    }

    private void loaded(String name) {
        // The action is built from the page's name, and the broadcast carries no extras.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev455392.app982378." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    /** Picks Track info on a row, lets the lookup (if one started) finish and returns the info dialog. */
    private static Dialog trackInfo(Activity page, int position, Supplier<MetadataTask> lookup) throws Exception {
        final RecyclerView list = page.findViewById(R.id.recycler);
        // Measuring and laying out at 480x800 makes the RecyclerView bind its rows, so the view
        // holder at position exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        final ContextMenuBuilder menu = new ContextMenuBuilder(page);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by menu title, so the label must stay Track info.
            if (menu.getItem(i).getTitle().toString().equals("Track info")) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
        // The supplier is read only after the menu click, which is what starts a new task; null
        // means no lookup was started.
        if (lookup.get() != null) {
            // get blocks until the background fetch ends; the idle that follows lets its posted
            // result run.
            lookup.get().get();
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The info the dialog shows: its title, and its stream figures if any. */
    private static String shown(Dialog info) {
        final TextView figures = info.findViewById(R.id.shoutcast_text);
        // The figures are appended after " / " only when their view is visible, so a dialog with
        // just a title shows only the title.
        return ((TextView) info.findViewById(R.id.title_text)).getText()
                + (figures.getVisibility() == View.VISIBLE ? " / " + figures.getText() : "");
    }

    @Test
    public void badStatusPageIsNotAskedForAgainEvenAfterAConfigurationChange() throws Exception {
        // This body has no status fields, so the dialog shows the title alone.
        body = BUSY;
        Audio540726 page = open(Audio540726.class, "Audio540726",
                () -> Audio540726_PlaylistManager.setCurrentPlaylist(playlist("Audio540726/playlist_0", stream)));
        final Audio540726[] current = {page};
        assertEquals("Radio", shown(trackInfo(page, 0, () -> current[0].trackInfoTask)));
        assertEquals(1, requests);

        assertEquals("Radio", shown(trackInfo(page, 0, () -> current[0].trackInfoTask)));
        // The failed page is remembered: a second Track info makes no new request.
        assertEquals(1, requests);
        controller.recreate();
        // recreate builds a new page instance, and the array lets the supplier lambda read that
        // new instance.
        current[0] = page = (Audio540726) controller.get();
        loaded("Audio540726");
        assertEquals("Radio", shown(trackInfo(page, 0, () -> current[0].trackInfoTask)));
        // Even the recreated page does not fetch the status page again.
        assertEquals(1, requests);
    }

    @Test
    public void page540767KeepsABadStatusPageThroughItsListener() throws Exception {
        body = BUSY;
        final Audio540767 page = open(Audio540767.class, "Audio540767",
                () -> Audio540767_PlaylistManager.setCurrentPlaylist(playlist("Audio540767/playlist_1", stream)));
        assertEquals("Radio", shown(trackInfo(page, 0, () -> page.metadataTask)));
        assertEquals("Radio", shown(trackInfo(page, 0, () -> page.metadataTask)));
        // Two menu picks lead to only one request.
        assertEquals(1, requests);
    }

    @Test
    public void page540767ShowsOnlyTitleAndDescriptionForAnAssetItCannotOpen() throws Exception {
        body = "<html><body>5,1,9,100,4,128,Band - Song</body></html>";
        final Audio540767 page = open(Audio540767.class, "Audio540767",
                () -> Audio540767_PlaylistManager.setCurrentPlaylist(playlist("Audio540767/playlist_1", stream)));
        // Status 1 shows as Online, and each other figure gets its own line, for example 5
        // listening now with 4 unique and a 128 kbit/s bitrate.
        assertEquals("Radio\n\nBand - Song / Online\n5 listening now (4 unique)\nPeak: 9 listeners\nRoom for 100 listeners\n128 kbit/s",
                shown(trackInfo(page, 0, () -> page.metadataTask)));
        // The dialog shows the page's fields again (Robolectric prepares it only once)
        trackInfo(page, 1, () -> page.metadataTask);
        // Row 1 is the missing asset: the stream figures are cleared to empty and only the title
        // and description remain.
        assertEquals("Lost||Not there", page.trackInfoTitle + "|" + page.trackInfoShoutcast + "|" + page.trackInfoDescription);
    }

    @Test
    public void page540832KeepsABadStatusPageThroughItsListener() throws Exception {
        body = BUSY;
        final Audio540832 page = open(Audio540832.class, "Audio540832",
                () -> Audio540832_PlaylistManager.setCurrentPlaylist(playlist("Audio540832/playlist_3", stream)));
        assertEquals("Radio", shown(trackInfo(page, 0, () -> page.pendingTask)));
        assertEquals("Radio", shown(trackInfo(page, 0, () -> page.pendingTask)));
        // As on page 540767, the busy page is fetched once across two menu picks.
        assertEquals(1, requests);
    }
}
