package com.mivorio.dev455392.app982378;

final class Audio540832_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio540832 audio;
	final AudioItem item;

	Audio540832_TrackInfoCallback(
			Audio540832 audio,
			AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills in the track-info fields and then opens dialog 2. The title and description always
     * come from the item, not from TrackInfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.audio.removeDialog(3);

        audio.showMetadata();
        this.audio.trackInfoTitle = item.title;
        if (ti != null) {
            this.audio.trackInfoArtist = ti.artist;
            this.audio.trackInfoAlbum = ti.album;
            this.audio.trackInfoYear = ti.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        audio.screenVisible();

        this.audio.showingTrackInfo = true;
        audio.uiLoading();
        audio.showDialog(2);
    }
 }
