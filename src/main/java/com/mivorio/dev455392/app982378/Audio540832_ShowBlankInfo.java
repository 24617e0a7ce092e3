package com.mivorio.dev455392.app982378;

/**
 * Shows the same screen as Audio540832_TrackInfoCallback with no TrackInfo. Here uiLoading() runs
 * before the fields are set, not after.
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
        this.audio.removeDialog(3);

        // Show the item's own title and description with no track details
        audio.showMetadata();
        audio.uiLoading();
        this.audio.trackInfoTitle = this.item.title;

        // Cleared so no values from an earlier track are shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        audio.screenVisible();

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
