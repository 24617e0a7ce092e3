package com.mivorio.dev455392.app982378;

/**
 * Forwards the metadata download result for one AudioItem to its Audio540787 owner; the error text
 * is kept only for some error codes.
 */
final class TrackDownloadListener implements RemoteMetadataTask.DownloadListener {
    private final Audio540787 owner;
    private final AudioItem item;

    TrackDownloadListener(Audio540787 audioActivity, AudioItem audioItem) {
       this.owner = audioActivity;
       item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata track) {
       owner.onTrackMetadataDownloaded(item, track);
    }
    
    @Override
    public final void onDownloadError(String error, int code) {
       // Only these codes keep the error message
       if (code == -3 || code == -1) {
          owner.metadataError = error;
       }
    }
 }
