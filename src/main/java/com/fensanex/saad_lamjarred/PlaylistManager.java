/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers can query progress from
 * any Context without holding the service. A load reads a file through Playlist.Loader, subject to
 * a maximum age, and stores the result in the static currentPlaylist. An expand builds a new
 * playlist from that one plus four string-array resources through Playlist.Expander, and can chain
 * a save. Cancel intents are acted on in onStartCommand on the main thread, so they reach a load
 * or expand that is already running.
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

public class PlaylistManager extends IntentService
{
    // Actions
    public static final String ACTION_PREFIX =
            "com.fensanex.saad_lamjarred.Audioplayer_1584375289_96cb515544.PlaylistManager." ;
    /**
     * onHandleIntent picks the operation by comparing the intent action with these strings using
     * equals, and onStartCommand checks ACTION_CANCEL the same way.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    /**
     * Outcomes go out through LocalBroadcastManager, so only receivers in this process get them;
     * every one carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" ;
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" ;
    public static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR" ;

    // Actions' extras
    public static final String
            EXTRA_PREFIX = "com.fensanex.saad_lamjarred.PlaylistManager." ;

    /**
     * EXTRA_STATUS holds PlaylistStatus.name(), not the enum itself, so receivers must convert it
     * back with valueOf.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS" ;

    // Files' extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME" ;
    /**
     * Read in the expand branch with a default of 0; each one is passed to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
    /**
     * In loadPlaylist a value of zero or less turns off the age check completely.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
    /**
     * Takes effect only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;

    // Playlists
    private static Playlist currentPlaylist = null ;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.Loader loader ;
    private volatile Playlist.Expander expander ;

    // Broadcasting
    private LocalBroadcastManager broadcastManager ;

    // States
    private static final String
            STATUS_SHARED_PREFERENCES = "com.fensanex.saad_lamjarred.Audioplayer_1584375289_96cb515544.PlaylistManager" ;
    public static final String STATUS_KEY = "STATUS" ;

    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
     * the expand branch before building.
     */
    private volatile boolean cancelled ;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError, the not-loaded
     * broadcast and onDestroy all read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

