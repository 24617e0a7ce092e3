package com.mivorio.dev455392.app982378;

/**
 * Hands downloaded metadata for one item back to its owner.
 */
final class Audio540767$16 implements RemoteMetadataTask.DownloadListener {
    final Audio540767 owner;
    final AudioItem item;

    Audio540767$16(final Audio540767 owner, final AudioItem val$item) {
        super();
        this.owner = owner;
        this.item = val$item;
    }

    @Override
    public void onMetadataDownloaded(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public void onDownloadError(final String s, final int n) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; other errors are
        // ignored.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
