/*
 * Declares per-entry cache queries and updates plus the cache directory; every method except
 * getCacheDirectory names its entry by key.
 */
package com.fensanex.saad_lamjarred;

/**
 * What a bound client may ask of the audio cache, keyed by the track's uri.
 */
public interface AudioCacheInterface {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getFileName(String key);

    boolean isDownloaded(String key);

    boolean containsItem(String key);

    void setProgress(String key, int version);

    /**
     * Sets version and status in one call.
     */
    void updateItem(String key, int version, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.Status status);

    CacheItem getItem(String key);

    String getFilePath(String key);

    String getCacheDirectory();
}
