/*
 * Keeps a map of cached audio files keyed by source URI, downloads into it, and persists that map
 * under a named cache file through separate saver, loader and updater services. Commands arrive
 * either as intents in onStartCommand or as direct calls through the binder, and each command
 * starts another service. Replies come back as local broadcasts to four inner receivers, which
 * update item status in currentMap and send this service's own broadcasts. Each status change on
 * the map goes through cacheListener, which stamps lastChangeTime; isDirty compares that stamp
 * with lastSaveTime, which is set when a SAVED reply arrives. activeKeys and activeDownloads track
 * downloads in flight, and when the count returns to zero the foreground notification is removed
 * and any unsaved change is saved.
 */
package com.mivorio.dev455392.app982378;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Outside listener that cacheListener forwards each status change to, after broadcasting it;
     * null means nothing is forwarded.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Every broadcast this service sends or receives goes through this process-local manager, so
     * none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Capacity passed to each AudioCacheMap this service creates, and returned by
     * getDefaultCacheSize.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so registered maps outlive any one service instance; registerMap creates it lazily
     * as a ConcurrentHashMap, and until then findMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that currentMap belongs to. It is empty until the first
     * setCurrentCache call. It is stamped into each download intent so that replies can be matched
     * to the cache that started them.
     */
    private String currentName = "";
    /**
     * Name of the save that is in flight. A repeated save under the same name is skipped until a
     * saver reply for that name clears it back to an empty string.
     */
    private String pendingSaveName;
    /**
     * Name of the normal load that is in flight. startLoading skips a repeated request for it, and
     * loader replies are matched against it.
     */
    private String pendingLoadName;
    /**
     * A load to start as soon as the pending save reports back with any outcome; it is cleared
     * when that load starts.
     */
    private String queuedLoadName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock millisecond stamps; the cache is dirty while lastChangeTime is later than
     * lastSaveTime. For example, a change at 5000 after a save reply at 4000 is dirty.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Incremented for each download that is put in the foreground, and decremented when a download
     * finishes. It is clamped at zero, and reaching zero ends foreground mode.
     */
    private int activeDownloads;
    /**
     * URIs with a download started or reported as running. The set is reset to null once it
     * empties, so isActive treats null as empty.
     */
    private Set<String> activeKeys;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and higher, a channel must exist before the builder's "audio_cache"
        // notifications can be shown. It is made low-importance, with no lights, vibration or
        // badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a default map, so this only replaces a map that
        // is null or the shared EMPTY sentinel.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // cacheListener is initialised after currentMap in field order, so the initial map has no
        // status listener until this line attaches it.
        currentMap.statusListener = cacheListener;
        // Each receiver is registered only if it is not already present; the matching block in
        // onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            // Listens for all five downloader outcomes; FileDownloaderReceiver separates them by
            // action.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app982378.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev455392.app982378.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev455392.app982378.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app982378.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A save name left from an earlier instance would block the first save under that
                // name, so it is reset when the saver receiver is registered.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so the first startLoading under any name goes ahead.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app982378.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app982378.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent. The code expects each delivered intent to carry an action.
        final String action = intent.getAction();
        // START only brings the service up, which has already registered the receivers in
        // onCreate; nothing else runs.
        if (action.equals("com.mivorio.dev455392.app982378.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev455392.app982378.AudioCache.action.SAVE_CACHE")) {
            String newName = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentName. If both are empty,
            // startSaving receives an empty or null name and does nothing.
            if ((newName == null || newName.length() == 0) && currentName != null && currentName.length() > 0) {
                newName = currentName;
            }
            // With ONLY_IF_CHANGED, the save runs only when isDirty holds. For example,
            // lastChangeTime 9000 against lastSaveTime 8000 saves, while 8000 against 9000 does
            // not.
            if (intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.ONLY_IF_CHANGED", false)) {
                if (isDirty()) {
                    saveCache(newName);
                }
            }
            else {
                saveCache(newName);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev455392.app982378.AudioCache.action.LOAD_CACHE")) {
            String newName = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
            // Same fallback as for saving; startLoading then ignores an empty name and a name that
            // is already pending.
            if ((newName == null || newName.length() == 0) && currentName != null && currentName.length() > 0) {
                newName = currentName;
            }
            startLoading(newName);
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev455392.app982378.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev455392.app982378.AudioCache.action.DOWNLOAD")) {
            // The overwrite and autoplay flags default to false when absent, and the autoplay
            // PendingIntent may be null.
            String fromUri = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev455392.app982378.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FROM_URI");
            // The boolean result of deleteCachedFile is not used here; the outcome reaches
            // listeners as a DELETED or ERROR broadcast.
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download and reposts the same notification id, so parallel
     * downloads share one foreground notification. The receivers undo the count one finish at a
     * time.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentName only if a change came after the last save reply; with an empty
     * currentName, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentName, currentMap);
        }
    }

    private void saveCache(String name) {
        startSaving(name, currentMap);
    }

    /**
     * The map is registered under the name before the saver starts, so cacheMaps already holds it
     * when that service runs. A different name replaces pendingSaveName, and saver replies for the
     * earlier name then no longer match.
     */
    private void startSaving(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (map != null) {
                if (!name.equals(pendingSaveName)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    registerMap(name, map);
                    saveIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", name);
                    pendingSaveName = name;
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Package-private and started with plain startService, unlike saving, which uses
     * startForegroundService. A queued load for the same name is dropped, because this call
     * already covers it.
     */
    void startLoading(String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(pendingLoadName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", name);
                pendingLoadName = name;
                startService(loadIntent);
                if (name.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * An empty or null name is ignored; a null map removes the name's entry instead of storing
     * one.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                }
                else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name that was never registered, or while
     * cacheMaps has not been created yet.
     */
    public static AudioCacheMap findMap(String name) {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(name);
            }
        }
        return map;
    }

    /**
     * Expects a non-null name. The request is skipped for names already flagged as not found and
     * for the current name, since merging a cache into itself has no meaning. pendingLoadName is
     * not touched, so this can run alongside a normal load, and the replies are handled in the
     * merge branches of AudioCacheLoaderReceiver.
     */
    public void mergeAndDelete(String name) {
        if (name.length() > 0) {
            if (!markedNotFound(this, name)) {
                if (!name.equals(currentName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", name);
                    loadIntent.putExtra("com.mivorio.dev455392.app982378.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Both calls do nothing when currentName is empty; otherwise the current map is stored under
     * its name and a save is started.
     */
    private void saveCurrentCache() {
        registerMap(currentName, currentMap);
        saveCache(currentName);
    }

    /**
     * With no map registered under the name, an empty placeholder is registered and a load from
     * file is started; with merge set, the current map itself is the placeholder, so its entries
     * are kept. The LOADED reply calls back here with merge set. With merge, entries of the
     * outgoing map are copied into the target map, but only if the two differ. The new name takes
     * effect in both cases.
     */
    private void switchCache(String name, boolean merge) {
        AudioCacheMap map = findMap(name);
        if (map == null) {
            if (!merge) {
                currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }
            currentMap.statusListener = cacheListener;
            registerMap(name, currentMap);
            // pendingLoadName keeps a second switch to this name, made while the first load is
            // still running, from starting another load.
            startLoading(name);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheListener;
            if (merge) {
                if (currentMap != null && map != currentMap) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        currentName = name;
    }

    /**
     * Expects a non-null name. The same name returns without doing anything. When no name has been
     * set yet, the unnamed map is merged into the new name, so entries gathered before any name
     * are kept. Otherwise the old cache is saved first and then switched without merge. For
     * example, with current "a", a call with "b" saves "a", registers a fresh empty map as "b" if
     * none exists, and starts loading "b".
     */
    public void setCurrentCache(String name) {
        if (name.length() > 0) {
            if (currentMap != null) {
                if (name.equals(currentName)) {
                    return;
                }
                if (currentName == null || currentName.length() <= 0) {
                    switchCache(name, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(name, false);
        }
    }

    /**
     * Strictly later: equal stamps count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The ArraySet ignores duplicates, so both download and the DOWNLOADING reply can add the same
     * URI.
     */
    private void addActive(String key) {
        if (activeKeys == null) {
            activeKeys = new ArraySet<>();
        }
        activeKeys.add(key);
    }

    boolean isActive(String key) {
        return activeKeys != null
            && key != null
            && activeKeys.contains(key);
    }

    /**
     * Queues a download with no overwrite and no autoplay; the return value follows download.
     */
    public boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Built once per instance on the "audio_cache" channel and then reused. Callers only change
     * the text and progress before each build, so those settings persist into later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already active, when a cached file for it exists and overwrite
     * is off, or when a new download was started. It returns false for a null map, a null or empty
     * URI, or when CachePolicy has caching turned off.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isActive(fromUri)) {
            return true;
        }
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && currentMap.contains(fromUri)) {
                    String toPath = currentMap.getFilePath(fromUri);
                    // If the map lists the key but the file is gone from disk, execution falls
                    // through and a fresh download starts.
                    if (new File(toPath).exists()) {
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                if (CachePolicy.isCacheEnabled()) {
                    // QUEUED is set through the map, so cacheListener stamps a change and
                    // broadcasts the new status before the downloader is even started.
                    currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File cacheDir = new File(currentMap.getDirectory());
                    // The result of mkdirs is ignored; a directory that already exists is fine.
                    cacheDir.mkdirs();
                    String tempPath = currentMap.createTempPath(fromUri);
                    currentMap.setTempPath(fromUri, tempPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.TO_PATH", currentMap.getFilePath(fromUri));
                    downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", autoplay);
                    // The cache name in effect at request time travels with the download, so its
                    // replies can be told apart if the current cache changes while the download
                    // runs.
                    downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.AUDIO_CACHE_FILENAME", currentName);
                    downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.OVERWRITE", overwrite);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev455392.app982378.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    Notification indeterminateNotification = getNotificationBuilder().setContentText("").build();
                    // Foreground mode and the counter increment happen before the downloader
                    // starts, so each started download is counted once; its finish in a receiver
                    // decrements the count.
                    startDownloadForeground(indeterminateNotification);
                    startService(downloadIntent);
                    addActive(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; other statuses are ignored. The
     * downloader's CANCELLED reply later updates the status and the counters.
     */
    public void cancelDownload(String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = currentMap.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev455392.app982378.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev455392.app982378.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev455392.app982378.extra.AUDIO_CACHE_FILENAME", currentName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the map holds the key, even if the path is
     * empty or the delete later fails; the real outcome arrives as a DELETED or ERROR broadcast
     * from the callback.
     */
    public boolean deleteCachedFile(final String key) {
        if (currentMap != null) {
            if (key != null && key.length() > 0) {
                if (CachePolicy.isCacheEnabled()) {
                    if (currentMap.contains(key)) {
                        final String path = currentMap.getFilePath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The callback marks the item as not downloaded and READY only on
                                // success; on failure the item keeps its state and an error naming
                                // the path is broadcast.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean success) {
                                        if (success) {
                                            currentMap.setDownloaded(key, false);
                                            currentMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // With no file on disk, nothing needs deleting, so the item is
                                // just reset and no DELETED broadcast is sent.
                                currentMap.setDownloaded(key, false);
                                currentMap.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accessors that follow delegate to currentMap and fall back to "", false or CacheItem.empty()
     * when it is null, which in the shown code happens only after onDestroy.
     */
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }
    /**
     * Setters silently do nothing without a map; with one, status changes still flow through
     * cacheListener.
     */
    public void setDownloaded(String key, boolean complete) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, complete);
        }
    }

    public void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressStatus(key, progress, status);
        }
    }

    public String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }
        return "";
    }

    public String getTempPath(String key) {
        if (currentMap != null) {
            return currentMap.getTempPath(key);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, then any unsaved change is saved, then listeners are
     * detached. Detaching them matters because the map may stay referenced from the static
     * cacheMaps after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver is already unregistered at this point, so this instance never sees
        // the reply for this last save.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // Any later call through the accessors or setters gets the fallback values.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that holds this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Package-private; also used by the updater receiver for downloads recorded under another
     * cache file.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of DOWNLOADED when download finds the file already on disk, so listeners can
     * use the path without waiting.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A generic error whose FILE extra is an empty string and which carries no ERROR_MESSAGE, so
     * listeners cannot tell which item failed.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes a per-name boolean under the prefix "notfound_" into the private "AudioCacheService"
     * preferences. apply commits asynchronously, and the flag survives restarts, so mergeAndDelete
     * keeps skipping the name afterwards.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null) {
            if (name.length() > 0) {
                SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + name, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for names never flagged.
     */
    private static boolean markedNotFound(Context context, String name) {
        boolean result = false;
        if (name != null) {
            if (name.length() > 0) {
                SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    result = preferences.getBoolean("notfound_" + name, false);
                }
            }
        }
        return result;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each reply is matched to pendingSaveName, so replies for a save that was superseded by one
     * under another name are ignored. Every outcome clears the pending name and starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(pendingSaveName)) {
                        // Stamping the save time here clears isDirty. For example, a change at
                        // 1000 followed by a reply at 2000 leaves the cache clean.
                        lastSaveTime = System.currentTimeMillis();
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        pendingSaveName = "";
                        // The explicit clear also drops a queued name that startLoading skipped
                        // because it equalled pendingLoadName.
                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                            startLoading(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(pendingSaveName)) {
                        broadcastCancelled(filename);
                        pendingSaveName = "";
                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                            startLoading(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(pendingSaveName)) {
                        broadcastError();
                        pendingSaveName = "";
                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                            startLoading(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: normal loads, matched to pendingLoadName, and merge-and-delete
     * loads, flagged by MERGE_AND_DELETE, which fold another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            boolean mergeComplete = false;
                            if (filename != null && filename.length() > 0) {
                                // A merge needs the loaded file to differ from the current name
                                // and a map to be registered under it; otherwise nothing changes
                                // and no LOADED broadcast is sent.
                                if (!filename.equals(currentName)) {
                                    AudioCacheMap map = findMap(filename);
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = cacheListener;
                                        if (map != currentMap) {
                                            if (currentMap != null) {
                                                // The loaded map absorbs the current entries and
                                                // then becomes currentMap. It is registered under
                                                // currentName, so the current name now points to the
                                                // merged map and the old map's registration is
                                                // replaced.
                                                map.mergeFrom(currentMap);
                                            }
                                        }
                                        currentMap = map;
                                        registerMap(currentName, currentMap);
                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory. The delete callback ignores its
                                        // result, and the name is flagged as not found and removed
                                        // from cacheMaps, so later mergeAndDelete calls stop at
                                        // markedNotFound.
                                        File cacheFile = getFileStreamPath(filename);
                                        String cacheFilePath = cacheFile.getAbsolutePath();
                                        if (cacheFile.exists()) {
                                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteFinished(boolean success) {
                                                }
                                            });
                                            task.execute(cacheFilePath);
                                        }
                                        markNotFound(AudioCacheService.this, filename);
                                        if (filename != null && filename.length() > 0) {
                                            if (cacheMaps != null) {
                                                cacheMaps.remove(filename);
                                            }
                                        }
                                        mergeComplete = true;
                                    }
                                }
                            }
                            if (mergeComplete) {
                                // The merge counts as a change, so the next saveIfChanged writes
                                // the merged map under currentName.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        else if (filename.equals(currentName)) {
                            // With merge set, entries gathered in currentMap while the load ran
                            // are folded into the map now registered under the name. If that map
                            // is currentMap itself, its listeners are simply rebound.
                            switchCache(filename, true);
                            if (filename.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(pendingLoadName)) {
                        broadcastCancelled(filename);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null) {
                        if (filename.equals(pendingLoadName)) {
                            broadcastError();
                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(pendingLoadName)) {
                            broadcastError();
                            pendingLoadName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished under a cache name that is no longer current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", false);
                    // The autoplay intent fires before the DOWNLOADED broadcast; a PendingIntent
                    // that has already been cancelled is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The counters are touched only for keys this instance still tracks; an
                    // untracked key only gets the DOWNLOADED broadcast.
                    if (isActive(key)) {
                        if (activeKeys != null) {
                            activeKeys.remove(key);
                            if (activeKeys.isEmpty()) {
                                activeKeys = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // For example, with one download left, the count goes from 1 to 0, any
                        // pending change is saved, and stopForeground(true) also removes the
                        // notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isActive(key)) {
                        if (activeKeys != null) {
                            activeKeys.remove(key);
                            if (activeKeys.isEmpty()) {
                                activeKeys = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isActive(key)) {
                        if (activeKeys != null) {
                            activeKeys.remove(key);
                            if (activeKeys.isEmpty()) {
                                activeKeys = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the reply carries the cache name that is current right now. The map
     * is updated only for current-name replies or keys the current map already holds; other
     * downloads are recorded through the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheName != null && cacheName.equals(currentName);
            if ("com.mivorio.dev455392.app982378.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A result is handled if it was started under the current cache name or if the
                    // current map already holds the key; a CANCELLED or ERROR still ends an active
                    // key. currentMap is non-null here because onDestroy unregisters this receiver
                    // before clearing it.
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the key here also covers downloads that this instance did not
                        // start itself, so their finish is counted against activeKeys.
                        addActive(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev455392.app982378.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be read before the key is removed below. A current-name reply
                        // counts as active even if the key was never in activeKeys, and the
                        // counter clamp keeps such extra decrements from going below zero.
                        boolean wasActive = isCurrent || isActive(fromUri);
                        if (activeKeys != null) {
                            activeKeys.remove(fromUri);
                            if (activeKeys.isEmpty()) {
                                activeKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded through AudioCacheUpdater
                    if (!isCurrent) {
                        // All of the downloader's extras are copied, and then the cache name, key
                        // and path are set explicitly. The updater's reply returns to
                        // AudioCacheUpdaterReceiver, which broadcasts DOWNLOADED and settles the
                        // counters there.
                        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent setItemIntent = new Intent("com.mivorio.dev455392.app982378.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        setItemIntent.putExtras(intent.getExtras());
                                    }
                                    setItemIntent.putExtra("com.mivorio.dev455392.app982378.extra.AUDIO_CACHE_FILENAME", cacheName);
                                    setItemIntent.putExtra("com.mivorio.dev455392.app982378.extra.KEY", fromUri);
                                    setItemIntent.putExtra("com.mivorio.dev455392.app982378.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, setItemIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev455392.app982378.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev455392.app982378.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.TO_PATH");
                        // The filename is the text after the last '/' or, failing that, the last
                        // '\\'. For example, "/data/a/song.mp3" gives "song.mp3", and a path with
                        // no separator is used whole.
                        String filename = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = toPath.substring(slash + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Both byte counts are cast to int, so counts beyond Integer.MAX_VALUE
                        // wrap. A total of 0 from a missing extra gives a zero-length bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false).build();
                        // Reuses the startForeground id, so the foreground notification updates in
                        // place, not as a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The status update and the counter update use separate checks, so an active
                    // key that the current map does not hold still ends its foreground count.
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrent || isActive(fromUri)) {
                        if (activeKeys != null) {
                            activeKeys.remove(fromUri);
                            if (activeKeys.isEmpty()) {
                                activeKeys = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app982378.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE");
                        // A non-empty message is sent together with the failing URI; otherwise the
                        // generic error with no key is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    if (isCurrent || isActive(fromUri)) {
                        if (activeKeys != null) {
                            activeKeys.remove(fromUri);
                            if (activeKeys.isEmpty()) {
                                activeKeys = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared above the currentMap initializer, and field initializers run in textual order, so
     * this listener already exists when the default map is built. The maps report their own file
     * deletions through it as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Create map with default cache size and listener, just so there's always one
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Attached to every map this service adopts. Each status change, including ones made during
     * loads and merges, moves lastChangeTime forward and so makes isDirty true until the next save
     * reply.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev455392.app982378.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Forwarded after the broadcast, so local broadcast receivers are notified before the
            // outside listener is called.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

}
