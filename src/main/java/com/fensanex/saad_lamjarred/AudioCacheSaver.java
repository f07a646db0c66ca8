/*
 * Persists a map that AudioCacheService holds, looked up by file name; requests run one at a time
 * on the worker thread and are answered by a local broadcast. write is shared with
 * AudioCacheUpdater, and both services call showForegroundNotification first.
 */
package com.fensanex.saad_lamjarred;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under the file name to the app's private files, then answers SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        // Encoding comes before openFileOutput, which empties the file, so a JSON failure leaves
        // the old file intact.
        byte[] bytes = cacheMap.toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * The cache service starts the saver and the updater as foreground services, so each must go
     * to the foreground; the notification leaves with the service.
     */
    static void showForegroundNotification(Service service) {
        // Posted under R.id.audio_cache_notification, so the saver and the updater share one
        // notification slot.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setShowWhen(false).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, so the foreground requirement is met however long the write
        // takes.
        showForegroundNotification(this);
        String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
        String action = "com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // A name with no registered map gives ERROR without touching the file.
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                action = "com.fensanex.saad_lamjarred.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
