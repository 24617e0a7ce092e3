/*
 * Fills the owning Audio540787's track info fields from the AudioItem alone, leaving artist,
 * album, year and comment empty. It then shows dialog 2.
 */
package com.mivorio.dev455392.app982378;

final class TrackInfoFallbackRunnable implements Runnable {
    private final Audio540787 owner;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Audio540787 audioActivity, AudioItem audioItem) {
       this.owner = audioActivity;
       item = audioItem;
    }
    
    // Shows the track info dialog with only the item's own details
    @Override
    public final void run() {
       this.owner.removeDialog(3);
       this.owner.stopTrackInfoRequest();
       // Unlike TrackInfoCallbackListener, this resets the dialog before filling the fields, not
       // after updateTrackInfo runs.
       this.owner.resetTrackInfoDialog();
       
       this.owner.trackInfoTitle = item.title;
       
       this.owner.trackInfoArtist = "";
       this.owner.trackInfoAlbum = "";
       this.owner.trackInfoYear = "";
       
       this.owner.trackInfoComment = "";
       this.owner.trackInfoDescription = item.description;
       
       this.owner.updateTrackInfo();
       this.owner.trackInfoAvailable = true;
       this.owner.showDialog(2);
    }
 }
