/*
 * Wraps one MediaPlayer for a single source. The caller hands in the callbacks at construction,
 * then calls one prepare overload, which prepares asynchronously. Preparation passes through this
 * class's own onPrepared, which sets the prepared flag and starts playback before passing the
 * event on. Until then position and duration report -1 and seeking is refused. After release the
 * object is finished, because the final MediaPlayer is never recreated; AudioService builds a new
 * AudioPlayer for each track.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one source through a MediaPlayer and starts it as soon as it is prepared.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener
{
    enum Capability { SEEK_TO }

    /**
     * One MediaPlayer per instance, created with the object and never replaced.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Set only in onPrepared and cleared in release. It guards every query that the MediaPlayer
     * cannot answer before preparation.
     */
    private boolean prepared = false;

    AudioPlayer(AudioAttributes attributes, MediaPlayer.OnPreparedListener preparedListener,
            MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener)
    {
        this.preparedListener = preparedListener;
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * Prepares an asset file; the descriptor is closed once the player holds it.
     */
    void prepare(AssetFileDescriptor fd) throws IOException
    {
        try
        {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        finally
        {
            fd.close();
        }
        // prepareAsync returns at once and onPrepared follows later, so callers must not start the
        // player themselves.
        mediaPlayer.prepareAsync();
    }

    /**
     * Prepares a remote file or a live stream.
     */
    void prepare(Context context, Uri uri) throws IOException
    {
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        prepared = true;
        // Playback starts here, before the outer listener hears of it, so that listener always
        // sees a playing player.
        player.start();
        preparedListener.onPrepared(player);
    }

    boolean isPrepared()
    {
        return prepared;
    }

    /**
     * A live stream has no duration, so it cannot seek.
     */
    boolean supports(Capability capability)
    {
        // Example: a stream reporting a duration of 0 or -1 gives false; a file of 180000 ms gives
        // true once prepared.
        return prepared && (capability == Capability.SEEK_TO) && (mediaPlayer.getDuration() > 0);
    }

    void seekTo(int msecs)
    {
        mediaPlayer.seekTo(msecs);
    }

    void start()
    {
        mediaPlayer.start();
    }

    void pause()
    {
        mediaPlayer.pause();
    }

    /**
     * -1 until the player is prepared.
     */
    int getCurrentPosition()
    {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    void release()
    {
        // Cleared first so isPrepared is false for anyone still holding this object after release.
        prepared = false;
        mediaPlayer.release();
    }
}
