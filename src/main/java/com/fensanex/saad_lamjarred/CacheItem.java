/*
 * Holds one cache entry's state: whether its file was downloaded, the file name (empty by
 * default), a status from the enum and a version number.
 */
package com.fensanex.saad_lamjarred;

/**
 * One entry of the audio cache: the cached file of a track's uri and its status.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName = "";
    public Status status = Status.NONE;
    public int version;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
