package com.mivorio.dev455392.app982378;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio540840 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio540840 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio540840.access$4500(owner);

        // Title and duration always come from the item, whatever trackInfo holds.
        owner.infoTitle = item.title;

        // A null trackInfo clears artist, album and year so values from a previously shown track
        // are not reused.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            // No information available.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoComment = "";

        owner.infoDuration = item.duration;

        Audio540840.access$4300(owner);
        owner.infoDialogRequested = true;
        Audio540840.access$4700(owner);
        owner.showDialog(2);
    }
}
