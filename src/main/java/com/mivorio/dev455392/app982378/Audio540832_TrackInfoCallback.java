/*
 * Receives the result of a TrackInfo lookup for one AudioItem, copies it into the track-info
 * fields of Audio540832 and then opens the track-info dialog.
 */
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
     * Fills in the track-info fields and then opens the track-info dialog. The title and
     * description always come from the item, not from TrackInfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio540832.DIALOG_PROGRESS);

        audio.clearTrackInfoTask();
        this.audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        audio.resetTrackInfoScroll();

        this.audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, immediately before
        // showDialog is called.
        audio.clearPendingTrackInfoItem();
        audio.showDialog(Audio540832.DIALOG_TRACK_INFO);
    }
 }
