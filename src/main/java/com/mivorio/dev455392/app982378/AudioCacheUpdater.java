/*
 * Marks one cache entry downloaded and persists that cache, as a foreground service that replies
 * by local broadcast. It prefers the live map that AudioCacheService holds, falls back to reading
 * the saved file, and builds a new default-sized map when neither exists, then writes back to the
 * same file.
 */
package com.mivorio.dev455392.app982378;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: the map registered under
 * AUDIO_CACHE_FILENAME, or else the one in that file, gets KEY marked downloaded and is saved to
 * the file. The reply, SAVED or ERROR, carries the request's extras (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
        String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.KEY");
        File file = getFileStreamPath(filename);
        // Begins as success; an IOException from reading or saving switches it to ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // A missing file gives an empty map of the default size, so the first download
                // into a fresh cache is still recorded.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The flag and the status are set together before the save, so the written file holds
            // both.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev455392.app982378.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets the receiver match the reply to its request and act on
        // it.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
