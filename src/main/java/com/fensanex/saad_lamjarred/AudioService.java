package com.fensanex.saad_lamjarred;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service
{
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * A playlist manager has loaded this playlist.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
    }

    /**
     * A playlist manager has expanded this playlist.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
