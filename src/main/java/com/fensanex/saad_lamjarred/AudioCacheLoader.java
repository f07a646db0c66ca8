/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread: each request
 * names a file, read turns its JSON into a fresh map, and the map is registered with
 * AudioCacheService before a local broadcast reports the outcome.
 */
package com.fensanex.saad_lamjarred;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers the map under the file name, then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        // Sized to the whole file so that readFully fills it in one call.
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        // Entries beyond the default capacity are pushed out as putJson adds them, oldest first,
        // and their files are deleted; no delete listener hears of it.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cacheMap.putJson(new JSONArray(new String(bytes, "UTF-8")));
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.FILENAME");
        // Stays ERROR unless registration succeeds or the file is missing.
        String action = "com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            action = "com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.fensanex.saad_lamjarred.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Copying the request's extras lets a receiver match the reply to its FILENAME.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
