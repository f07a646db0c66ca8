/*
 * Keeps one current in-memory audio cache map, remembered under a cache file name, and drives
 * downloads, deletions, loads and saves for it by starting the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services with intents. Their results come back as local
 * broadcasts, which four inner receivers turn into map updates, counter changes and this service's
 * own AudioCache broadcasts. Maps are handed between steps through a static registry keyed by file
 * name, and the names of the running load and save stop a second job for the same name. Each
 * status change stamps lastUpdateTime, and when the count of active downloads falls to zero the
 * map is saved if that stamp is newer than the last save, and foreground mode ends. onCreate must
 * run first, since it sets up the broadcast manager, notification channel and receivers that every
 * other path uses.
 */
package com.fensanex.saad_lamjarred;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Name of the private preferences file that holds the "notfound_" flags written by
     * markNotFound and read by isNotFound.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * exposed through defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name the current map is registered under. Empty means no name yet; switchCache treats that
     * case specially and merges the existing entries into the first named cache instead of saving
     * them.
     */
    private String currentFileName = "";
    /**
     * Name of the load started by startLoader that is still running; startLoader skips a request
     * for the same name. It is reset to "" by the loader receiver when a matching result arrives,
     * and in onCreate and onDestroy.
     */
    private String loaderFileName;
    /**
     * Name of the save still running. startSaver ignores a second request for it, and the saver
     * receiver acts only on results carrying this name, then resets it to "".
     */
    private String saverFileName;
    /**
     * A cache file to load once the running save ends; the saver receiver starts its loader after
     * any save outcome, and startLoader clears it when it starts that same name.
     */
    private String pendingFileName = "";

    /**
     * Static, so every instance in the process sees the same maps. Created on the first
     * registration with a non-empty name; null values are never stored because ConcurrentHashMap
     * rejects them, so a null map means removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with the path in
     * the message. Reattached to each map that becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };

    /**
     * Exists before onCreate runs; onCreate replaces it only when it is null or the shared EMPTY
     * map, and onDestroy sets it to null, after which the accessors return their defaults.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Set in onCreate; every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The four receivers are non-null exactly while registered; onCreate and onDestroy use that to
     * register and unregister each one once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Obtained in onCreate and used to update the download notification on each progress
     * broadcast.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastSaveTime is stamped when the saver reports SAVED for the running save name.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusListener on every status change and after each load; a save is due when it
     * is newer than lastSaveTime, for example update at 2000 and save at 1500.
     */
    private long lastUpdateTime;
    /**
     * Number of downloads that put the service in the foreground. Raised once per started download
     * and lowered once per finished, cancelled or failed pending key, clamped at zero; reaching
     * zero saves if changed and leaves foreground mode.
     */
    private int activeDownloads;
    /**
     * Null whenever empty: every removal sets it back to null when the last key goes, and
     * addPending creates it again.
     */
    private Set<String> pendingDownloads; // source URIs of downloads in progress.

    /**
     * Optional extra receiver of status changes, called by statusListener after its broadcast and
     * skipped while null.
     */
    private AudioCacheInterface.StatusListener listener;

    /**
     * Android creates services through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {}

    /**
     * Lets other classes create maps with the same capacity this service uses.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The count is raised before startForeground, and each raise must be matched by one decrement
     * in a receiver or foreground mode never ends. All downloads share one notification id, so
     * later calls replace the same notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A non-null map is stored under the name, replacing any
     * earlier one; a null map removes the entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Stores true under "notfound_" plus the name; apply writes in the background. Nothing in this
     * class clears the flag, so loadAndMerge skips that file from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String notFound = "notfound_" + filename;
                    editor.putBoolean(notFound, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name or when no flag was stored.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (preferences != null) {
                String notFound = "notfound_" + filename;
                result = preferences.getBoolean(notFound, false);
            }
        }
        return result;
    }

    /**
     * Generic error with an empty FILE extra and no message text, used when a save, load or
     * download fails without a usable message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * All broadcasts go through the local broadcast manager, so only receivers in this process get
     * them; CATEGORY_DEFAULT matches filters that add that category.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the file is already present and not being overwritten, with the source
     * key and the local path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", from);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for every DOWNLOADED result that applies to the current map and for every updater SAVED
     * result.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", from);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteListener and by deleteCached after a file was removed.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", from);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a matching save or load reports CANCELLED.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message, sent when deleting a cached file fails.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fensanex.saad_lamjarred.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use; adding a key that is already present changes nothing.
     */
    private void addPending(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Starts the loader in merge mode for an older cache file, unless it is flagged not found or
     * is the current file. It bypasses startLoader, so loaderFileName is not set and that guard
     * does not apply; the result is handled by the MERGE_AND_DELETE branch of the loader receiver.
     * An empty name does nothing.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename) && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fensanex.saad_lamjarred.extra.FILENAME", filename);
                intent.putExtra("com.fensanex.saad_lamjarred.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /** Save the current cache. */
    private void saveCurrent() {
        // Registering first keeps the map reachable under its name once currentMap moves to
        // another cache.
        registerCacheMap(currentFileName, currentMap);
        saveFile(currentFileName);
    }

    /** Save the cache if it has changed. */
    private void saveIfChanged() {
        // With an empty currentFileName, startSaver does nothing, so unnamed changes are not saved
        // here.
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /** Returns true if the cache has changed since the last save. */
    private boolean hasChangedSinceSave() {
        // Strictly greater: equal stamps count as unchanged.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Always writes currentMap, whatever name is given, so SAVE_CACHE with another name stores the
     * current entries under that name.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered under the name because the intent carries only the name; saverFileName is set
     * before the service starts, so a repeat call in the meantime is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(saverFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, cacheMap);
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.FILENAME", filename);
                    saverFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * A repeat request for the name already loading is dropped. The result arrives at the loader
     * receiver, which switches maps only when the name still equals currentFileName.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.fensanex.saad_lamjarred.extra.FILENAME", filename);
                loaderFileName = filename;
                startService(intent);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * With nothing registered under the name, a new map becomes current at once, holding the old
     * entries when they are to be merged, and the loader is started. When LOADED arrives for this
     * name, this method runs again and picks up whatever is registered then.
     */
    private void setCurrentCache(String cacheFileName, boolean loadAndMergeOld) {
        AudioCacheMap cacheMap = getCacheMap(cacheFileName);
        if (cacheMap == null) {
            // Kept only so its entries can be copied into the new map below.
            AudioCacheMap oldMap = currentMap;
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            if (loadAndMergeOld && oldMap != null) {
                // Copies old entries into the fresh map, so downloads made before the switch stay
                // known under the new name.
                currentMap.merge(oldMap);
            }
            // The new map needs the listener for status changes to stamp lastUpdateTime and be
            // broadcast.
            currentMap.statusListener = statusListener;
            // Registered before the loader starts, so the name already resolves to a map while the
            // load runs.
            registerCacheMap(cacheFileName, currentMap);
            startLoader(cacheFileName);
        } else {
            // A map found in the registry may have been built elsewhere, so both listeners are
            // attached again before it becomes current.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (loadAndMergeOld) {
                if (currentMap != null) {
                    // The identity check prevents merging a map into itself when the registered
                    // map is already current.
                    if (cacheMap != currentMap) {
                        cacheMap.merge(currentMap);
                    }
                }
            }
            currentMap = cacheMap;
        }
        // Set in both branches, so later downloads and saves use the new name.
        currentFileName = cacheFileName;
    }

    /**
     * A request for the current name does nothing. With no current name the existing entries are
     * merged into the new cache; otherwise the current map is saved under its own name and the
     * switch happens without merging. If currentMap is null the save is skipped and no merge
     * happens. Example: no name and three entries, switchCache("a") with nothing registered leaves
     * a new map holding those three entries, registered as "a", with its loader started.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String from) {
        boolean result = false;
        if (pendingDownloads != null && from != null) {
            result = pendingDownloads.contains(from);
        }
        return result;
    }

    /**
     * Returns the download progress notification builder, creating it on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once and reused, so each progress update changes the same notification. It posts
        // to the "audio_cache" channel made in onCreate, and setOnlyAlertOnce keeps updates from
        // alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A key that is already pending returns true at once, with no notification and no change to
     * the counter. Only a call that starts a download raises activeDownloads by one and enters
     * foreground mode.
     */
    public final boolean download(String from,
                             boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // Checked before any null or empty test, so a repeat request for a running download costs
        // nothing.
        if (isPending(from)) {
            result = true;
            return result;
        }

        if (currentMap != null) {
            if (from != null && from.length() > 0) {
                // The shortcut needs both the map's downloaded flag and a file on disk; if the
                // file is gone the code falls through and downloads it again.
                if (!overwrite && currentMap.isDownloaded(from)) {
                    String filePath = currentMap.getFilePath(from);
                    File file = new File(filePath);
                    if (file.exists()) {
                        currentMap.setStatus(from, CacheItem.Status.READY);
                        // Don't download it again.
                        broadcastAlreadyInCache(from, filePath);
                        result = true;
                        return result;
                    }
                }
                // With caching off the method returns false and leaves the map untouched.
                if (CacheSettings.isCacheEnabled()) {
                    // setStatus goes through the map's status listener, which stamps
                    // lastUpdateTime and broadcasts STATUS_CHANGE.
                    currentMap.setStatus(from, CacheItem.Status.QUEUED);
                    // The result of mkdirs is ignored; an existing directory is fine.
                    new File(currentMap.getCacheDirectory()).mkdirs();

                    // The name is stored in the map first and TO_PATH is read back from the map,
                    // so the downloader writes where getFilePath will later look.
                    String path = currentMap.createFileName(from);
                    currentMap.setFileName(from, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", from);
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.TO_PATH", currentMap.getFilePath(from));
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", autoplay);
                    // Records which cache this download belongs to; the receiver compares it with
                    // currentFileName to spot a cache switch during the download.
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the existing-file shortcut above is skipped.
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.OVERWRITE", false);
                    // A download answered with text/html is rejected by the downloader as
                    // unacceptable.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.fensanex.saad_lamjarred.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // The text stays empty until the first PROGRESS broadcast fills in the file
                    // name.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Display a notification and start this service in the foreground mode.
                    showForegroundNotification(notification);
                    // Foreground mode is entered before the downloader starts, and the key is
                    // marked pending only after the start call.
                    startService(intent);
                    addPending(from);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other states and unknown keys are ignored.
     * No counters change here; they drop when the downloader answers with CANCELLED.
     */
    public final void cancelDownload(String from) {
        if (currentMap != null) {
            if (from != null && from.length() > 0) {
                CacheItem.Status status = currentMap.getStatus(from);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.fensanex.saad_lamjarred.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", from);
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.fensanex.saad_lamjarred.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the key is marked downloaded in the current map and caching is on,
     * before the background delete finishes and even when the stored path is empty. A missing file
     * is just marked not downloaded at once; an existing one is removed by FileDeleteTask.
     */
    public final boolean deleteCached(final String key) {
        boolean result = false;
        if (currentMap != null && key != null && key.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (currentMap.isDownloaded(key)) {
                final String path = currentMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Captures the map the key belongs to, so the callback updates it even if
                        // currentMap changes before the delete finishes.
                        final AudioCacheMap map = currentMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                // Runs after the background delete, on the map the key was in. The
                                // item stays in the map as READY but no longer downloaded.
                                if (result) {
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    } else {
                        // Nothing to delete on disk, so only the map entry is reset; no DELETED
                        // broadcast is sent in this case.
                        currentMap.setDownloaded(key, false);
                        currentMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Applies downloader results to the current map. A result counts when its cache name equals
     * currentFileName or the current map holds the key; results for another cache are also
     * forwarded to AudioCacheUpdater when a download finishes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such results depend on containsItem alone.
            boolean sameFileName = cacheFileName != null && cacheFileName.equals(currentFileName);

            // DOWNLOADING marks the key pending again without raising activeDownloads, so a later
            // DOWNLOADED, CANCELLED or ERROR also counts it down; the zero clamp keeps the counter
            // from going negative.
            if ("com.fensanex.saad_lamjarred.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFileName || currentMap.containsItem(from)) {
                        String to = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.TO_PATH");
                        currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        addPending(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.fensanex.saad_lamjarred.extra.TO_PATH", to);
                        // Re-sent under this service's own action so clients listen to one set of
                        // actions.
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // The current map is updated when the result applies to it; the updater is called for
            // any other cache name, so both can happen for one result.
            if ("com.fensanex.saad_lamjarred.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean broadcastDownloaded = false;
                String from = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFileName || currentMap.containsItem(from)) {
                        String to = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.TO_PATH");
                        currentMap.setDownloaded(from, true);
                        currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent is sent right away; a cancelled one is ignored and
                            // does not stop the bookkeeping below.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Read before the key is removed below; reading it afterwards would always
                        // give false for a key that came from another cache.
                        broadcastDownloaded = sameFileName || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent whether or not the counter changes.
                        broadcastDownloaded(from, to);
                        if (broadcastDownloaded) {
                            activeDownloads -= 1;
                            // Example: two downloads give a count of 2; the first DOWNLOADED makes
                            // it 1 and the service stays in the foreground; the second makes it 0,
                            // saves if changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache if it has changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started for another cache file, so AudioCacheUpdater is
                    // asked to mark the key downloaded in that file. All original extras, AUTOPLAY
                    // among them, are copied and KEY and PATH are added; its result comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!sameFileName) {
                        String to = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                            from != null && !from.isEmpty() &&
                            to != null && !to.isEmpty()) {
                            Intent updaterIntent = new Intent("com.fensanex.saad_lamjarred.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fensanex.saad_lamjarred.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.fensanex.saad_lamjarred.extra.KEY", from);
                            updaterIntent.putExtra("com.fensanex.saad_lamjarred.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // PROGRESS only updates the shared notification; both byte counts default to 0 when
            // missing and are cast to int for setProgress.
            if ("com.fensanex.saad_lamjarred.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFileName || currentMap.containsItem(from)) {
                        long progress = intent.getLongExtra("com.fensanex.saad_lamjarred.extra.PROGRESS_BYTES", 0);
                        long maxProgress = intent.getLongExtra("com.fensanex.saad_lamjarred.extra.TOTAL_BYTES", 0);
                        String shortened = "";
                        String to = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.TO_PATH");
                        if (to != null) {
                            // Keeps the part after the last '/', or failing that the last '\\';
                            // "/x/cache/a.mp3" becomes "a.mp3", and a path with neither is shown
                            // whole.
                            shortened = to;
                            int pos = shortened.lastIndexOf('/');
                            if (pos < 0) {
                                pos = shortened.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                shortened = shortened.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortened)
                                .setProgress((int) maxProgress, (int) progress, false).build();
                        // Uses the foreground notification id, so this replaces the content of
                        // that notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // CANCELLED sets the status and counts the download down only when it belongs to the
            // current cache or is still pending.
            if ("com.fensanex.saad_lamjarred.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFileName || currentMap.containsItem(from)) {
                        currentMap.setStatus(from, CacheItem.Status.CANCELLED);
                        if (sameFileName || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache if it has changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // ERROR sets the status; a message, when present, is forwarded in the FILE extra,
            // otherwise the generic error is sent.
            if ("com.fensanex.saad_lamjarred.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFileName || currentMap.containsItem(from)) {
                        currentMap.setStatus(from, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fensanex.saad_lamjarred.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same countdown as for CANCELLED, so a failed download also releases
                        // foreground mode.
                        if (sameFileName || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache if it has changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of forwarded SET_DOWNLOADED requests. SAVED plays the autoplay intent,
     * sends DOWNLOADED and counts down a pending key; CANCELLED and ERROR only count down a
     * pending key, with no broadcast. A missing or empty KEY ends handling at once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {}
                    }
                }
                // Read before removal, for the same reason as in the downloader receiver.
                boolean broadcastDownloaded = isPending(key);
                if (broadcastDownloaded) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }
                // Sent even when the key was not pending, so clients learn of downloads stored
                // into another cache.
                broadcastDownloaded(key, path);
                if (broadcastDownloaded) {
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else {
                if ("com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.KEY");
                    if (key == null || key.length() == 0) {
                        return;
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    if ("com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.KEY");
                        if (key == null || key.length() == 0) {
                            return;
                        }
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results whose name differs from saverFileName belong to no running save and are ignored.
     * Each matching outcome frees saverFileName so the next save can start, and then starts any
     * waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // Stamped when the result arrives, so hasChangedSinceSave stays false until a
                    // later status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fensanex.saad_lamjarred.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastCancelled(filename);
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both plain loads and merge loads, told apart by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean broadcastLoaded = false;
                        // A merge load names an older cache file; its map is folded into the
                        // current cache and the file retired. Nothing happens if that name is now
                        // the current one or no map is registered under it.
                        String oldCacheFileName = filename;
                        if (oldCacheFileName != null && oldCacheFileName.length() > 0) {
                            if (!oldCacheFileName.equals(currentFileName)) {
                                AudioCacheMap oldCacheMap = getCacheMap(oldCacheFileName);
                                if (oldCacheMap != null) {
                                    oldCacheMap.deleteListener = deleteListener;
                                    oldCacheMap.statusListener = statusListener;
                                    if (oldCacheMap != currentMap) {
                                        if (currentMap != null) {
                                            // Current entries are copied into the loaded map,
                                            // which then becomes current and is registered under
                                            // the current name, keeping one map per name.
                                            oldCacheMap.merge(currentMap);
                                        }
                                    }
                                    currentMap = oldCacheMap;
                                    registerCacheMap(currentFileName, currentMap);

                                    // getFileStreamPath gives the file's path in the app's private
                                    // files directory.
                                    File file = getFileStreamPath(oldCacheFileName);

                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The delete result is not used; the not-found flag below
                                        // keeps the file from being merged again either way.
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean result) {
                                                // not used
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, oldCacheFileName);
                                    broadcastLoaded = true;
                                    if (oldCacheFileName != null && oldCacheFileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            // Drops the old name so the merged map is reachable
                                            // only under the current name.
                                            cacheMaps.remove(oldCacheFileName);
                                        }
                                    }
                                }
                            }
                        }
                        if (broadcastLoaded) {
                            // Stamped so the next saveIfChanged writes the merged result.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(oldCacheFileName);
                        }
                    } else {
                        // A plain load for a name that is no longer current is ignored.
                        if (filename.equals(currentFileName)) {
                            // Reruns the switch with whatever is now registered. Example:
                            // switching to "b" made a temporary map T; if the registry now holds a
                            // different map L, T's entries are merged into L and L becomes
                            // current; if it still holds T, the identity check skips the merge.
                            setCurrentCache(filename,  true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Stamped so the loaded cache counts as changed for the next
                            // saveIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFileName = "";
                        }
                    }
                }
            } else if ("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
                // Only the running load's cancellation is reported.
                if (filename != null && filename.equals(loaderFileName)) {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            } else if ("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged, so loadAndMerge skips it from then on,
                // and nothing is broadcast; a plain load reports a generic error if it is the
                // running one.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            } else if ("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; plain loads report them
                // only for the running name.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager comes first because every later step and every receiver uses it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this low-importance channel has no badge,
        // lights or vibration and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Only a null or EMPTY map is replaced; a map already set up is kept.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // statusListener is declared after currentMap, so it was still null when currentMap's
        // initializer ran; the map gets it here.
        currentMap.statusListener = statusListener;

        // Each receiver is registered only once, and the matching name guard is reset to "" when
        // its receiver is registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fensanex.saad_lamjarred.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fensanex.saad_lamjarred.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fensanex.saad_lamjarred.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fensanex.saad_lamjarred.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fensanex.saad_lamjarred.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no result changes state during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache if it has changed.
        saveIfChanged();

        // The map can stay in the static registry, so its listeners are removed to stop callbacks
        // into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; unknown actions do nothing.
        final String action = intent.getAction();
        if (action.equals("com.fensanex.saad_lamjarred.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.fensanex.saad_lamjarred.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
            // Without a FILENAME the current name is used; if both are empty, startSaver does
            // nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when lastUpdateTime is newer than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.fensanex.saad_lamjarred.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // The loaded map becomes current only if this name equals currentFileName when LOADED
            // arrives.
            startLoader(filename);
        } else if (action.equals("com.fensanex.saad_lamjarred.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.fensanex.saad_lamjarred.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY_INTENT");
            // Same path as a direct download call, including the pending and existing-file
            // shortcuts.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fensanex.saad_lamjarred.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FROM_URI");
            deleteCached(from);
        }
        // START_NOT_STICKY: after the system kills the process the service is not restarted until
        // a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The accessors below pass through to currentMap and return empty or false defaults once
     * onDestroy has cleared it.
     */
    @Override
    public final String getFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (currentMap != null) {
            return currentMap.isDownloaded(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean containsItem(String key) {
        if (currentMap != null) {
            return currentMap.containsItem(key);
        } else {
            return false;
        }
    }

    /**
     * The value is stored through setVersion on the current map.
     */
    @Override
    public final void setProgress(String key, int version) {
        if (currentMap != null) {
            currentMap.setVersion(key, version);
        }
    }

    @Override
    public final void updateItem(String key, int version, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.updateItem(key, version, status);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * After onDestroy this returns CacheItem.empty() instead of null.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * Attached to every map that becomes current. Each status change stamps lastUpdateTime, which
     * drives hasChangedSinceSave, then broadcasts STATUS_CHANGE with the status name and key
     * before calling the optional listener.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fensanex.saad_lamjarred.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fensanex.saad_lamjarred.extra.STATUS", status.name());
            intent.putExtra("com.fensanex.saad_lamjarred.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
}
