/*
 * Takes the result of a track info lookup for one AudioItem and copies it into the owning
 * Audio540787's trackInfo fields. It then refreshes the owner and shows dialog 2, after first
 * removing dialog 3 and stopping the request.
 */
package com.mivorio.dev455392.app982378;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    private final Audio540787 owner;
    private final AudioItem item;

    TrackInfoCallbackListener(Audio540787 audioActivity, AudioItem audioItem) {
       this.owner = audioActivity;
       item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
       this.owner.removeDialog(3);
       this.owner.stopTrackInfoRequest();
       
       this.owner.trackInfoTitle = item.title;
       
       // A null result still shows the dialog: artist, album and year become empty strings, and
       // title and description come from the item.
       if (track != null) {
          this.owner.trackInfoArtist = track.artist;
          this.owner.trackInfoAlbum = track.album;
          this.owner.trackInfoYear = track.year;
       } else {
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
       }
       
       this.owner.trackInfoComment = "";
       this.owner.trackInfoDescription = item.description;
       
       this.owner.updateTrackInfo();
       this.owner.trackInfoAvailable = true;
       
       this.owner.resetTrackInfoDialog();
       this.owner.showDialog(2);
    }
 }
