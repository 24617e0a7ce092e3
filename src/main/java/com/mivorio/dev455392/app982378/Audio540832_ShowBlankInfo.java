package com.mivorio.dev455392.app982378;

/**
 * Shows the same screen as Audio540832_TrackInfoCallback with no TrackInfo. Here
 * clearPendingTrackInfoItem() runs before the fields are set, not after.
 */
final class Audio540832_ShowBlankInfo implements Runnable {
	
	final Audio540832 audio;
	final AudioItem item;

	Audio540832_ShowBlankInfo(
			Audio540832 audio,
			AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio540832.DIALOG_PROGRESS);

        // Show the item's own title and description with no track details
        audio.clearTrackInfoTask();
        audio.clearPendingTrackInfoItem();
        this.audio.trackInfoTitle = this.item.title;

        // Cleared so no values from an earlier track are shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        audio.resetTrackInfoScroll();

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio540832.DIALOG_TRACK_INFO);
    }
}
