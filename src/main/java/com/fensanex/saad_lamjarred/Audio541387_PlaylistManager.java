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
import com.fensanex.saad_lamjarred.Playlist.Loader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist.
 */
public class Audio541387_PlaylistManager extends IntentService
{
	/**
	 * Status is stored in this preferences file so other components can read it through readStatus
	 * without holding a reference to the service.
	 */
	private static final String PLAYLIST_MGR_PREFS = "com.fensanex.saad_lamjarred.Audio541387.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public static String getPrefix()
	{
		// Only actions and broadcasts use this prefix. The extra keys below are spelled out with a
		// different prefix, so receivers must use those exact strings.
		return "com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.";
	}

	/**
	 * Kept static so the playlist outlives each service instance. It is written on the worker
	 * thread and read by callers on other threads.
	 */
	private static Playlist currentPlaylist = null; // May be supplied by calling app or via loader thread
	/**
	 * Volatile because onStartCommand sets these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Loader playlistFile = null;
	private volatile Expander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	// LOAD -------------------------------------------------------------------
	private static final String
		ACTION_LOAD = getPrefix() + "action.LOAD",
		EXTRA_MAX_AGE_MILLISECS = "com.fensanex.saad_lamjarred.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILENAME = "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME",
		BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// SAVE -------------------------------------------------------------------
	private static final String
		ACTION_SAVE = getPrefix() + "action.SAVE",
		BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	// EXPAND -----------------------------------------------------------------
	private static final String
		ACTION_EXPAND = getPrefix() + "action.EXPAND",
		EXTRA_FILES_RES_ID = "com.fensanex.saad_lamjarred.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.fensanex.saad_lamjarred.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.fensanex.saad_lamjarred.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.fensanex.saad_lamjarred.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.fensanex.saad_lamjarred.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// ALL PLAYLIST OPS -------------------------------------------------------
	private static final String
		ACTION_CANCEL = getPrefix() + "action.CANCEL",
		BROADCAST_ERROR = getPrefix() + "broadcast.ERROR",
		EXTRA_STATUS = "com.fensanex.saad_lamjarred.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.fensanex.saad_lamjarred.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Names the worker thread.
	 */
	public Audio541387_PlaylistManager()
	{
		super("Audio541387_PlaylistManager");
	}

	/**
	 * Creates an intent that you can use to load a playlist,
	 * accepting it regardless of its age.
	 *
	 * @param context The Context in which to perform service requests.
	 * @param filename
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio541387_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp. When the extra
		// is missing, the one-day default in onHandleIntent applies instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempt to read the playlist from the given file.<br>
	 * If maxAge is positive and the file's timestamp is more than maxAge msecs
	 * old (or lies in the future), it is considered stale and is not read.
	 * <pre>
	 *    TIMESTAMP			NOW
	 * |------|-----|--------|
	 *
	 * maxAge
	 * |-------------------|
	 *
	 * </pre>
	 * @param filename name of the playlist file to read
	 * @param maxAge maximum age of playlist to accept in msecs
	 * @return Playlist read, or null if stale or error loading
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistFile = new Loader();

		if (playlistFile != null)
		{
			try
			{
				// The time is taken before open, so age counts from the start of the request, not
				// from the end of a slow open.
				long time = System.currentTimeMillis();
				playlistFile.open(Audio541387_PlaylistManager.this, filename);

				// A failed read is recorded as ERROR_LOADING; a cancelled one returns null without
				// changing status, and the caller reports the cancel.
				if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return playlist; // Cancelled or failed

				// Do not accept file if timestamp more than maxAge msecs old
				long age = time - playlistFile.timestamp;

				// A negative age is a timestamp in the future and is rejected. For example, with
				// maxAge 86400000 and a file 90000000 ms old, the file is STALE and nothing is
				// read.
				if (maxAge <= 0 || age >= 0 && age <= maxAge)
				{
					playlist = playlistFile.readPlaylist(Audio541387_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read status from shared preferences, even across sessions.
	 *
	 * @param context
	 * @return playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Default playlist status
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
			context.getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);

		// The stored string must be a PlaylistStatus constant name, because valueOf accepts
		// nothing else.
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS))
		{
			// Read playlist status from stored preference
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(
				PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Update currentPlaylist.
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist to the given file.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename is reported as ERROR_SAVING without touching any file.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Loader(playlist);

			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(Audio541387_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Records the status in memory and in shared preferences.
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		storeStatus(PREFS_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Store a status value in shared preferences. This applies beyond sessions.
	 *
	 * @param prefKey
	 * @param value
	 */
	private void storeStatus(String prefKey, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences =
			this.getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(prefKey, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error. Filename and playlist id
	 * are only added when not null.
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @param context
	 * @return whether the playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether the playlist manager is loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether the playlist manager is busy saving or expanding a playlist
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any unfinished load (but not a save) and any running expansion.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only a loader that is running or pending is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
			(playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())))
		{
			playlistFile.state = LoadState.CANCELLED;
		}

		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Status is persisted before any work, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename	= intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The flag is checked as well as loader and expander state, because a cancel can
				// arrive from onStartCommand at any point during the load.
				if (cancelled ||
					playlistFile != null && playlistFile.isCancelled() ||
					playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist covers stale, not found and load errors. The status extra tells
				// the receiver which one occurred.
				if (playlist == null)
				{
					// Notify activity that no playlist could be loaded via a Broadcast
					Intent notReadyIntent = new Intent();
					notReadyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notReadyIntent.putExtra(EXTRA_STATUS, status.name());
					notReadyIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notReadyIntent);
					return;
				}

				if (playlist != null)
				{
					// Notify activity that a new playlist is available via a Broadcast
					Intent finishedIntent = new Intent();
					finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only after a successful load.
					currentPlaylist = playlist;
					finishedIntent.putExtra(EXTRA_FILENAME, filename);
					finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(finishedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local snapshot shadows the static field, so a setCurrentPlaylist call
				// during expansion does not change the playlist being expanded.
				Playlist currentPlaylist = Audio541387_PlaylistManager.currentPlaylist;

				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = currentPlaylist.id;
				// A missing extra yields id 0, which is not a resource id. Callers need to supply
				// all four arrays.
				int filesResourceId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename	= intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// A null filename passes this test, so saving may be requested with no filename.
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						playlistExpander = new Expander(currentPlaylist.id,
															currentPlaylist.folder);

						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions =
								resources.getStringArray(descriptionsResourceId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResourceId);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.artwork = currentPlaylist.artwork;
							playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Hand the playlist that was expanded over to AudioService
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						// Notify activity that a new playlist is available via a Broadcast
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist becomes the expanded one only after expansion
						// succeeded and was not cancelled.
						Audio541387_PlaylistManager.currentPlaylist = playlist;
						finishedIntent.putExtra(EXTRA_PLAYLIST_ID,
												playlist.id);
						broadcaster.sendBroadcast(finishedIntent);
					}

					// The save runs after the expanded broadcast, so the final status becomes
					// SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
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
				// SAVING is set before the filename is read, so isBusy is true from the start of
				// the request.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio541387_PlaylistManager.currentPlaylist;
				String filename	= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here - see onStartCommand() for implementation
			}
		}
	}

	/**
	 * Handles cancellation immediately, before the intent is queued.
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return result of the default implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Cancellation is handled here on the main thread because a queued CANCEL would run
			// only after the current work had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = LoadState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any running expansion and any
				// unfinished load.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
