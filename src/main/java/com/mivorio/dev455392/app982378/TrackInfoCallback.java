/*
 * Callback that is handed the TrackInfo read for a track.
 */
package com.mivorio.dev455392.app982378;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
