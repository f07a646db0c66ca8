/*
 * Process-wide switches for the audio cache, both on by default; the package-private fields can be
 * changed within this package.
 */
package com.fensanex.saad_lamjarred;

/**
 * Whether tracks may be kept in the audio cache, and whether queued tracks are downloaded again
 * on their own.
 */
public final class CacheSettings {

    static boolean cacheEnabled = true;
    static boolean autoQueueEnabled = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoQueueEnabled() {
        return autoQueueEnabled;
    }
}
