/*
 * Requests are handled one at a time on the IntentService worker thread, and the outcome goes back
 * only through LocalBroadcastManager. Receivers must therefore be registered in the same process,
 * for the action suffix they care about.
 */
package com.mivorio.dev455392.app982378;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files directory and registers the map under that name before it
 * replies LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed in every reply.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.FILENAME");
        // getFileStreamPath resolves the bare name inside the app's private files directory, so
        // the name must not contain a path separator.
        File file = getFileStreamPath(filename);
        // This stays FILE_NOT_FOUND when the file is absent. Only a successful read and
        // registration turns it into LOADED, and an IOException while reading turns it into ERROR.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result becomes the action's last segment, for example
        // ...AudioCacheLoader.broadcast.LOADED, so receivers can filter by outcome through the
        // action alone.
        Intent broadcastIntent = new Intent("com.mivorio.dev455392.app982378.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.FILENAME", filename);
        // The flag defaults to false when the request carried none. Echoing it lets the receiver
        // act on the loaded map without keeping its own record of the request.
        broadcastIntent.putExtra("com.mivorio.dev455392.app982378.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mivorio.dev455392.app982378.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
