/*
 * Passes a metadata download's outcome to the Audio540832 screen for one AudioItem. Downloaded
 * metadata is shown through showTrackInfo, and error text is kept only for codes -3 and -1.
 */
package com.mivorio.dev455392.app982378;

final class Audio540832_DownloadListener implements RemoteMetadataTask.DownloadListener {
	
	final Audio540832 audio;
	final AudioItem item;

	Audio540832_DownloadListener(
			Audio540832 audio,
			AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata metadata) {
    	audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onDownloadError(String text, int errorCode) {
    	// Only error codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
    	if (errorCode == -3 || errorCode == -1) {
    		audio.lastBadHtml = text;
    	}
    }
}
