/*
 * Declares the callback through which a cache map reports an entry's new status.
 */
package com.mivorio.dev455392.app982378;

public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
