/*
 * Holds one cache's entries in an access-ordered LinkedHashMap: reads through get and all writes
 * move an entry to the end, and once an insert takes the size past capacity the eldest entry is
 * removed and its file deleted. Setters create missing entries through obtain, while getters
 * return a blank item instead. toJson and putJson convert the whole map for the saver and the
 * loader.
 */
package com.fensanex.saad_lamjarred;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track uri, least recently used first. When an entry is pushed out past the
 * capacity, its file is deleted and the outcome reported to the delete listener. The loader and
 * saver read it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Capacity 0 means every entry put in is pushed out at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheInterface.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Passing true orders entries by access instead of insertion; 16 and 0.75 are the usual
        // initial size and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put: with capacity 2 and keys a and b held, putting c removes
                // whichever of a and b was used less recently.
                boolean remove = size() > AudioCacheMap.this.capacity;
                if (remove) {
                    onPushedOut(eldest.getKey(), eldest.getValue());
                }
                return remove;
            }
        };
    }

    private void onPushedOut(String key, CacheItem item) {
        String path = pathOf(item.fileName);
        File file = new File(path);
        // An entry without a file name gives an empty path, so nothing is deleted or reported.
        if (path.length() > 0 && file.exists()) {
            boolean result = file.delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, path, result);
            }
        }
    }

    /**
     * The directory of the cached files: "audio_cache" in the app's cache directory, which Android
     * gives a process as java.io.tmpdir (a map holds no Context).
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    private String pathOf(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /** A name unlikely to clash: the uri's hash and its last path segment. */
    public String createFileName(String key) {
        // A uri with no path segment gives just the hex hash; any other gets "_" and its last
        // segment appended, such as "_song.mp3".
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name = name + "_" + segment;
        }
        return name;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        // Creating the entry here means a setter on an unknown key adds one, which can push out
        // the eldest entry.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        // containsKey does not count as an access, so it leaves the order unchanged.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and adds nothing.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path of the key's file in the cache directory. A name that is no key is taken as a file
     * name, so a screen can also resolve an item's fileName.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A key whose entry has no file name gives an empty string.
        return pathOf(item != null ? item.fileName : key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setVersion(String key, int version) {
        obtain(key).version = version;
    }

    /** The status listener hears of a status that changed. */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void updateItem(String key, int version, CacheItem.Status status) {
        // Version first, so a listener told of the status change already sees the new version.
        setVersion(key, version);
        setStatus(key, status);
    }

    /** Takes in the entries of the other map; on a shared key the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        // A JSON failure is swallowed, leaving any entries already copied in place.
        try {
            putJson(other.toJson());
        } catch (JSONException ignored) {}
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterates from least to most recently used, so putJson re-creates the same order when it
        // puts the entries back in sequence.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("downloaded", item.downloaded);
            object.put("fileName", item.fileName);
            object.put("status", item.status.name());
            object.put("version", item.version);
            array.put(object);
        }
        return array;
    }

    synchronized void putJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.downloaded = object.getBoolean("downloaded");
            item.fileName = object.getString("fileName");
            // A status name that is not one of the constants throws IllegalArgumentException,
            // which putJson does not catch.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.version = object.getInt("version");
            // Each put counts as the latest use and may push out an older entry; a repeated key
            // replaces its entry.
            items.put(object.getString("key"), item);
        }
    }
}
