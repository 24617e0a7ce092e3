/*
 * Saves one registered cache map to internal storage as a foreground service and announces the
 * outcome. onHandleIntent follows a fixed order: enter the foreground with the shared
 * notification, look the map up by file name through AudioCacheService, write it to the file of
 * that name, broadcast the result locally, then leave the foreground.
 */
package com.mivorio.dev455392.app982378;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory and replies
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so this is shown at once, on AudioCacheService's channel.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, getNotification(this));
        String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // Starts as the failure result, so a missing map and a failed write both end in the ERROR
        // action; only a completed save turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in the result, for example a suffix of broadcast.SAVED, so a listener
        // registers one filter per outcome; the FILENAME extra says which cache it was.
        Intent broadcastIntent = new Intent("com.mivorio.dev455392.app982378.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // Passing true also removes the notification once the reply has gone out.
        stopForeground(true);
    }
}
