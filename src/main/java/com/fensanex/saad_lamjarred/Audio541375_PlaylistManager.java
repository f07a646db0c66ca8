/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handling queued intents
 * one at a time. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can query it through the static readStatus helpers. Outcomes go
 * out as local broadcasts. The loaded or expanded playlist lives in a static field that the EXPAND
 * and SAVE actions read, so both need an earlier successful LOAD or a call to setCurrentPlaylist.
 * A CANCEL request skips the queue in onStartCommand and flags the running loader or expander, and
 * the LOAD and EXPAND paths check those flags afterwards.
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

import com.fensanex.saad_lamjarred.Playlist.Expander;
import com.fensanex.saad_lamjarred.Playlist.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio541375_PlaylistManager extends IntentService 
{
    /**
     * Static, so the playlist outlives each service instance and stays shared with the static
     * accessors.
     */
    private static Playlist     currentPlaylist     = null;
    /**
     * loader, expander and cancelled are written on the worker thread and read or changed on the
     * main thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Loader     loader;
    private volatile Expander   expander;
    /**
     * Only ever set to true, in onStartCommand. From then on, every LOAD or EXPAND handled by this
     * instance reports a cancel.
     */
    private volatile boolean    cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written to preferences. Error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio541375_PlaylistManager( ) {
        super("Audio541375_PlaylistManager");
    }

    /**
     * The action and broadcast strings used below start with this prefix. The extra keys use a
     * different one.
     */
    static public String getPrefix() { return "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager."; }

    /**
     * Creates an intent to load a playlist with the given {@link String} filename.
     * 
     * @param {@link Context} context
     * @param {@link String} filename
     * 
     * @return {@link Intent} loadIntent
     */

    static Intent newLoadIntent( final Context context, final String filename )
    {
        final Intent loadIntent = new Intent("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.LOAD", null, context, Audio541375_PlaylistManager.class);

        loadIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", filename );
        // A max age of 0 turns off the staleness check in loadPlaylist, which only tests positive
        // limits.
        loadIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0 );

        return loadIntent;
    }

    /**
     * Returns the current status of the {@link Playlist}.
     * 
     * @param {@link ContextWrapper} contextWrapper
     * 
     * @return {@link PlaylistStatus} status
     */

    static PlaylistStatus readStatus( ContextWrapper      contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Uses the same preferences file and key that putStatus writes.
        SharedPreferences   preferences = contextWrapper.getSharedPreferences( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager", Context.MODE_PRIVATE );
        String              statusValue = null;

        if ( preferences == null ) return status;

        if ( preferences.contains( "STATUS" ) ) 
        {
            statusValue = preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            // An absent key yields UNKNOWN. A stored value has to be the name of an enum constant,
            // or valueOf throws IllegalArgumentException.
            status      = PlaylistStatus.valueOf( statusValue );
        }

        return status;
    }

    /**
     * Loads a {@link Playlist} with the given {@link String} filename and {@link Long} maxAgeMillis.
     * 
     * @param {@link String} filename
     * @param {@link Long} maxAgeMillis
     * 
     * @return {@link Playlist} playlist
     */

    private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) 
    {
        long                    now;

        Playlist                playlist    = null;

        loader = new Loader();
        if ( loader == null ) return playlist;

        try
        {
            // The time is taken before the file is opened, and the loader's timestamp is compared
            // against it.
            now = System.currentTimeMillis();

            loader.open( this, filename );

            // If open leaves the loader cancelled or failed, nothing is read and null is returned;
            // only a failure changes the status.
            if ( !loader.isCancelled() && ( !loader.isFailed() ) )
            {
                long age = now - loader.timestamp;

                // Example: a one-day limit of 86400000 ms and a timestamp two days old give STALE,
                // and null is returned without reading. A timestamp in the future gives a negative
                // age and is treated as stale too.
                if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
                {
                    setStatus( PlaylistStatus.STALE );
                }
                else
                {
                    playlist = loader.readPlaylist( this );

                    setStatus( PlaylistStatus.FRESH );
                    // AudioService receives the playlist before onHandleIntent checks for a
                    // cancel, so it can get a playlist that is later reported as cancelled.
                    AudioService.onPlaylistLoaded( playlist );
                }
            }
            else if ( loader.isFailed() )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        catch( FileNotFoundException fileNotFoundException )
        {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException ioException )
        {
            ioException.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }

    /**
     * Returns the current Playlist.
     * 
     * @return {@link Playlist} currentPlaylist
     */

    static final Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Tests whether this Playlist is being expanded.
     * 
     * @param {@link ContextWrapper} contextWrapper
     * 
     * @return boolean isExpanding
     */

    static final boolean isExpanding( ContextWrapper contextWrapper )
    {
        return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests whether this Playlist is loading.
     * 
     * @param {@link ContextWrapper} contextWrapper
     * 
     * @return boolean isLoading
     */

    static final boolean isLoading( ContextWrapper contextWrapper )
    { 
    	final PlaylistStatus status = readStatus( contextWrapper );
    	return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Tests whether this Playlist is saving.
     * 
     * @param {@link ContextWrapper} contextWrapper
     * 
     * @return boolean isSaving
     */

    static final boolean isSaving( ContextWrapper contextWrapper )
    {
    	final PlaylistStatus status = readStatus( contextWrapper );
    	return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Sets the current Playlist to the given Playlist pPlaylist.
     * 
     * @param {@Link Playlist} pPlaylist
     */

    static final void setCurrentPlaylist( final Playlist pPlaylist )
    {
        currentPlaylist = pPlaylist;
    }

    /**
     * Saves the current Playlist.
     * 
     * @param {@link Playlist} playlist
     * @param {@link String} filename
     */

	private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist, a null filename or an empty filename skips the save and ends in
        // ERROR_SAVING plus an error broadcast.
        if ( playlist != null && filename != null && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            loader = new Loader( playlist );
            if ( loader == null ) return;

            try
            {
                // On an IOException the code falls out of the block to the ERROR_SAVING path
                // below, so exactly one of the saved or error broadcasts is sent.
                loader.save( this, filename );

                setStatus( PlaylistStatus.SAVED );
                broadcastSaved( filename );
                return;
            }
            catch( IOException ioException )
            {
                ioException.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of this Playlist.
     * 
     * @param {@link PlaylistStatus} pStatus
     */

    private void setStatus( final PlaylistStatus pStatus )
    {
        status = pStatus;
        // Writing to preferences as well lets the static readStatus helpers see the status from
        // outside this instance.
        putStatus( "STATUS", pStatus );
    }

    /**
     * Broadcasts that this Playlist has been saved at the given String filename.
     * 
     * @param {@link String} filename
     */

    private void broadcastSaved( String filename )
    {
        final Intent savedIntent = new Intent();

        savedIntent.setAction( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( savedIntent );
    }

    // Stores the given status in the shared preferences under the given key.

    private void putStatus( String key, PlaylistStatus status )
    {
        SharedPreferences preferences   = null;
        SharedPreferences.Editor editor = null;

        preferences = getSharedPreferences( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager", Context.MODE_PRIVATE );
        if ( preferences == null ) return;

        editor = preferences.edit();
        if ( editor == null ) return;

        editor.putString( key, status.name() );
        // commit writes synchronously, so a readStatus call right after this sees the new value.
        editor.commit();

        return;
    }

    // Broadcasts whenever an error occurs.

    private void broadcastError( String filename, String id )
    {
        final Intent errorIntent = new Intent();

        errorIntent.setAction( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) errorIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", filename );
        if ( id != null ) errorIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.PLAYLIST_ID", id );
        broadcastManager.sendBroadcast( errorIntent );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone, and only a load or expansion still in progress is
        // cancelled when the service is destroyed.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning ( ) || loader.isPending ( ) ) )
        {
            loader.state = Loader.LoadState.CANCELLED;
        }

        if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Handles the load, expand and save requests and reports the outcome through local broadcasts.

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if (intent != null) 
        {
            final String   action = intent.getAction();

            if ("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.LOAD".equals(action)) 
            {
                // LOAD path: check the filename, load, then report a cancel, a loaded playlist or
                // a failure, checked in that order.
                setStatus( PlaylistStatus.LOADING );

                final String   filename      = intent.getStringExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME");
                // Without this extra the max age is one day. newLoadIntent always
                // passes 0.
                final long     maxAgeMillis  = intent.getLongExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) 
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                    return;
                }

                // The returned value is null when the playlist is stale, the file is not found,
                // reading fails or open leaves the loader cancelled.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation takes precedence over the result. A cancel flag, a cancelled loader
                // or a cancelled expander reports CANCELLED_LOADING even if a playlist was read.
                if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) 
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if (playlist != null) 
                {
                    final Intent loadedIntent = new Intent();

                    loadedIntent.setAction( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                    loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The shared playlist is replaced only when a load succeeds without a cancel.
                    Audio541375_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", filename );
                    loadedIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

                    broadcastManager.sendBroadcast( loadedIntent );
                } 
                else 
                {
                    final Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Carries whatever status loadPlaylist recorded last, such as STALE or
                    // NOT_FOUND.
                    notLoadedIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.STATUS", status.name() );
                    notLoadedIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", filename );

                    broadcastManager.sendBroadcast( notLoadedIntent );
                }
            }
            // Expand the playlist with a Playlist.Expander instance if a current playlist was previously loaded.
            else if ( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.EXPAND".equals( action ) ) 
            {
                // EXPAND path: the current playlist is rebuilt by an Expander with tracks from
                // four string-array resources named in the intent extras.
                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist  = null;

                if ( Audio541375_PlaylistManager.currentPlaylist == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                // The id is captured first so the cancel and error broadcasts below can name the
                // playlist.
                final String id             = Audio541375_PlaylistManager.currentPlaylist.id;
                final int filesResId        = intent.getIntExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILES_RES_ID", 0 );
                final int titlesResId       = intent.getIntExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.TITLES_RES_ID", 0 );
                final int descriptionsResId = intent.getIntExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                final int typesResId        = intent.getIntExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                final String filename       = intent.getStringExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME" );
                // The save needs both a non-empty filename and the flag. A null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save          = !"".equals( filename ) && intent.getBooleanExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                if ( cancelled ) 
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, currentPlaylist.id );
                    return;
                } 
                else if ( Audio541375_PlaylistManager.currentPlaylist != null )
                {
                    final Resources resources = getResources();

                    if ( resources != null )
                    {
                        // The Expander starts from the current playlist's id and folder and copies
                        // its title, artist and description before the tracks are added and build
                        // runs.
                        expander = new Expander( Audio541375_PlaylistManager.currentPlaylist.id, Audio541375_PlaylistManager.currentPlaylist.folder );

                        if ( expander != null )
                        {
                            final String[] files        = resources.getStringArray( filesResId );
                            final String[] titles       = resources.getStringArray( titlesResId );
                            final String[] descriptions = resources.getStringArray( descriptionsResId );
                            final String[] types        = resources.getStringArray( typesResId );

                            expander.title       = Audio541375_PlaylistManager.currentPlaylist.title;
                            expander.artist      = Audio541375_PlaylistManager.currentPlaylist.artist;
                            expander.description = Audio541375_PlaylistManager.currentPlaylist.description;

                            playlist              = expander.addTracks( files, titles, descriptions, types ).build();
                        }
                    }
                }

                // This check comes before the result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ( expander != null && expander.isCancelled() ) 
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, id );
                    return;
                } 
                else if ( playlist != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );

                    // AudioService is told before the broadcast goes out and before any save
                    // starts.
                    AudioService.onPlaylistExpanded( playlist );

                    if ( playlist != null ) 
                    {
                        final Intent expandedIntent = new Intent();

                        expandedIntent.setAction( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                        expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the shared one, so a later SAVE writes
                        // the expanded version.
                        Audio541375_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

                        broadcastManager.sendBroadcast( expandedIntent );
                    }

                    if ( save ) 
                    {
                        savePlaylist( playlist, filename );
                    }
                } 
                else 
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, id );
                }
            } 
            else if ( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.SAVE".equals( action ) ) 
            {
                setStatus( PlaylistStatus.SAVING );
                // Saves the shared playlist. If no playlist was loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist( Audio541375_PlaylistManager.currentPlaylist, intent.getStringExtra( "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME" ) );
            } 
            else if ( "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.CANCEL".equals(action ) ) 
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // A cancel request is acted on as soon as it arrives, before the queued intents are handled.

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) 
    {
        // onStartCommand runs on the main thread as each intent arrives, so this can reach a
        // loader or expander that the worker thread is busy with.
        if ( intent != null && "com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
        {
            cancelled = true;

            if ( loader  != null ) loader.state = Loader.LoadState.CANCELLED;
            if ( expander != null ) expander.cancel();

            // After flagging the work, the service asks to stop. The CANCEL intent itself is still
            // handed to super and queued, where onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
