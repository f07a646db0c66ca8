/*
 * Plays audio for the app as a started and bound service. Start intents carry PLAY, PAUSE, STOP,
 * SKIP or REWIND, and bound clients call the same methods directly. A play request for a playlist
 * the service does not hold parks its id and index and fires the load intent. The service then
 * waits in waitingService until a playlist manager calls onPlaylistLoaded or onPlaylistExpanded,
 * and installs the matching playlist on the main thread. Each track gets a fresh AudioPlayer.
 * Every state change goes through setState, which copies it into the playlist, runs the subclass
 * hooks and broadcasts it locally; audio focus and the foreground notification follow that state.
 */
package com.fensanex.saad_lamjarred;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Copied into Playlist.playerState and sent by name in BROADCAST_STATE_CHANGED, so renaming a
     * constant changes what receivers read.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Records whether the last focus request succeeded, so requestAudioFocus and abandonAudioFocus
     * skip repeated calls.
     */
    enum FocusState { UNFOCUSED, FOCUSED }

    /**
     * Action names of local broadcasts and keys of intent extras. Receivers match them as plain
     * strings, so each value must stay in step with the code that reads it.
     */
    static final String
        EXTRA_TRACK_INDEX = "com.fensanex.saad_lamjarred.extra.TRACK_INDEX",
        EXTRA_PLAYER_TYPE = "com.fensanex.saad_lamjarred.extra.PLAYER_TYPE",
        EXTRA_PLAYLIST_ID = "com.fensanex.saad_lamjarred.extra.PLAYLIST_ID",
        EXTRA_PLAYLIST_LOAD_INTENT = "com.fensanex.saad_lamjarred.extra.PLAYLIST_LOAD_INTENT",
        EXTRA_STATE = "com.fensanex.saad_lamjarred.extra.STATE",
        EXTRA_NOW_PLAYING_TEXT = "com.fensanex.saad_lamjarred.extra.NOW_PLAYING_TEXT",
        EXTRA_SEEK_POSITION = "com.fensanex.saad_lamjarred.extra.SEEK_POSITION",
        EXTRA_ERROR_MESSAGE = "com.fensanex.saad_lamjarred.extra.ERROR_MESSAGE",
        BROADCAST_STATE_CHANGED = "com.fensanex.saad_lamjarred.broadcast.STATE_CHANGED",
        BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fensanex.saad_lamjarred.broadcast.NOW_PLAYING_TEXT_CHANGED",
        BROADCAST_POSITION_CHANGED = "com.fensanex.saad_lamjarred.broadcast.POSITION_CHANGED",
        BROADCAST_TRACK_CHANGED = "com.fensanex.saad_lamjarred.broadcast.TRACK_CHANGED",
        BROADCAST_ERROR = "com.fensanex.saad_lamjarred.broadcast.ERROR",
        // The sound a soundboard plays, and its title.
        EXTRA_URL = "com.example.player.extra.URL",
        EXTRA_TITLE = "com.example.player.extra.TITLE";

    private static final String CHANNEL_ID = "com.fensanex.saad_lamjarred.audio";
    /**
     * getServiceType is added to this id, so this service and the soundboard show separate
     * notifications, with ids 1 and 2.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service that waits for a playlist manager to load the playlist of a play request.
     */
    private static volatile AudioService waitingService = null;

    /**
     * Sent with every state broadcast. A play intent overwrites it and keeps the old value when
     * the extra is absent.
     */
    public int playerType = 0;
    State playbackState = State.Stopped;
    /**
     * Null between tracks and after a stop or failure; a new one is made for each track rather
     * than reused.
     */
    AudioPlayer player = null;
    FocusState focusState = FocusState.UNFOCUSED;
    AudioFocusListener focusListener = null;

    /**
     * Bound to the main looper, so work posted from a playlist manager's worker thread runs on the
     * thread that handles service commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist = null;
    private AudioItem currentItem = null;
    /**
     * The source of the loaded track: an asset name relative to the playlist folder, or a uri. In
     * mode 2 it comes from EXTRA_URL.
     */
    private String url = null;
    private String title = null;
    /**
     * Set by a short focus loss that paused playback. Cleared by any user pause or by a lasting
     * loss.
     */
    private boolean resumeEnabled = false;
    /**
     * Id and index of a play request that is waiting for its playlist; the id is cleared once a
     * loaded playlist matches it.
     */
    private String pendingPlaylistId = null;
    private int pendingTrackIndex = -1;
    private AudioFocusRequest focusRequest = null;
    private String notificationText = "";
    /**
     * Becomes true only in startForegroundNotification, which runs once a player is prepared.
     * Until then updateNotification only records the text.
     */
    private boolean foreground = false;

    /**
     * A playlist manager has loaded this playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = waitingService;
        // Managers call from their worker thread; the service takes the playlist on its own.
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takePendingPlaylist(playlist);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded this playlist.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        onPlaylistLoaded(playlist);
    }

    private void takePendingPlaylist(Playlist loaded)
    {
        // Playlists loaded for other requests are ignored and the service keeps waiting. Example:
        // with pending id "b", a load of "a" does nothing, and a later load of "b" plays
        // pendingTrackIndex.
        if (loaded.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            // Cleared before playing so that a later load cannot replay this request.
            waitingService = null;
            setPlaylist(loaded);
            playTrack(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Built once per service. Its AudioManager serves both the focus calls from Android O on
        // and the older ones.
        focusListener = new AudioFocusListener((AudioManager) getSystemService(AUDIO_SERVICE));
        // Notification channels exist only from Android O on, where every notification needs one.
        // Below O the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        // Releasing the player and the focus here covers a destroy that is not preceded by stop.
        releasePlayer();
        abandonAudioFocus();
        // Clears the static slot only while it still points at this instance, so a newer waiting
        // service is not dropped.
        if (waitingService == this)
        {
            waitingService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // A null intent and unknown actions are ignored. The action getters are public and can
            // be overridden, so a subclass can answer to its own action names.
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getSkipAction().equals(action))
                skip();
            else if (getRewindAction().equals(action))
                rewind();
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so playback never restarts on its own.
        return Service.START_NOT_STICKY;
    }

    /**
     * 0 for this service, 1 for the soundboard; each has its own notification.
     */
    int getServiceType()
    {
        return 0;
    }

    /**
     * 1 plays the tracks of the playlist, 2 plays the url a play intent carries.
     */
    int getServiceMode()
    {
        return 1;
    }

    // Hooks for subclasses.

    protected void onUrlSet(String url)
    {
    }

    protected void onTimeUpdate(String url, long timeElapsed)
    {
    }

    protected void onPlaybackStart()
    {
    }

    protected void onPlaybackStop()
    {
    }

    protected void onPlaybackPause()
    {
    }

    protected void onPlaybackComplete()
    {
    }

    public String getPlayAction()
    {
        return "com.fensanex.saad_lamjarred.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.fensanex.saad_lamjarred.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.fensanex.saad_lamjarred.audio.action.STOP";
    }

    public String getSkipAction()
    {
        return "com.fensanex.saad_lamjarred.audio.action.SKIP";
    }

    public String getRewindAction()
    {
        return "com.fensanex.saad_lamjarred.audio.action.REWIND";
    }

    /**
     * Plays the track TRACK_INDEX of the playlist, resuming it when it is the one loaded. A
     * PLAYLIST_ID the service does not hold is loaded first through PLAYLIST_LOAD_INTENT.
     */
    void play(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Mode 2 ignores playlists: a new url drops the old player, a prepared player resumes, and
        // with no player the url is prepared. A player that exists but is still preparing is left
        // alone.
        if (getServiceMode() == 2)
        {
            setUrlFromIntent(intent);
            if (player != null && player.isPrepared())
                resume();
            else if (player == null && url != null)
                prepare();
            return;
        }

        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A request naming a playlist other than the one held waits for it; with no id, or the
        // same id, the held playlist is used. Example: holding "a", a request for "b" at index 3
        // parks "b" and 3 and returns.
        if (id != null && (playlist == null || !id.equals(playlist.id)))
        {
            pendingPlaylistId = id;
            pendingTrackIndex = index;
            waitingService = this;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request still waits, and only an onPlaylistLoaded call
            // from elsewhere can complete it.
            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled load intent stops the service and broadcasts the error.
                    fail(e.toString());
                }
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index)
    {
        // Nothing plays without a playlist.
        if (playlist == null)
            return;

        // Without a valid index the current track plays, or else the first.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.setCurrentIndex(0);

        AudioItem item = playlist.getCurrentItem();
        // If the playlist yields no current item, nothing changes.
        if (item == null)
            return;

        // The same item with a prepared player resumes instead of restarting from zero. areSame
        // decides what counts as the same item.
        if (isPrepared() && AudioItem.areSame(item, currentItem))
            resume();
        else
            playItem(item);
    }

    private void playItem(AudioItem item)
    {
        // The old player is released before the new one is made, so only one MediaPlayer holds the
        // audio at a time.
        releasePlayer();
        currentItem = item;
        // The track change is broadcast before preparing, so screens show the new title while the
        // state is still Preparing.
        setUrl(item.uri, item.title);
        prepare();
    }

    private void setUrl(String url, String title)
    {
        this.url = url;
        this.title = title;
        // The hook runs before the broadcasts, so subclasses see the new url first.
        onUrlSet(url);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    /**
     * Asset items open from the playlist's folder; remote files and live streams by their uri.
     */
    private void prepare()
    {
        // Focus is asked for before preparing, and preparation goes on even if the request is
        // refused.
        requestAudioFocus();
        // This service is the prepared, completion and error listener. AudioPlayer.onPrepared
        // starts playback and then calls onPrepared here.
        player = new AudioPlayer(getAudioAttributes(), this, this, this);
        setState(State.Preparing);
        try
        {
            if (currentItem != null && currentItem.isAsset())
            {
                String path = playlist.folder;
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3" from the asset root.
                player.prepare(getAssets().openFd(path != null && !"".equals(path) ? path + "/" + url : url));
            }
            else
            {
                player.prepare(this, Uri.parse(url));
            }
        }
        catch (IOException e)
        {
            // A missing asset or an unreadable uri ends in fail, which stops the service.
            fail(e.toString());
        }
    }

    private void resume()
    {
        requestAudioFocus();
        // Callers reach this only with a prepared player: play and playTrack check isPrepared
        // first, and so does the focus listener.
        player.start();
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Setting the field to null makes isPrepared false and getCurrentPosition and
            // getDuration report -1.
            player = null;
        }
    }

    private void fail(String message)
    {
        // stop runs first, so the Stopped state broadcast goes out before the error broadcast.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * The player has started.
     */
    @Override
    public void onPrepared(MediaPlayer player)
    {
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // The service enters the foreground only here, once there is audio. A resume after a pause
        // only updates the notification.
        startForegroundNotification();
    }

    /**
     * The playlist decides what follows: the same track, the next one, the first again, or none.
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        onPlaybackComplete();
        // When next reports nothing more to play, the service stops and leaves the foreground.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
            playItem(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * A pause asked for by the user ends any resume on regaining the audio focus.
     */
    void pause(boolean byUser)
    {
        if (byUser)
            resumeEnabled = false;
        // Only a playing player pauses. A pause while Preparing does nothing, and the track still
        // starts once it is prepared.
        if (playbackState == State.Playing && player != null)
        {
            player.pause();
            setState(State.Paused);
            // The hook receives the position in milliseconds, read after pausing.
            onTimeUpdate(url, player.getCurrentPosition());
            updateNotification(getTitle());
        }
    }

    void stop()
    {
        releasePlayer();
        abandonAudioFocus();
        setState(State.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
        foreground = false;
        // stopSelf ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    void skip()
    {
        // MANUAL lets the playlist treat a user skip differently from a track ending. When next
        // declines, the current track keeps playing.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
            playItem(playlist.getCurrentItem());
    }

    /**
     * Plays the previous track; on the first one with repeat off it plays that one again.
     */
    void rewind()
    {
        if (playlist != null && playlist.size() > 0)
        {
            // The chosen track always restarts from the beginning, because playItem builds a new
            // player even when the index stays the same.
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    void setUrlFromIntent(Intent intent)
    {
        String newUrl = intent.getStringExtra(EXTRA_URL);
        // The same url leaves the player alone, so a repeated play intent resumes instead of
        // restarting.
        if (newUrl != null && !newUrl.equals(url))
        {
            releasePlayer();
            // The Stopped broadcast is sent only when something was preparing, playing or paused.
            if (playbackState != State.Stopped)
                setState(State.Stopped);
            setUrl(newUrl, intent.getStringExtra(EXTRA_TITLE));
        }
    }

    void pauseIfPlaying()
    {
        if (isPlaying())
            pause(true);
    }

    void playIfPaused(Intent intent)
    {
        if (isPaused())
            play(intent);
    }

    public void seekTo(int msecs)
    {
        // Live streams and unprepared players ignore the seek, and then no position broadcast is
        // sent.
        if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO))
        {
            player.seekTo(msecs);
            onTimeUpdate(url, msecs);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msecs);
            broadcast(intent);
        }
    }

    void setState(State state)
    {
        playbackState = state;
        // Copied into the playlist so the playlist carries the latest state.
        if (playlist != null)
            playlist.playerState = state;

        if (state == State.Playing)
            onPlaybackStart();
        else if (state == State.Paused)
            onPlaybackPause();
        else if (state == State.Stopped)
            onPlaybackStop();

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // With this category added, only receivers whose filter lists CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return playbackState == State.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == State.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == State.Stopped;
    }

    public boolean isPrepared()
    {
        // True only after the current player's onPrepared and before its release.
        return player != null && player.isPrepared();
    }

    /**
     * Playing a remote file or a live stream over the network.
     */
    public boolean isStreaming()
    {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * Milliseconds, or -1 while nothing is prepared.
     */
    public int getCurrentPosition()
    {
        // Also -1 while a player exists but is still preparing, because AudioPlayer reports -1
        // until it is prepared.
        return player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return player != null ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether playback resumes when the audio focus comes back after a short loss.
     */
    public void setResumeEnabled(boolean enabled)
    {
        resumeEnabled = enabled;
    }

    /**
     * The title of the loaded track, or no_track.
     */
    String getTitle()
    {
        // An empty title counts as missing.
        return (title != null && title.length() > 0) ? title : getString(R.string.no_track);
    }

    public String getNowPlayingText()
    {
        return getTitle();
    }

    AudioAttributes getAudioAttributes()
    {
        // Shared by the player and the focus request, so both describe the same kind of media.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so the request that is abandoned is the one that was requested.
     */
    AudioFocusRequest getAudioFocusRequest()
    {
        if (focusRequest == null)
        {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus()
    {
        // From Android O on the request object is used; below O the listener is registered for the
        // music stream. A refused request leaves the state UNFOCUSED, so the next playback asks
        // again.
        if (focusState != FocusState.FOCUSED && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.requestFocus(getAudioFocusRequest())
                        : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)))
            focusState = FocusState.FOCUSED;
    }

    void abandonAudioFocus()
    {
        // Only focus that is actually held is given up. If the abandon call fails, the state stays
        // FOCUSED.
        if (focusState == FocusState.FOCUSED && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.abandonFocus(getAudioFocusRequest())
                        : focusListener.abandonFocus()))
            focusState = FocusState.UNFOCUSED;
    }

    /**
     * Shows the text in the notification once the service is in the foreground.
     */
    void updateNotification(String text)
    {
        notificationText = text;
        // Before the first onPrepared the text is only stored, and startForegroundNotification
        // shows it later.
        if (foreground)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID + getServiceType(), buildNotification());
        }
    }

    void startForegroundNotification()
    {
        // Uses the same id as updateNotification, so later updates replace this notification.
        startForeground(NOTIFICATION_ID + getServiceType(), buildNotification());
        foreground = true;
    }

    /**
     * A tap on the notification opens the screen the playlist belongs to, which then starts
     * nothing anew.
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText);
        // Without an owner class the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null)
        {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Uses request code 0 without an update flag, so an existing matching pending intent
            // is returned as it is.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * Asks for and gives up the audio focus, and follows its changes: a short loss pauses until
     * the focus comes back, a lasting loss pauses for good.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
    {
        private final AudioManager audioManager;

        AudioFocusListener(AudioManager audioManager)
        {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request)
        {
            // Each focus call reports only whether the system granted it.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int durationHint)
        {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request)
        {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus()
        {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Regaining focus resumes only a pause caused by a short loss. A user pause cleared
            // resumeEnabled, so playback stays paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                focusState = FocusState.FOCUSED;
                if (resumeEnabled && isPaused() && isPrepared())
                    resume();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                focusState = FocusState.UNFOCUSED;
                // Counts as a user pause, so resumeEnabled is cleared and a later gain does not
                // resume.
                pause(true);
            }
            else if (isPlaying())
            {
                pause(false);
                resumeEnabled = true;
            }
        }
    }
}