    /**
     * Sets the maximum age to 0, so the file is accepted however old it is, unlike the one-day
     * limit that applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistResourceFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class) ;

        intent.putExtra(EXTRA_FILENAME, playlistResourceFilename) ;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;

        return intent ;
    }

    public PlaylistManager()
    {
        // Passes the name IntentService gives its worker thread.
        super("Audioplayer_1584375289_96cb515544_PlaylistManager") ;
    }

    /**
     * Load a playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Returns a playlist only on the FRESH path; a stale file, a missing file, an IOException
        // or a cancel during open all return null, and each case except the cancel stores its own
        // status.
        Playlist playlist = null ;
        PlaylistStatus status ;

        // Load the playlist from the given resource
        loader = new Playlist.Loader() ;
        if (loader != null)
        {
            try
            {
                // Load the playlist
                long currentTime = System.currentTimeMillis() ;
                // The time is taken before open(), so the file's age is measured from the moment
                // the load began.
                loader.open(this, filename) ;
                // If open() was cancelled, nothing is read and the status stays LOADING;
                // onHandleIntent then sees the cancel and reports it.
                if (!loader.isCancelled()  &&  !loader.isCancelling())
                {
                    // Example: with the default limit of 86,400,000 ms, a file stamped 7,200,000
                    // ms ago is read, while a timestamp in the future gives a negative age and is
                    // treated as STALE.
                    long fileAge = currentTime - loader.timestamp ;
                    if ((maxAgeMilliSecs <= 0)  ||
                            ((fileAge >= 0)  &&  (fileAge <= maxAgeMilliSecs)))
                    {
                        playlist = loader.readPlaylist(this) ;
                        setStatus(PlaylistStatus.FRESH) ;
                        // AudioService is told about the playlist before it is returned;
                        // onHandleIntent then stores it as current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist) ;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE) ;
                    }
                }
                // Returning here skips the setStatus at the end, which only runs once a catch
                // block has chosen a status.
                return playlist ;
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND ;
            }
            catch (IOException e)
            {
                e.printStackTrace() ;
                status = PlaylistStatus.ERROR_LOADING ;
            }
            setStatus(status) ;
        }

        return playlist ;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance; it returns
     * UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;

        SharedPreferences preferences =
                context.getSharedPreferences(STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE) ;
        if ((preferences != null)  &&  preferences.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) ;
        }

        return status ;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX ;
    }

    /**
     * currentPlaylist is static, so this sets the playlist that later expand and save intents act
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        PlaylistManager.currentPlaylist = playlist ;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Stays false when the playlist is null, the filename is null or empty, or saving throws,
        // and each of those cases ends in ERROR_SAVING plus an error broadcast.
        boolean broadcastSuccess = false ;

        // Save the playlist to the given file
        if ((playlist != null)  &&  (filename != null)  &&  !("".equals(filename)))
        {
            // SAVING is stored before writing, so isSavingOrExpanding reports true during the
            // write and onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING) ;

            // Save the playlist
            loader = new Playlist.Loader(playlist) ;
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename) ;
                    setStatus(PlaylistStatus.SAVED) ;
                    broadcastPlaylistSaved(filename) ;
                    broadcastSuccess = true ;
                }
                catch (IOException e)
                {
                    e.printStackTrace() ;
                }
            }
            else
            {
                return ;
            }
        }

        if (!broadcastSuccess)
        {
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null) ;
        }
    }

    /**
     * The field is set before the preference, so an error broadcast sent right after reads the new
     * status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status ;

        saveStatus(STATUS_KEY, status) ;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent() ;

        intent.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED) ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename) ;

        broadcastManager.sendBroadcast(intent) ;
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences =
                getSharedPreferences(STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE) ;
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (editor != null)
            {
                editor.putString(key, status.name()) ;
                editor.commit() ;
            }
        }
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent() ;

        intent.setAction(PlaylistManager.ACTION_BROADCAST_ERROR) ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        // The status comes from the field, so callers must call setStatus first; the filename and
        // id extras are left out when they are null.
        intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name()) ;
        if (filename != null)
        {
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename) ;
        }
        if (playlistID != null)
        {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistID) ;
        }

        broadcastManager.sendBroadcast(intent) ;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist ;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These three helpers read the persisted status, so callers only need a ContextWrapper and
        // no reference to the service.
        return (getStatus(context) == PlaylistStatus.EXPANDING) ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context) ;

        return ((status == PlaylistStatus.LOADING)  ||  (status == PlaylistStatus.EXPANDING)) ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context) ;

        return ((status == PlaylistStatus.SAVING)  ||  (status == PlaylistStatus.EXPANDING)) ;
    }

    @Override
    public void onCreate()
    {
        super.onCreate() ;

        // Created before any onHandleIntent call, which every broadcast method relies on.
        broadcastManager = LocalBroadcastManager.getInstance(this) ;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; each branch stores its status first and then ends with
        // exactly one outcome broadcast, or with none if the action is unknown.
        if (intent != null)
        {
            final String action = intent.getAction() ;

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING) ;

                final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                // When the extra is absent the limit is one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS) ;
                // A missing or empty filename fails right away with ERROR_LOADING, before any file
                // access.
                if ((filename == null)  ||  "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING) ;
                    broadcastError(filename, null) ;

                    return ;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs) ;

                // Checked after loading, so a cancel that arrived during the load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled  ||
                        (((loader != null)  &&  loader.isCancelled())  ||
                                ((expander != null)  &&  expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                    broadcastError(filename, null) ;

                    return ;
                }

                // Covers the STALE, NOT_FOUND and ERROR_LOADING cases; EXTRA_STATUS lets receivers
                // tell which one it was.
                if (playlist == null)
                {
                    Intent localIntent = new Intent() ;
                    localIntent.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED) ;
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                    localIntent.putExtra(PlaylistManager.EXTRA_STATUS, status.name()) ;
                    localIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(localIntent) ;

                    return ;
                }

                if (playlist != null)
                {
                    Intent localIntent = new Intent() ;

                    localIntent.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED) ;
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT) ;

                    // Stored before sending, so a receiver that calls getCurrentPlaylist gets the
                    // new playlist.
                    currentPlaylist = playlist ;
                    localIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename) ;
                    localIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(localIntent) ;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING) ;

                // Works on whatever the last load or setCurrentPlaylist left there.
                Playlist playlist = currentPlaylist ;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, null) ;

                    return ;
                }

                String     playlistID = playlist.id ;
                // Every one of these ids must name a string-array resource, because all four are
                // passed to getStringArray below.
                final int     filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
                final int     titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
                final int     descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                final int     trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
                final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                // Example: a null filename passes the not-empty test, so a save is attempted and
                // savePlaylist ends in ERROR_SAVING.
                final boolean saveAfterExpanding =
                        ((!"".equals(filename))  &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ;

                Playlist expandedPlaylist = null ;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                    broadcastError(null, playlist.id) ;
                    return ;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources() ;
                    if (resources != null)
                    {
                        // Stored in the field before building, so a cancel from onStartCommand can
                        // reach the expander while addTracks runs.
                        expander =
                                new Playlist.Expander(playlist.id, playlist.folder) ;
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResID) ;
                            String[] titles = resources.getStringArray(titlesResID) ;
                            String[] descriptions = resources.getStringArray(descriptionsResID) ;
                            String[] trackTypes = resources.getStringArray(trackTypesResID) ;

                            Playlist.Expander expander = this.expander ;
                            // The id and folder come through the constructor and the description
                            // and artwork are copied here, so the expanded playlist keeps them
                            // from the source playlist.
                            expander.description = playlist.description ;
                            expander.artwork = playlist.artwork ;
                            expandedPlaylist = expander
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build() ;
                        }
                    }
                }

                // A cancel during the build takes priority over a playlist that was built anyway.
                if ((expander != null)  &&  expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                    broadcastError(null, playlistID) ;

                    return ;
                }

                if (expandedPlaylist != null)
                {
                    // Order: EXPANDED is stored, AudioService is told, currentPlaylist is replaced
                    // and broadcast, and only then the optional save moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED) ;
                    // The playlist is expanded: notify the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist) ;

                    if (expandedPlaylist != null)
                    {
                        Intent localIntent = new Intent() ;
                        localIntent.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED) ;
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT) ;

                        currentPlaylist = expandedPlaylist ;
                        localIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id) ;

                        broadcastManager.sendBroadcast(localIntent) ;
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename) ;
                    }
                }
                else
                {
                    // Reached when getResources() returned null or the build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, playlistID) ;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If currentPlaylist is null or the filename is null or empty, savePlaylist
                // changes this to ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING) ;
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(PlaylistManager.EXTRA_FILENAME)) ;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches the active
        // loader or expander at once instead of waiting behind it.
        if ((intent != null)  &&  ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true ;
            if (loader != null)
            {
                loader.state = Playlist.Loader.LoadState.CANCELLING ;
            }
            if (expander != null)
            {
                expander.cancel() ;
            }
            stopSelf() ;
        }

        // super still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startID) ;
    }

    @Override
    public void onDestroy()
    {
        // A loader is not marked CANCELLING while the status is SAVING, so a save in progress is
        // left to finish.
        if ((status != PlaylistStatus.SAVING)  &&  (loader != null)  &&
                (loader.isRunning()  ||  loader.isPending()))
        {
            loader.state = Playlist.Loader.LoadState.CANCELLING ;
        }
        if ((expander != null)  &&  (expander.isRunning()  ||  expander.isPending()))
        {
            expander.cancel() ;
        }

        super.onDestroy() ;
    }
}
