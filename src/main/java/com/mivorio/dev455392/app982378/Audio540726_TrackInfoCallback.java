/*
 * Takes a TrackInfo for one AudioItem and shows it in the owner's dialog 2, after removing dialog
 * 3 and clearing the running task. The title and description always come from the item. Artist,
 * album and year come from the result.
 */
package com.mivorio.dev455392.app982378;

final class Audio540726_TrackInfoCallback implements TrackInfoCallback {
    final Audio540726 owner;
    final AudioItem item;

    Audio540726_TrackInfoCallback(final Audio540726 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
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
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        this.owner.clearPendingTrackInfoItem();
        this.owner.showDialog(2);
    }
}
