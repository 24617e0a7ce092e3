/*
 * Fills the owner's track info fields when an info request returns and shows dialog 2. The title
 * and duration always come from the item; artist, album and year come from trackInfo, or are
 * blanked when it is null, and the comment is always cleared.
 */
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
        owner.stopTrackInfoRequest();

        owner.infoTitle = item.title;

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

        owner.updateTrackInfo();
        owner.infoDialogRequested = true;
        // Here the dialog is reset after the fields are filled, whereas ShowTrackInfoTask resets
        // it before filling them.
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
