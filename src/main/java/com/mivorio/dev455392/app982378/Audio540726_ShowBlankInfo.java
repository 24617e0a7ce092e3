/*
 * Shows dialog 2 for an item using only its title and description. It first removes dialog 3 and
 * drops the owner's running task and pending item. It then blanks the artist, album, year and
 * shoutcast fields and resets the scroll before showing the dialog.
 */
package com.mivorio.dev455392.app982378;

final class Audio540726_ShowBlankInfo implements Runnable {
    final Audio540726 owner;
    final AudioItem item;

    Audio540726_ShowBlankInfo(final Audio540726 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearPendingTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
