package com.mivorio.dev455392.app982378;

final class Audio540726$17 implements TrackInfoCallback {
    final Audio540726 owner;
    final AudioItem item;

    Audio540726$17(final Audio540726 owner, final AudioItem val$item) {
        super();
        this.owner = owner;
        this.item = val$item;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio540726.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a track, whatever the info holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio540726.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        Audio540726.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
