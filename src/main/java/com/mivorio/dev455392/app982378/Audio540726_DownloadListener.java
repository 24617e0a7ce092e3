/*
 * Forwards a RemoteMetadataTask's results for one AudioItem to an Audio540726. Downloaded metadata
 * goes to showTrackInfo together with the item captured at construction, and the text of some
 * error responses is kept in the owner's lastBadHtml.
 */
package com.mivorio.dev455392.app982378;

/**
 * Hands downloaded metadata for one item back to its owner.
 */
final class Audio540726_DownloadListener implements RemoteMetadataTask.DownloadListener {
    final Audio540726 owner;
    final AudioItem item;

    Audio540726_DownloadListener(final Audio540726 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataDownloaded(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public void onDownloadError(final String text, final int code) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; other errors are
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = text;
        }
    }
}
