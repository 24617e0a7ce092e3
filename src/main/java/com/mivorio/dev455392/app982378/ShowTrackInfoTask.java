/*
 * Shows the track info dialog for an item from its title and duration alone: it removes dialog 3,
 * stops any pending info request, resets the dialog, blanks artist, album, year and comment, then
 * shows dialog 2.
 */
package com.mivorio.dev455392.app982378;

final class ShowTrackInfoTask implements Runnable {
    final Audio540840 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio540840 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.resetTrackInfoDialog();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";

        owner.infoDuration = item.duration;

        owner.updateTrackInfo();
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
