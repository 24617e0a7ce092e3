/*
 * Holds an ordered list of AudioItem tracks along with a current index, shuffle and repeat modes
 * and many descriptive fields, and steps through that list forward and back. Builder makes a
 * playlist from parallel string arrays, replacing entries of type playlist with the tracks read
 * from an M3U-like list at a URL or in assets. PlaylistLoader writes a playlist to a JSON file in
 * the app's files dir and reads it back. Both keep the application context in a shared static so
 * expansion can open assets later. Their started, running and cancelled flags are volatile so
 * another thread can poll or cancel them.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {
    public enum Origin {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    // Track lists named by expandable entries may be assets, and the managers expand without a
    // Context of their own, so the application context is kept from the last call that had one.
    private static volatile Context appContext;
    /**
     * Starts at 0, and each prepareComparison call adds one; a cached signature counts only when
     * it was built in the current round.
     */
    private static volatile int comparisonRound;

    public String id;
    public String title;
    public String folder;
    public String ownerClassName;
    public Origin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no current track, both at start and after an automatic advance past the end without
     * ALL_TRACKS.
     */
    public int currentTrack = -1;
    public int trackPosition;
    public String metadata;
    public String options;
    public String extras;
    public int version;
    public long created;
    public int revision;
    public long modified;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public String artist;
    public String album;
    public String genre;
    public String image;

    /**
     * The list given to the constructor, used as is; shuffle reorders it in place, and build
     * always passes a copy.
     */
    private final List<AudioItem> items;
    /**
     * Cached result of signature(); valid only while signatureRound equals comparisonRound.
     */
    private String signature;
    private int signatureRound = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    private static void keepContext(Context context) {
        // Keeping the application context rather than the given one stops this static from holding
        // on to an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True when an entry names a list of tracks (track type "playlist") rather than one track.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        keepContext(context);
        final String[] types = context.getResources().getStringArray(typesArrayRes);
        final String[] files = context.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter array: with 3 files and 2 types, only the first two entries are
        // checked.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new round of comparisons, so isEqualTo compares the lists as they are now.
     */
    public static void prepareComparison() {
        // Makes every playlist's cached signature stale at once, so the next isEqualTo rebuilds it
        // from current data.
        comparisonRound++;
    }

    private String signature() {
        // Builds on the first call and again once per round; changes to id, title or tracks made
        // within the same round are not seen.
        if (signature == null || signatureRound != comparisonRound) {
            // For id "a", title "T" and one track with url "u" and title "x", the signature is
            // "a\nT\nu\tx".
            final StringBuilder sb = new StringBuilder().append(id).append('\n').append(title);
            for (AudioItem item : items) {
                sb.append('\n').append(item.url).append('\t').append(item.title);
            }
            signature = sb.toString();
            signatureRound = comparisonRound;
        }
        return signature;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, yields null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        // Always false while currentTrack is -1.
        return isValidIndex(index) && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.areSame, not url equality, and returns the first match.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url matches the first track
            // whose url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * At the end of a track (AUTOMATIC), ONE_TRACK keeps the track, and past the last track the
     * list wraps only with ALL_TRACKS; otherwise no track is current (-1). A MANUAL move always
     * goes on, wrapping to the first track. A wrap reshuffles a shuffled list.
     */
    public void moveToNext(AdvanceType advanceType) {
        // An empty list leaves currentTrack as it was.
        if (items.isEmpty()) {
            return;
        }
        // ONE_TRACK holds the track only if there is a valid current one; from -1 it still
        // advances to 0.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return;
        }
        // From -1 this gives 0, so the first move after a reset starts the list.
        int next = currentTrack + 1;
        if (next >= items.size()) {
            // With 3 tracks and currentTrack 2, an AUTOMATIC move with OFF or ONE_TRACK gives -1,
            // while ALL_TRACKS or any MANUAL move gives 0.
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                currentTrack = -1;
                return;
            }
            // Reshuffles before jumping to 0, so after the wrap the new order plays from its first
            // track; the index shuffle keeps is overwritten here.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            next = 0;
        }
        currentTrack = next;
    }

    public void moveToPrevious() {
        if (!items.isEmpty()) {
            // Wraps backward in every repeat mode: with 3 tracks, currentTrack 0 or -1 becomes 2,
            // and 2 becomes 1.
            currentTrack = currentTrack <= 0 ? items.size() - 1 : currentTrack - 1;
        }
    }

    /**
     * Reorders the tracks at random. The current track stays current at its new place.
     */
    public void shuffle() {
        // Taken before the shuffle so the same item can be found again in its new place.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // List.indexOf finds the item through AudioItem's equals; when there is no current
            // item, currentTrack keeps its old number.
            currentTrack = items.indexOf(current);
        }
    }

    /**
     * The same list: the same id, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same track URLs in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // A different size ends the check before any url is compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only urls count; titles and other fields may differ.
            if (!TextUtils.equals(items.get(i).url, other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same id, title and tracks in the same order. Run prepareComparison first.
     */
    public boolean isEqualTo(Playlist other) {
        // The same instance is equal without building a signature; otherwise both signatures come
        // from the cache and reflect the round in which they were built.
        return other == this || (other != null && signature().equals(other.signature()));
    }

    public static class Builder {
        /**
         * Becomes the playlist's id, and its title too when no title was given.
         */
        public String name;
        public Origin origin = Origin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public AudioService.State state = AudioService.State.Stopped;
        public int currentTrack = -1;
        public int trackPosition;
        public String metadata;
        public String options;
        public String extras;
        public int version;
        public long created;
        public int revision;
        public long modified;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public String artist;
        public String album;
        public String genre;
        public String image;

        /**
         * Only the two-argument constructor sets this.
         */
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started turns true once addTracks or build runs; running is true only while addTracks
         * runs; cancelled is polled by the loops in addTracks and expand.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when reading an expanded list throws IOException; build then returns null.
         */
        private boolean failed;

        public Builder(Context context) {
            // Leaves name and title null, so the built playlist has a null id and title unless
            // name is assigned.
            keepContext(context);
        }

        /**
         * Keeps no context, so expanding an asset list depends on a context kept by an earlier
         * call.
         */
        public Builder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            keepContext(context);
            final Resources resources = context.getResources();
            // The arrays are passed in the order files, titles, descriptions, types, and files
            // sets how many entries are read.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * One track per file; a shorter title, description or type array leaves the rest empty.
         * An entry of type "playlist" is replaced by the tracks its list names.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work so isPending turns false even if the loop does nothing.
            started = true;
            running = true;
            try {
                // A cancel stops between entries; tracks already added stay in the builder, but
                // build will return null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Shorter arrays fill in empty text: with 3 files and 1 title, entries 1 and 2
                    // get the title "".
                    final String description = i < descriptions.length ? descriptions[i] : "";
                    // A missing type is passed as null, and fromName also gets the file.
                    final AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null, files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The expanded tracks take this entry's place in order; they inherit its
                        // description, but its title is dropped.
                        expand(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", description, type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared in finally, so running turns false even if an unchecked exception
                // escapes.
                running = false;
            }
            return this;
        }

        /**
         * Reads an M3U-like list from a URL or an asset: one track URL or asset path a line.
         * "#EXTINF:seconds,title" names the next track; other "#" lines are skipped.
         */
        private void expand(String url, String description) throws IOException {
            // isWebUrl decides whether the entry is opened as a URL stream or as a path under the
            // app's assets, which needs appContext.
            final InputStream in = AudioItem.isWebUrl(url) ? new URL(url).openStream() : appContext.getAssets().open(url);
            // The list is always decoded as UTF-8.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String trackTitle = null;
                // Checked before each line, so a cancel stops expanding between lines.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        // "#EXTINF:120,Intro" gives "Intro"; a line with no comma makes indexOf
                        // return -1, so the whole line is kept as the title.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // With no #EXTINF title, the title is the text after the last slash, so
                        // "music/a.mp3" becomes "a.mp3".
                        items.add(new AudioItem(line, trackTitle != null ? trackTitle : line.substring(line.lastIndexOf('/') + 1),
                                description, AudioItem.TrackType.fromName(null, line)));
                        // Reset so that an #EXTINF title names only the one track that follows it.
                        trackTitle = null;
                    }
                }
            } finally {
                // Closing the reader also closes the underlying stream, even after an exception or
                // a cancel.
                reader.close();
            }
        }

        /**
         * Null when a list could not be read or the build was cancelled.
         */
        public Playlist build() {
            started = true;
            // Partial results from a cancelled or failed run are never returned.
            if (cancelled || failed) {
                return null;
            }
            // Gets a copy of items, so further addTracks calls on this builder don't change a
            // playlist that was already built.
            final Playlist playlist = new Playlist(name, title != null ? title : name, new ArrayList<AudioItem>(items));
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.state = state;
            playlist.currentTrack = currentTrack;
            playlist.trackPosition = trackPosition;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.extras = extras;
            playlist.version = version;
            playlist.created = created;
            playlist.revision = revision;
            playlist.modified = modified;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.image = image;
            return playlist;
        }

        public boolean isPending() {
            // True only before any addTracks or build and without a cancel.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir. The file keeps
     * its save time, which load reads into timestamp.
     */
    public static class PlaylistLoader {
        public enum LoaderStopMode {
            CANCEL
        }

        /**
         * Polled once per track during load; setting CANCEL from another thread stops the load at
         * the next track.
         */
        public volatile LoaderStopMode stopMode;
        /**
         * Set by save to the current time in milliseconds and by load from the file's savedAt
         * value.
         */
        public long timestamp;
        /**
         * The playlist to save, given to the constructor, or the one a successful load read; the
         * no-argument constructor leaves it null.
         */
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException without the file. A file that isn't a playlist leaves
         * hasFailed true; a CANCEL stop mode ends the load with isCancelled true.
         */
        public void load(Context context, String fileName) throws IOException {
            keepContext(context);
            // Set before opening the file, so a missing file still leaves isPending false; running
            // is cleared in finally.
            started = true;
            running = true;
            try {
                // A missing file throws FileNotFoundException, which is not caught here and
                // reaches the caller without setting failed.
                final InputStream in = context.openFileInput(fileName);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    // Reads 8192 bytes at a time until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decoded as UTF-8, matching what save writes.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a "tracks" array throws JSONException, which sets failed.
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    // Returns before anything is stored, so the tracks read so far are dropped and
                    // playlist keeps its earlier value.
                    if (stopMode == LoaderStopMode.CANCEL) {
                        cancelled = true;
                        return;
                    }
                    final JSONObject t = tracks.getJSONObject(i);
                    // Each missing key reads as null; readEnum returns null for a missing type.
                    final AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
                            t.optString("description", null), readEnum(t, "type", AudioItem.TrackType.class));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    item.trackNumber = t.optString("trackNumber", null);
                    // A missing duration reads as -1.
                    item.duration = t.optInt("duration", -1);
                    items.add(item);
                }
                final Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
                p.folder = json.optString("folder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // A missing key gives null, but a name that matches no constant throws
                // IllegalArgumentException, which sets failed.
                p.origin = readEnum(json, "origin", Origin.class);
                p.shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
                p.repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
                p.state = readEnum(json, "state", AudioService.State.class);
                // A missing currentTrack reads as -1, meaning no current track; the other missing
                // numbers read as 0.
                p.currentTrack = json.optInt("currentTrack", -1);
                p.trackPosition = json.optInt("trackPosition");
                p.metadata = json.optString("metadata", null);
                p.options = json.optString("options", null);
                p.extras = json.optString("extras", null);
                p.version = json.optInt("version");
                p.created = json.optLong("created");
                p.revision = json.optInt("revision");
                p.modified = json.optLong("modified");
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                p.image = json.optString("image", null);
                // savedAt is required; without it getLong throws JSONException and the load fails.
                timestamp = json.getLong("savedAt");
                // Assigned only after every field was read, so a failed or cancelled load leaves
                // playlist unchanged.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
        }

        private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type) {
            // Enum.valueOf needs an exact constant name, so "shuffle" in place of "SHUFFLE"
            // throws.
            return json.has(key) ? Enum.valueOf(type, json.optString(key)) : null;
        }

        /**
         * Checks neither stopMode nor cancelled; a JSONException is rethrown as IOException, and
         * failed is never set here.
         */
        public void save(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                // Null when the loader was made without a playlist.
                final Playlist p = playlist;
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    // org.json's put drops a key whose value is null, so null fields are left out
                    // and load falls back to its defaults for them.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", nameOf(item.trackType))
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("trackNumber", item.trackNumber).put("duration", item.duration));
                }
                // The field and the stored savedAt hold the same time, taken before the file is
                // written.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("savedAt", timestamp).put("tracks", tracks)
                        .put("id", p.id).put("title", p.title).put("folder", p.folder)
                        .put("ownerClassName", p.ownerClassName).put("origin", nameOf(p.origin))
                        .put("shuffleMode", nameOf(p.shuffleMode)).put("repeatMode", nameOf(p.repeatMode))
                        .put("state", nameOf(p.state)).put("currentTrack", p.currentTrack)
                        .put("trackPosition", p.trackPosition).put("metadata", p.metadata)
                        .put("options", p.options).put("extras", p.extras).put("version", p.version)
                        .put("created", p.created).put("revision", p.revision).put("modified", p.modified)
                        .put("description", p.description).put("author", p.author).put("link", p.link)
                        .put("imageUrl", p.imageUrl).put("artist", p.artist).put("album", p.album)
                        .put("genre", p.genre).put("image", p.image);
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        private static String nameOf(Enum<?> value) {
            // A null enum becomes a null value, so its key is left out of the file.
            return value != null ? value.name() : null;
        }

        /**
         * The playlist that load read.
         */
        public Playlist createPlaylist(Context context) {
            // Returns whatever playlist holds, which is null before a successful load unless one
            // was given to the constructor.
            return playlist;
        }

        public boolean isPending() {
            // Unlike the Builder's isPending, this ignores cancellation.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean hasFailed() {
            return failed;
        }
    }
}
