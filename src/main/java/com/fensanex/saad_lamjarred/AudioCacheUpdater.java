/*
 * Works like AudioCacheSaver but first edits the registered map: the download's key gets its file
 * name, the downloaded flag and DOWNLOADED status. The whole map is then written back under the
 * cache file name.
 */
package com.fensanex.saad_lamjarred;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished under another cache name in that cache's map and file, then
 * answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForegroundNotification(this);
        String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.KEY");
        String path = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.PATH");
        String action = "com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // With no map registered under the name, nothing is written and ERROR is sent.
        if (cacheMap != null) {
            // Only the name is kept; the map resolves names against its own cache directory in
            // getFilePath.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // Fires the map's status listener if the status changed.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try {
                AudioCacheSaver.write(this, filename, cacheMap);
                action = "com.fensanex.saad_lamjarred.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
