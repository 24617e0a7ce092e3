/*
 * Reads tag metadata from one packaged asset on the task's background thread, using the readTags
 * and release helpers it inherits. A RuntimeException from the retriever becomes a null result.
 */
package com.mivorio.dev455392.app982378;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's own bytes inside the packaged file that the
            // descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This block runs on success and on failure alike, so the retriever is released and
            // the descriptor closed in every case; the task owns fd from here.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
