/*
 * Keeps per-track cache state in an access-ordered LinkedHashMap and caps it at cacheSize,
 * deleting the files of evicted entries. Every setter goes through item(), which creates the entry
 * on first use and evicts at once, so writing state for a new key can remove the oldest one.
 * Accessors lock on the map instance, and mergeFrom copies the other map under that map's lock
 * before locking this one. save and read share a fixed binary layout of a count followed by one
 * record per entry, and the two methods must stay in step.
 */
package com.mivorio.dev455392.app982378;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by key (the track's URI), least recently used first. Files live in one directory
 * under java.io.tmpdir, which Android points at the app's cache directory.
 */
public class AudioCacheMap {
    /**
     * With cacheSize 0, any entry added through a setter is evicted within the same call, so EMPTY
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final String DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    /**
     * This field is package-private and the constructor does not set it; while it is null, status
     * changes go unreported.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int cacheSize;
    /**
     * The third argument true selects access order, so iteration starts at the least recently used
     * entry. A get, as in getItem and getStatus, counts as a use, while containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /**
     * A URI gets its last path segment behind a hash of the whole URI; a plain file name is kept,
     * so getFilePath gives the same path for a key and for its item's fileName.
     */
    private static String fileName(String key) {
        int slash = key.lastIndexOf('/');
        // Example: for a key ending in /song.mp3 the result is the hex of key.hashCode(), a dash,
        // then song.mp3. The hash keeps same-named files from different URIs apart.
        return slash < 0 ? key : Integer.toHexString(key.hashCode()) + "-" + key.substring(slash + 1);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileName(key);
            items.put(key, item);
            // The new entry sits at the tail, so when the cache is full this eviction drops the
            // least recently used other entry first.
            evict();
        }
        return item;
    }

    /**
     * Beyond cacheSize entries the least recently used go, and their files with them.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with cacheSize 2 and three entries, only the head entry is removed, because the
        // size check ends the loop as soon as the cap holds.
        while (items.size() > cacheSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            // Removing through the iterator keeps it valid. The listener hears only about files
            // that existed, along with whether the delete succeeded.
            iterator.remove();
            File file = new File(DIRECTORY, entry.getValue().fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    /**
     * The other map's entries are added, and replace entries under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The copy is taken under other's lock, and that lock is released before this one is
        // taken, so both monitors are never held at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll places merged entries at the tail in other's order, so the eviction that
            // follows drops this map's older entries first.
            items.putAll(copy);
            evict();
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasItem(String key) {
        CacheItem item = items.get(key);
        // A known key still counts as absent while its file name is empty.
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys yield CacheItem.empty() and, unlike in the setters, are not added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Unknown keys are added. Only a status that differs reaches the status listener.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean complete) {
        item(key).downloaded = complete;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Without an entry the path is derived from the key alone, so it matches the path the
        // entry will get once created.
        return new File(DIRECTORY, item != null ? item.fileName : fileName(key)).getPath();
    }

    /**
     * The temp path is where FileFetcher writes the file until it is complete.
     */
    public String createTempPath(String key) {
        // Example: a file path ending in -song.mp3 gives -song.mp3.tmp in the same directory.
        return getFilePath(key) + ".tmp";
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public String getDirectory() {
        return DIRECTORY;
    }

    synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Writing from the head stores entries least recently used first, so read's puts
            // rebuild the same order; the field order below must match read's exactly.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                out.writeUTF(item.tempPath);
            }
        }
        finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        // The restored map gets the default size from AudioCacheService and no delete listener.
        // Its puts bypass item() and evict(), so the size cap is not applied while reading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or below reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // A status name the enum lacks makes valueOf throw IllegalArgumentException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.tempPath = in.readUTF();
                map.items.put(key, item);
            }
        }
        finally {
            in.close();
        }
        return map;
    }
}
