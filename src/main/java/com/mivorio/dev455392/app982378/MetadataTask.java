/*
 * Gives AsyncTask subclasses a shared way to read artist, album and year tags with a
 * MediaMetadataRetriever and pass them on. A subclass runs the retrieval in doInBackground, calls
 * readTags to fill trackInfo, and releases the retriever. After a run that was not cancelled,
 * onPostExecute hands trackInfo to the callback set at construction.
 */
package com.mivorio.dev455392.app982378;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread and hands the tags it read to its callback on
 * the main thread. A cancelled task calls nobody.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onMetadataLoaded(String url, TrackMetadata metadata);
    }

    /**
     * May be null, in which case the result is dropped.
     */
    private final TrackInfoCallback trackInfoCallback;
    String url;
    /**
     * Null until readTags runs; onPostExecute reports this field, not its own metadata argument.
     */
    TrackInfo trackInfo;

    MetadataTask(TrackInfoCallback trackInfoCallback) {
        this.trackInfoCallback = trackInfoCallback;
    }

    /**
     * Reads the file's tags into trackInfo. A file has no stream figures, so its result is
     * TrackMetadata.empty().
     */
    TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // A new TrackInfo on every call, so tags from an earlier read never carry over.
        trackInfo = new TrackInfo();
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return TrackMetadata.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any failure while releasing is swallowed, so cleanup never masks the result of the
            // read.
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // AsyncTask runs this on the main thread, and only when the task was not cancelled.
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(trackInfo);
        }
    }
}
