/*
 * Holds one cached file's state, with a status starting at NONE and strings starting empty rather
 * than null.
 */
package com.mivorio.dev455392.app982378;

public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public String tempPath = "";

    /**
     * Returns a new instance each time, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
