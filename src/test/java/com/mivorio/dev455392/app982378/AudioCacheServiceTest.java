/*
 * Tests AudioCacheService and the helper services it starts: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. A local HTTP server supplies the audio and can return a
 * 404, an HTML page or a stalled response. host() stands in for the system: it idles the main
 * looper and runs each queued service intent in order, so a service can start the next one before
 * the test checks the outcome. Local broadcasts are collected for assertions, and tearDown deletes
 * every cached file and map file and clears the static map registry, so no test inherits another's
 * cache.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix used to build every action and extra name.
     */
    private static final String P = "com.mivorio.dev455392.app982378.";
    /**
     * Map files the tests may write; tearDown deletes each file and unregisters its map.
     */
    private static final String[] CACHES = {"a.dat", "b.dat", "t.dat"};
    /**
     * Every local broadcast received, in arrival order; last() searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents for services that host() does not run, such as the autoplay PLAY intent.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Every URL handed out by url(), so tearDown can delete any file cached for it.
     */
    private final List<String> urls = new ArrayList<>();
    /**
     * The /slow handler counts this down after writing the first half of its body, which tells the
     * test the download is in progress.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The /slow handler waits on this for up to 5 s before writing the second half, which keeps
     * the download open while the test cancels it.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private AudioCacheService service;
    private FileDownloader downloader;
    /**
     * Number of action-less FileDownloader intents that host() ran as fetches.
     */
    private int fetches;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            // Paths under /missing answer 404 with no body, since -1 means no response body
            // follows.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // An .html path is served as text/html, and the tests expect such a download to end in
            // ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is twice the body because the body is written twice; for
            // /track.mp3 the file becomes "audio of /track.mp3audio of /track.mp3".
            exchange.sendResponseHeaders(200, body.length * 2L);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    released.await(5, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            out.write(body);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An IntentFilter matches an intent only if the filter has all of the intent's categories,
        // so this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (String url : urls) {
            // The path EMPTY gives for a URL is where that URL's file is cached, so any download a
            // test made is removed.
            new File(AudioCacheMap.EMPTY.getFilePath(url)).delete();
        }
        for (String name : CACHES) {
            app.getFileStreamPath(name).delete();
            // Maps are registered statically by name and outlive the service instance, so each one
            // is unregistered here.
            AudioCacheService.registerMap(name, null);
        }
    }

    private String url(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        urls.add(url);
        return url;
    }

    /** The service as a client gets it through its binder. */
    private AudioCacheService bound() {
        // Goes through onBind and the ServiceBinder's serviceReference, the same path a client
        // takes.
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
    }

    private FileDownloader downloader() {
        if (downloader == null) {
            // A single downloader is created on first use and kept, so a later command sent
            // through onStartCommand reaches the same instance that is fetching.
            downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        return downloader;
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    /** Plays the host: runs every service started so far, in order, and delivers the broadcasts. */
    private void host() {
        for (Intent intent; ; ) {
            // Idling first delivers broadcasts and posted work, which may start further services;
            // the loop ends once nothing is queued.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Intents with an action are commands for onStartCommand; intents without one are
                // fetches, run synchronously and counted.
                if (intent.getAction() != null) {
                    downloader().onStartCommand(intent, 0, 1);
                }
                else {
                    fetches++;
                    downloader().onHandleIntent(intent);
                }
            }
            else if (name.equals(AudioCacheSaver.class.getName())) {
                // Saver, loader and updater intents each get a new service instance.
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            else {
                otherStarts.add(intent);
            }
        }
    }

    private void await(String action) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s, idling so posted broadcasts arrive; on timeout it
        // returns quietly, and the caller's check then fails on null.
        for (int i = 0; i < 500 && last(action) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the newest broadcast with this action, or null when there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Number of notifications still posted; every test expects 0 once its download has ended.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplaysThenReportsItCached() throws Exception {
        String url = url("/track.mp3");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // host() does not run AudioService, so the autoplay PendingIntent's PLAY intent ends up in
        // otherStarts.
        service.onStartCommand(download(url).putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        host();

        CacheItem item = service.getItem(url);
        File file = new File(service.getCacheDirectory(), item.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // The cached file holds both halves the server wrote.
        assertEquals("audio of /track.mp3audio of /track.mp3", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(file.getAbsolutePath(), last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(0, notifications());

        // Asking for the same URL again answers ALREADY_IN_CACHE, and the fetch count stays at 1.
        service.onStartCommand(download(url), 0, 2);
        host();
        assertEquals(url, last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(1, fetches);
        assertEquals(0, notifications());
    }

    @Test
    public void downloadFinishingAfterTheCacheSwitchedIsRecordedByTheUpdater() throws Exception {
        AudioCacheService bound = bound();
        bound.setCurrentCache("a.dat");
        host();
        String url = url("/other.mp3");
        bound.download(url, false, false, null);
        // The fetch runs directly, but the result intents it starts stay queued until host() runs
        // them, which happens only after the switch to b.dat.
        downloader().onHandleIntent(shadowOf(app).getNextStartedService());
        bound.setCurrentCache("b.dat");
        host();

        // The finished download is written into a.dat's file, not into the now-current cache
        // b.dat.
        CacheItem item = AudioCacheMap.read(app.getFileStreamPath("a.dat")).getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertTrue(new File(bound.getCacheDirectory(), item.fileName).exists());
        assertFalse(bound.hasItem(url));
        assertEquals(url, last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(0, notifications());
    }

    @Test
    public void downloadFailingAfterTheCacheSwitchedEndsItsNotification() {
        AudioCacheService bound = bound();
        bound.setCurrentCache("a.dat");
        host();
        String url = url("/missing.mp3");
        bound.download(url, false, false, null);
        // The 404 result is handled only after the switch, and the download's notification must
        // still be gone.
        downloader().onHandleIntent(shadowOf(app).getNextStartedService());
        bound.setCurrentCache("b.dat");
        host();
        assertFalse(bound.isActive(url));
        assertEquals(0, notifications());
    }

    @Test
    public void failedOrRefusedDownloadEndsInError() {
        // A 404 and a text/html answer must both end in ERROR, with no file left behind.
        for (String url : new String[] {url("/missing.mp3"), url("/page.html")}) {
            broadcasts.clear();
            service.onStartCommand(download(url), 0, 1);
            host();
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertTrue(last(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertEquals(0, notifications());
        }
    }

    @Test
    public void cancellingARunningDownloadEndsCancelled() throws Exception {
        String url = url("/slow.mp3");
        AudioCacheService bound = bound();
        bound.download(url, false, false, null);
        final Intent fetch = shadowOf(app).getNextStartedService();
        final FileDownloader fileDownloader = downloader();
        // The fetch blocks inside the /slow response, so it runs on its own thread while the test
        // cancels it.
        Thread worker = new Thread(() -> fileDownloader.onHandleIntent(fetch));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        bound.cancelDownload(url);
        // Delivers the cancel command to the same downloader that is still fetching.
        host();
        // Releases the handler, then waits for the fetch to return before host() delivers its
        // results.
        released.countDown();
        worker.join(5000);
        host();

        assertEquals(CacheItem.Status.CANCELLED, bound.getItem(url).status);
        assertNull(last(P + "AudioCache.broadcast.ERROR"));
        assertFalse(new File(bound.getFilePath(url)).exists());
        // The partial temp file must also be removed.
        assertFalse(new File(bound.getTempPath(url)).exists());
        assertEquals(0, notifications());
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheItem() throws Exception {
        String url = url("/gone.mp3");
        service.onStartCommand(download(url), 0, 1);
        host();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        // The delete finishes on its own, so the test polls for the broadcast instead of calling
        // host().
        await(P + "AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void saveWritesTheMapAndLoadReadsItBackOrReportsTheFileMissing() {
        // t.dat does not exist yet, so the loader reports FILE_NOT_FOUND with that name.
        service.setCurrentCache("t.dat");
        host();
        assertEquals("t.dat", last(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));
        String url = url("/saved.mp3");
        service.setDownloaded(url, true);
        service.setStatus(url, CacheItem.Status.DOWNLOADED);

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host();
        assertEquals("t.dat", last(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("t.dat").exists());

        AudioCacheMap saved = AudioCacheService.findMap("t.dat");
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 2);
        host();
        assertEquals("t.dat", last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // Loading registers a new map read from the file in place of the one that was saved.
        assertNotSame(saved, AudioCacheService.findMap("t.dat"));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheService.findMap("t.dat").getStatus(url));
        assertTrue(service.getItem(url).downloaded);
    }

    @Test
    public void firstNamedCacheKeepsTheUnnamedEntries() {
        String url = url("/early.mp3");
        service.setStatus(url, CacheItem.Status.DOWNLOADED);
        service.setCurrentCache("t.dat");
        host();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void boundApiQueuesReadsAndChangesItems() {
        AudioCacheService bound = bound();
        String url = url("/bound.mp3");
        // enqueueDownload marks the item QUEUED immediately; the download itself runs in host().
        assertTrue(bound.enqueueDownload(url));
        assertTrue(bound.hasItem(url));
        assertEquals(CacheItem.Status.QUEUED, bound.getItem(url).status);
        host();
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(url).status);

        bound.setStatus(url, CacheItem.Status.PLAYING);
        bound.setProgress(url, 40);
        assertEquals(CacheItem.Status.PLAYING, bound.getItem(url).status);
        assertEquals(40, bound.getItem(url).progress);
        // A file already gone is cleared at once, without a broadcast.
        new File(bound.getFilePath(url)).delete();
        assertTrue(bound.deleteCachedFile(url));
        assertFalse(bound.getItem(url).downloaded);
        assertEquals(CacheItem.Status.READY, bound.getItem(url).status);
        assertNull(last(P + "AudioCache.broadcast.DELETED"));
        // A URL the cache has never held returns false.
        assertFalse(bound.deleteCachedFile(url("/unknown.mp3")));
    }

    @Test
    public void mapMergeTakesTheOtherEntriesAndEvictionDeletesTheirFiles() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key and whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        AudioCacheMap other = new AudioCacheMap(2, null);
        String a = url("/a.mp3"), b = url("/b.mp3"), c = url("/c.mp3");
        map.setStatus(a, CacheItem.Status.READY);
        other.setStatus(a, CacheItem.Status.DOWNLOADED);
        other.setStatus(b, CacheItem.Status.QUEUED);
        // The merge takes other's entries: a's status becomes other's DOWNLOADED, and b is added.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus(a));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus(b));

        new File(map.getDirectory()).mkdirs();
        File fileA = new File(map.getFilePath(a));
        assertTrue(fileA.createNewFile());
        // Touching b makes a the older of the two entries, so adding c as the third evicts a,
        // deletes its file and reports "a true".
        map.getItem(b);
        map.setStatus(c, CacheItem.Status.QUEUED);
        assertFalse(map.contains(a));
        assertFalse(fileA.exists());
        assertEquals("[" + a + " true]", deleted.toString());
    }

    @Test
    public void statusChangesBroadcastAndMakeTheCacheDirty() throws Exception {
        service.setCurrentCache("t.dat");
        host();
        String url = url("/dirty.mp3");
        broadcasts.clear();
        service.setStatus(url, CacheItem.Status.QUEUED);
        service.setStatus(url, CacheItem.Status.QUEUED);
        service.setDownloaded(url, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: the repeated QUEUED status and the downloaded flag add none.
        assertEquals(1, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(url, broadcasts.get(0).getStringExtra(P + "extra.FILE"));

        // With ONLY_IF_CHANGED, the save runs only when the map has changed since it was last
        // saved.
        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(saveIfChanged, 0, 1);
        host();
        assertNotNull(last(P + "AudioCache.broadcast.SAVED"));
        Thread.sleep(2);
        broadcasts.clear();
        service.onStartCommand(saveIfChanged, 0, 2);
        // Nothing has changed since the save, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());
        // The new status marks the map changed again, so the next save goes through.
        service.setStatus(url, CacheItem.Status.DOWNLOADED);
        service.onStartCommand(saveIfChanged, 0, 3);
        host();
        assertNotNull(last(P + "AudioCache.broadcast.SAVED"));
    }
}
