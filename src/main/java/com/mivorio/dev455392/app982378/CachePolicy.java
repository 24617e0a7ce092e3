/*
 * Decides from file permissions whether caching and automatic downloads are on, checking the
 * directory of the empty AudioCacheMap.
 */
package com.mivorio.dev455392.app982378;

import java.io.File;

public class CachePolicy {
    /**
     * Caching is on while the cache directory, or the folder it is made in, can be written.
     */
    public static boolean isCacheEnabled() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        return directory.exists() ? directory.canWrite() : directory.getParentFile().canWrite();
    }

    /**
     * Queued tracks are downloaded again only where they can be cached.
     */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
