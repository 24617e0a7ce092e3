/*
 * Reads a track's tags straight from a stream URL with MediaMetadataRetriever on a background
 * thread, returning null when the source can't be opened.
 */
package com.mivorio.dev455392.app982378;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map means no extra request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on the success and the failure path alike, after readTags returns.
            release(retriever);
        }
    }
}
