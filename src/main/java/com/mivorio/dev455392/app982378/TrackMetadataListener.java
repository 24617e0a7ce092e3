/*
 * Passes downloaded metadata with its item to owner.showTrackInfo. On a download error it keeps
 * the error text only for codes -3 and -1 and ignores any other code.
 */
package com.mivorio.dev455392.app982378;

final class TrackMetadataListener implements RemoteMetadataTask.DownloadListener {
    final Audio540840 owner;
    final AudioItem item;

    TrackMetadataListener(Audio540840 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadError(String text, int code) {
        if (code == -3 || code == -1) {
            owner.metadataErrorMessage = text;
        }
    }
}
