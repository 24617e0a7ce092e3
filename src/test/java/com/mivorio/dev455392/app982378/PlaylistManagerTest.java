/*
 * Exercises the five playlist manager IntentServices, which take LOAD, SAVE, EXPAND and CANCEL
 * actions under a per-class action prefix, keep a static current playlist and report results as
 * local broadcasts carrying a STATUS extra. The helpers reach the static methods and the protected
 * onHandleIntent through reflection, idle the main looper so broadcasts are delivered, and turn
 * what was received into short action/status strings. Each test sets the current playlist before
 * handling an intent, because expansion works on that playlist. ServerListManager replaces the
 * resource arrays with a list served by a local HTTP server, so a cancel can arrive in the middle
 * of a download.
 */
package com.mivorio.dev455392.app982378;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every receiver that listen registers adds to this list; actions empties it after each read.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    /**
     * Reads the class's static getActionPrefix and listens for its five result broadcasts; the
     * returned prefix is used to build action names.
     */
    private String listen(Class<?> manager) throws Exception {
        final String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return prefix;
    }

    /**
     * A null arg picks the overload with no arguments and anything else the one taking a Playlist,
     * so a null playlist cannot be passed through here.
     */
    private static Object call(Class<?> manager, String method, Object arg) throws Exception {
        final Method m = arg == null ? manager.getDeclaredMethod(method) : manager.getDeclaredMethod(method, Playlist.class);
        m.setAccessible(true);
        return arg == null ? m.invoke(null) : m.invoke(null, arg);
    }

    private static void handle(IntentService manager, Intent intent) throws Exception {
        // Looked up on IntentService because onHandleIntent is declared protected there; invoke
        // still dispatches to the manager's own override.
        final Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach received only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions(String prefix) {
        final List<String> names = new ArrayList<String>();
        for (Intent i : received) {
            // Strips the prefix and "broadcast." from each action and appends /STATUS when that
            // extra is present, for example PLAYLIST_NOT_LOADED/STALE.
            names.add(i.getAction().substring(prefix.length() + "broadcast.".length()) + (i.hasExtra(EXTRA + "STATUS") ? "/" + i.getStringExtra(EXTRA + "STATUS") : ""));
        }
        received.clear();
        return names;
    }

    /**
     * Holds only the name core/playlist and no tracks; the EXPAND action fills it from the
     * resource arrays.
     */
    private static Playlist pending() {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "core/playlist";
        return builder.build();
    }

    /**
     * Points EXPAND at the four resource arrays and asks the manager to save the result to
     * core.json once it is expanded.
     */
    private static Intent expandIntent(String prefix) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540767_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540767_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540767_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540767_track_types)
                .putExtra(EXTRA + "FILENAME", "core.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        for (Class<? extends IntentService> cls : Arrays.asList(Audio540726_PlaylistManager.class, Audio540767_PlaylistManager.class,
                Audio540787_PlaylistManager.class, Audio540832_PlaylistManager.class, Audio540840_PlaylistManager.class)) {
            final String prefix = listen(cls);
            call(cls, "setCurrentPlaylist", pending());
            final IntentService manager = Robolectric.buildService(cls).create().get();
            handle(manager, expandIntent(prefix));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(prefix));
            // Expanding the resource entries gives four tracks, with Dusk at index 2.
            final Playlist expanded = (Playlist) call(cls, "getCurrentPlaylist", null);
            assertEquals(4, expanded.size());
            assertEquals("Dusk", expanded.getItem(2).title);
            // AudioService is handed the expanded list, not the one before it.
            final Field loadedInService = AudioService.class.getDeclaredField("loadedPlaylist");
            loadedInService.setAccessible(true);
            // loadedPlaylist is a static field, so get(null) reads it.
            assertSame(expanded, loadedInService.get(null));

            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "core.json"));
            // The load broadcast carries the playlist's id; it is read here before actions clears
            // the list.
            assertEquals("core/playlist", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(prefix));
            final Playlist loaded = (Playlist) call(cls, "getCurrentPlaylist", null);
            // Loading builds a new object from the file, which matches the expanded one in both
            // tracks and order.
            assertNotSame(expanded, loaded);
            assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
            // The shared preferences file is named by the prefix without its last character, and a
            // load made right after saving records FRESH.
            assertEquals("FRESH", context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        }
    }

    @Test
    public void eachManagerReportsAnUnreadableFileAndACancelledExpansionOnce() throws Exception {
        for (Class<? extends IntentService> cls : Arrays.asList(Audio540726_PlaylistManager.class, Audio540767_PlaylistManager.class,
                Audio540787_PlaylistManager.class, Audio540832_PlaylistManager.class, Audio540840_PlaylistManager.class)) {
            final String prefix = listen(cls);
            call(cls, "setCurrentPlaylist", pending());
            final IntentService manager = Robolectric.buildService(cls).create().get();
            // The file exists but holds only "{}", so the load reports ERROR_LOADING rather than
            // NOT_FOUND.
            try (OutputStream out = context.openFileOutput("bad.json", 0)) {
                out.write("{}".getBytes());
            }
            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
            // CANCEL goes through onStartCommand, not onHandleIntent, and is sent before the
            // expansion starts; that expansion still reports CANCELLED_EXPANDING, and only once.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle(manager, expandIntent(prefix));
            assertEquals(cls.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED/ERROR_LOADING", "ERROR/CANCELLED_EXPANDING"), actions(prefix));
        }
    }

    @Test
    public void loadReportsStaleAndMissingFilesAndSaveNeedsAPlaylist() throws Exception {
        final String prefix = listen(Audio540832_PlaylistManager.class);
        final IntentService manager = Robolectric.buildService(Audio540832_PlaylistManager.class).create().get();
        // With no current playlist, SAVE fails with ERROR_SAVING.
        Audio540832_PlaylistManager.setCurrentPlaylist(null);
        handle(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "core.json"));
        assertEquals(Arrays.asList("ERROR/ERROR_SAVING"), actions(prefix));

        Audio540832_PlaylistManager.setCurrentPlaylist(pending());
        handle(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "core.json"));
        // Waits past the one-millisecond MAX_AGE_MILLISECS given to the next load, so the saved
        // file counts as STALE.
        Thread.sleep(5);
        handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "core.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // A file that was never written reports NOT_FOUND.
        handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_NOT_LOADED/NOT_FOUND"), actions(prefix));
    }

    // Hands EXPAND a list at a test server instead of the resource arrays.
    public static class ServerListManager extends Audio540767_PlaylistManager {
        /**
         * Static because Robolectric constructs the service, so the URL cannot be handed to a
         * constructor.
         */
        static String listUrl;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // Wraps the real assets, metrics and configuration and changes only getStringArray, so
            // the expansion sees a single entry of type playlist at listUrl with an empty title
            // and description.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio540767_track_files ? new String[] {listUrl}
                            : id == R.array.Audio540767_track_types ? new String[] {"playlist"} : new String[] {""};
                }
            };
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // A length of 0 makes this HttpServer send the body chunked, so the first line can be
            // flushed while the rest waits.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write("one.mp3\n".getBytes());
            out.flush();
            // Signals that the download has started, then holds the rest of the list back until
            // the test has sent CANCEL.
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            out.write("two.mp3\nthree.mp3\n".getBytes());
            out.close();
        });
        server.start();
        try {
            ServerListManager.listUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            final String prefix = listen(Audio540767_PlaylistManager.class);
            Audio540767_PlaylistManager.setCurrentPlaylist(pending());
            final ServerListManager manager = Robolectric.buildService(ServerListManager.class).create().get();
            // onHandleIntent runs on its own thread because it blocks on the download until
            // release is counted down.
            final Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent(prefix)));
            worker.start();
            requested.await();
            // The cancel arrives while the manager is partway through the list; only after it is
            // the rest of the body let through.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            release.countDown();
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
            // Although the expand intent asks for a save, neither PLAYLIST_EXPANDED nor
            // PLAYLIST_SAVED follows the cancel.
            assertEquals(Arrays.asList("ERROR/CANCELLED_EXPANDING"), actions(prefix));
        } finally {
            server.stop(0);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBadStoredStatusNameThrows() {
        // commit writes the preference at once, and readStatus then throws
        // IllegalArgumentException for the stored value DONE instead of returning a default.
        context.getSharedPreferences("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager", 0).edit().putString("STATUS", "DONE").commit();
        Audio540726_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }
}
