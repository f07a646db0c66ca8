/*
 * Loads a playlist file, expands the current playlist with tracks listed in string-array
 * resources, and saves it back. The result is kept in a static field that outlives the service.
 * Each job records a working status, runs a Playlist.Loader or Playlist.Expander, then records a
 * final status and announces the outcome. A load or an expansion also hands the playlist to
 * AudioService, which plays it if it was waiting for that id. loader, expander and cancelled are
 * written on the main thread in onStartCommand and read by the worker, so they are volatile.
 */
package com.fensanex.saad_lamjarred;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * takes effect in onStartCommand instead. Results go out as local broadcasts. Every status is also
 * stored in shared preferences so the static helpers can read it without a service instance.
 */
public class Audioplayer_1584375308_e526e6ceab_PlaylistManager extends IntentService
{
    /**
     * Action, broadcast and preference names all derive from this prefix. getPrefix exposes PREFIX
     * so receivers can build the same broadcast names.
     */
    private static final String PACKAGE_NAME = "com.fensanex.saad_lamjarred.Audioplayer_1584375308_e526e6ceab.";
    private static final String ACTION_FROM_PACKAGE_NAME = PACKAGE_NAME + "PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_FROM_PACKAGE_NAME + "LOAD";
    private static final String ACTION_EXPAND = ACTION_FROM_PACKAGE_NAME + "EXPAND";
    private static final String ACTION_SAVE = ACTION_FROM_PACKAGE_NAME + "SAVE";
    private static final String ACTION_CANCEL = ACTION_FROM_PACKAGE_NAME + "CANCEL";

    private static final String PREFIX = PACKAGE_NAME + "PlaylistManager.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.fensanex.saad_lamjarred.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The only key in the preferences file named PACKAGE_NAME + "PlaylistManager". saveStatus and
     * readStatus must use that same file name.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * This instance's copy of the last status, read by broadcastError and onDestroy. The
     * preferences hold the same value for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel reaches the job that is running now.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1584375308_e526e6ceab_PlaylistManager()
    {
        super("Audioplayer_1584375308_e526e6ceab_PlaylistManager");
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
     * any age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        //noinspection UnnecessaryLocalVariable
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584375308_e526e6ceab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only after it has been read completely. Every other path returns null
     * and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        loader = new Playlist.Loader();
        if (loader == null) return null;
        Playlist playlist = null;
        try
        {
            // The age is measured from before the header read. Example: header timestamp 1000, now
            // 5000 gives age 4000, which is STALE when the max age is 3000. A timestamp in the
            // future (negative age) is also STALE.
            long nowMillisecs = System.currentTimeMillis();
            loader.open(this, filename);
            // A failed header read is recorded as ERROR_LOADING; a cancelled one returns null
            // without changing status.
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) return playlist;
            long ageMillisecs = nowMillisecs - loader.timestamp;
            // Example: with a max age of 86400000, an age of 86400000 is accepted and an age of
            // 86400001 is STALE.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            // FRESH is set only after the whole playlist has been read.
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told on this worker thread and moves the playlist to its own main
            // thread.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fileNotFound)
        {
            // FileNotFoundException is an IOException, so it is caught first to keep NOT_FOUND
            // apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        // Lets another component install the playlist that EXPAND and SAVE work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null or empty filename is rejected before SAVING is set.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING, plus the filename when there is one.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(playlist);
        if (loader == null) return;
        try
        {
            loader.save(this, filename);
            // SAVED is stored before broadcastSaved, so a receiver calling readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // broadcastError reads this field, so callers set the status before broadcasting.
        status = newStatus;
        saveStatus(PREFERENCE_STATUS, newStatus);
    }

    private void saveStatus(String key, final PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + "PlaylistManager", MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        if (preferencesEditor == null) return;
        // Stored by enum name, which readStatus turns back into a status with valueOf.
        preferencesEditor.putString(key, newStatus.name());
        // commit writes synchronously, so readStatus in another component sees the value as soon
        // as setStatus returns.
        preferencesEditor.commit();
    }

    /**
     * A missing key gives UNKNOWN. A stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PACKAGE_NAME + "PlaylistManager", MODE_PRIVATE);
        if (preferences == null) return result;
        if (preferences.contains(PREFERENCE_STATUS))
            return PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        // The status comes from preferences, so these helpers answer even when no manager instance
        // exists.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only loads and expansions are cancelled here.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        // A running or pending expansion is cancelled whatever the status is.
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent does nothing.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before any check, so isLoadingOrExpanding turns true as soon as
            // the job starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. Intents from
            // createLoadIntent always carry 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loadPlaylist returns, because cancellation is set from the main thread
            // while the load runs.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (loadedPlaylist != null)
            {
                if (loadedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // EXTRA_STATUS carries the reason loadPlaylist stored, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so a setCurrentPlaylist call made during the job
            // cannot swap the playlist being expanded.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expansion so the cancel and error broadcasts can carry the id.
            final String playlistId = playlist.id;
            // Missing extras default to 0, which is not a resource id, and getStringArray then
            // throws Resources.NotFoundException. EXPAND callers must supply all four ids.
            final int filesResId = intent
                    .getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent
                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent
                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent
                    .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist, which ends in ERROR_SAVING.
            final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel received before this job started ends it here, before any resource is read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The expander starts from the current playlist's id and folder, and the
                    // playlist's description, artist and artwork are copied to it below.
                    expander = new Playlist.Expander(playlist.id, playlist.folder);
                    if (expander != null)
                    {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.Expander playlistExpander = expander;
                        playlistExpander.description = playlist.description;
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.artwork = playlist.artwork;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build, because a cancel from the main thread can land while the
            // expansion is running.
            if ((expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before the broadcast and before
                // currentPlaylist changes.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Same order as for loading: update the current playlist, then broadcast.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding)
                {
                    // Saving continues in the same job, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whichever playlist is current: loaded, expanded, or installed with
            // setCurrentPlaylist.
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so only here can a
        // cancel reach the job in progress. The queued CANCEL intent does nothing later. Once set,
        // cancelled stays true for this instance, so later LOAD and EXPAND intents in the same
        // queue end as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(final String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so it has to be set first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Expansion errors carry the playlist id, while load and save errors carry the filename.
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
