/*
 * Tag values of a track: artist, album and year; each is null until set.
 */
package com.mivorio.dev455392.app982378;

public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
