/*
 * Server figures and song title of a live stream, filled field by field by
 * RemoteMetadataTask.parse.
 */
package com.mivorio.dev455392.app982378;

public class TrackMetadata {

    /**
     * One shared instance, returned by every empty() call.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as an empty string, not null; only code in this package can set it.
     */
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null for metadata built by parse, which stores the trimmed seventh field.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
