/*
 * Describes one playable track and carries it between components as a Parcelable. The track type
 * decides where the player finds the data: ASSET names a file in the app's assets, while REMOTE
 * and STREAM are downloadable web urls. fromName maps resource strings to a type and guesses from
 * the url when none is given. Sameness for playback is url, title, description and type, which
 * isSameTrack and areSame compare while ignoring album, artist and the other tag fields.
 */
package com.mivorio.dev455392.app982378;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // A track type name from the resource arrays ("asset", "remote", "stream", "playlist");
        // an empty one is taken from the url.
        static TrackType fromName(String name, String url) {
            if (TextUtils.isEmpty(name)) {
                return isWebUrl(url) ? REMOTE : ASSET;
            }
            // Trimming and upper-casing lets " stream " or "Stream" match STREAM; a name matching
            // no constant makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One instance is shared by every empty() call, so changing its fields changes them for all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String trackNumber;
    /**
     * Stays -1 until AudioService stores the prepared player's length here, in milliseconds.
     */
    public int duration = -1;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    public boolean hasShareableUrl() {
        return isWebUrl(url);
    }

    static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * TextUtils.equals treats two nulls as equal, so two items that both lack a description still
     * match.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for two nulls or the same object; a null a with a non-null b is false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public String toString() {
        // For example title "Intro" and url "a.mp3" give "Intro <a.mp3>"; a null or empty title
        // leaves only "<a.mp3>".
        return (title == null || title.isEmpty() ? "" : title + " ") + "<" + url + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // A null type is written as a null string so it reads back as null instead of failing
        // valueOf.
        out.writeString(trackType == null ? null : trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackNumber);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String url = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String type = in.readString();
            final AudioItem item = new AudioItem(url, title, description, type == null ? null : TrackType.valueOf(type));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackNumber = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
