package com.mivorio.dev455392.app982378;

final class TrackMetadataListener implements RemoteMetadataTask.DownloadListener {
    final Audio540840 owner;
    final AudioItem item;

    TrackMetadataListener(Audio540840 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata r) {
        owner.showTrackInfo(item, r);
    }

    @Override
    public final void onDownloadError(String r, int aCode) {
        // Only codes -3 and -1 record the message on the owner; any other error code is ignored.
        if (aCode == -3 || aCode == -1) {
            owner.metadataErrorMessage = r;
        }
    }
}
