/*
 * Runs an audio track list screen: it shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService, and keeps per-track cache states in line with AudioCacheService through
 * CacheSyncTask. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio541387_PlaylistManager through service intents whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers; onStop saves an expandable list and undoes the bindings and
 * registrations. Player and list state are reconciled when the service connects, when a list
 * arrives and when a player broadcast reports a change. Shuffle and repeat modes persist in a
 * named preferences file, and the scroll row in the activity's own preferences. Row context menus
 * set a track as ringtone, notification or alarm after permission steps, share it, manage its
 * cached copy, or open a track info dialog filled by background tasks.
 */
package com.fensanex.saad_lamjarred;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio541387 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnRowSelectedListener, AudioListAdapter.OnRowContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Background color for the music controls bar, stored by onToolbarSwatchReady only when it
     * receives a primary color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the state broadcasts compare it with the no_track string to decide
     * whether to overwrite the title, and it survives recreation under "StatusText".
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound it; every use null-checks it first.
     */
    private AudioService audioService;
    /**
     * This receiver and the two below are null while unregistered. onStart creates and registers
     * each one only if it is null, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart, becomes true on connect and false on
     * disconnect or onStop; onStop unbinds cacheConnection only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop; it reads the playlist and
     * both services through its owner field.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; prepareDialog and
     * onSaveInstanceState look up its children, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the view
     * while the dialog shows, onCreate restores it with default 0, and prepareDialog reapplies it
     * after filling the text.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the info dialog and are saved and restored one by one. fillTrackInfo
     * always sets artist, album and year to an empty string, so prepareDialog hides those three
     * sections for any info that fillTrackInfo produces.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way, set before showDialog(3). A non-null value is saved as
     * the "GettingTrackInfo" parcelable, which onCreate reads back to learn that a lookup was
     * running; showTrackInfo clears it once the info is shown.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog, or onDestroy, can cancel it
     * with interruption.
     */
    AsyncTask pendingTask;
    /**
     * hasNewHtml compares this with a live stream's uri; the value persists under the key
     * "LastBad7Html". volatile makes writes visible across threads.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays can be expanded. The list then
     * goes through the playlist manager, is saved in onStop, and is reloaded or expanded again in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected, whichever first sees both a playlist and a service, consumes it and may
     * start track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when refreshing is not offered;
     * showRefreshAction expands its action view as a progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the indicator then; it also survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is, or should be, on screen. prepareDialog fills the dialog only when
     * this is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. onServiceConnected may replace it with the service's copy when both
     * share an id, so both sides then work on one object.
     */
    private Playlist playlist;
    private AudioCacheInterface cacheInterface;
    /**
     * The view fields below are found lazily with findViewById on first use; onStop nulls
     * titleView and seekBar so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the resource id of the app name has not been looked up yet; onCreate fills it once.
     */
    int appNameResId = -1;
    /**
     * -1 means no request is pending. pendingPermissionIndex holds a row index, not a ringtone
     * type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Both tints keep this starting value until applyToolbarColors assigns them; the controls and
     * the mode indicators read them when they are drawn.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
     * onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These five switches start true and are not changed in this class. The first four gate the
     * row context menu entries and their handlers; the last gates the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility for the blinking time label: true shows it on the next tick, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so its posts run on the main thread; showTrackInfo and
     * prepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to play once the playlist and the service are both ready, taken from the launch intent's
     * "AutoPlayTrack" extra; -1 means none. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it pulls the service object from the binder, shares
     * the playlist with it, and runs any auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceRef; the checks below allow it
            // to be null.
            Audio541387.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio541387.this.serviceBound = true;
            // The UI is refreshed first, so the seek bar, title and buttons match the service
            // before the blinking and playlist steps run.
            Audio541387.this.refreshPlaybackUi();
            // If this list is paused, the current time starts blinking, as it would on a Paused
            // broadcast.
            if (Audio541387.this.audioService != null && Audio541387.this.isPlayingThisPlaylist() && Audio541387.this.audioService.getState() == AudioService.State.Paused) {
                Audio541387.this.startBlinking();
            }
            if (Audio541387.this.playlist != null && Audio541387.this.audioService != null) {
                Playlist serviceCopy = Audio541387.this.audioService.getPlaylist();
                // A non-empty service list with the same id is adopted in place of ours, so the
                // index and state are shared. A null or empty service list receives ours. A
                // non-empty list with another id is left alone, so playback of another screen's
                // list is not disturbed.
                if (serviceCopy != null && serviceCopy.size() != 0) {
                    if (Audio541387.this.playlist.hasSameId(serviceCopy)) {
                        Audio541387.this.playlist = serviceCopy;
                        // On this hand-over the service is set to playerType 0 with resume
                        // disabled, as playTrackAt also does.
                        Audio541387.this.audioService.playerType = 0;
                        Audio541387.this.audioService.setResumeEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio541387.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCopy);
                        }
                    }
                } else {
                    Audio541387.this.audioService.setPlaylist(Audio541387.this.playlist);
                    Audio541387.this.audioService.playerType = 0;
                    Audio541387.this.audioService.setResumeEnabled(false);
                }
                // An explicit track wins over the plain auto-play. Launched with AutoPlayTrack 3,
                // track 3 plays and both flags are cleared; without that extra, a pending
                // auto-play starts track 0.
                if (Audio541387.this.autoPlayTrack >= 0) {
                    Audio541387.this.playTrackAt(Audio541387.this.autoPlayTrack);
                    Audio541387.this.autoPlayTrack = -1;
                    Audio541387.this.autoPlayPending = false;
                } else if (Audio541387.this.autoPlayPending) {
                    Audio541387.this.playTrackAt(0);
                    Audio541387.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn last, so they show the stored modes even when the
            // playlist steps were skipped.
            Audio541387.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference.
            Audio541387.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Connecting selects the cache file, merges this screen's
     * entries into it and then starts CacheSyncTask, which needs the service to do anything.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio541387.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio541387.this.cacheServiceBound = true;
            // switchCache runs before loadAndMerge, so the merge is applied to the cache just
            // selected.
            Audio541387.this.audioCacheService.switchCache("audio_cache.dat");
            Audio541387.this.audioCacheService.loadAndMerge("Audio541387_cache.dat");
            // A new task is created for each connection because an AsyncTask instance can run only
            // once; owner is set before execute because doInBackground reads it.
            Audio541387.this.syncTask = new CacheSyncTask();
            Audio541387.this.syncTask.owner = Audio541387.this;
            Audio541387.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheInterface is dropped together with the flag, while audioCacheService keeps its
            // reference.
            Audio541387.this.cacheServiceBound = false;
            Audio541387.this.cacheInterface = null;
        }
    };
    // Toggles the current time label to make it blink while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio541387.this.currentTimeView != null) {
                // Each tick flips the label between VISIBLE and INVISIBLE. INVISIBLE keeps
                // the label's space, so the controls do not shift while it blinks.
                if (Audio541387.this.blinkVisible) {
                    Audio541387.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio541387.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio541387.this.blinkVisible = !Audio541387.this.blinkVisible;
            }
        }
    });
    /**
     * Seek bar poller. Each run copies the service position to the bar and the label, then posts
     * itself one second later only while the service is playing, so it stops on its own after a
     * pause or stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio541387.this.audioService != null && Audio541387.this.seekBar != null) {
                int position = Audio541387.this.audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position; the bar receives -1 as is and the
                // label shows 0:00.
                if (position != -1) {
                    Audio541387.this.seekBar.setProgress(position);
                    Audio541387.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio541387.this.seekBar.setProgress(position);
                    Audio541387.this.setCurrentTime("0:00");
                }
                if (Audio541387.this.audioService.isPlaying()) {
                    Audio541387.this.seekBar.postDelayed(Audio541387.this.seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. An empty title falls back to the bare uri. Otherwise the
     * text is the title, then any non-empty album, artist and year, in that order, inside one pair
     * of parentheses joined by ", ", then the uri when hasPublicUri. Example: title Song, no
     * album, artist A and year 1999 give "Song (A, 1999)". The result is wrapped in the
     * listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String nowPlayingTextFromItem = audioItem.uri;
                if (nowPlayingTextFromItem != null && nowPlayingTextFromItem.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                nowPlayingText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String source = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasSource = source != null && source.length() > 0;
                // The parentheses are added only when at least one of the three parts is
                // non-empty; the nested branches put the ", " separator only between parts that
                // are present.
                if (hasAlbum || hasArtist || hasSource) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasSource) {
                            nowPlayingText = nowPlayingText + ", " + source;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasSource) {
                            nowPlayingText = nowPlayingText + ", " + source;
                        }
                    } else if (hasSource) {
                        nowPlayingText = nowPlayingText + source;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // The uri is appended after a space only when hasPublicUri is true, so uris that
                // are not public stay out of the shared text.
                if (audioItem.hasPublicUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * requestType is 1, 2 or 3 for the ringtone, notification and alarm menu groups; index is the
     * row index of the track. Both values are
     * stored first, because the actual set happens later in onRequestPermissionsResult or
     * onActivityResult.
     */
    private void requestSetAs(int requestType, int index) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionIndex = index;
        // A result other than PERMISSION_GRANTED means storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the screen explains first with its
            // own dialog and asks for the permission only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored request type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio541387.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio541387.this.pendingPermissionRequest);
                                return;
                            // showConfirmDialog hands this same listener to the cancel button, so
                            // a cancel press arrives here and clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio541387.this.pendingPermissionRequest = -1;
                                Audio541387.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio541387.this.pendingPermissionRequest = -1;
                        Audio541387.this.pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears directly and its answer
                // comes back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission is already granted: the menu group maps 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM. The work runs now, so the pending values are
            // cleared at once.
            switch (requestType) {
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks Audio541387_PlaylistManager to load the saved JSON list if it is no older than the
     * given age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second makes PlaylistManagerReceiver expand the list from the resource arrays.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent serviceIntent = new Intent("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.action.LOAD", null, this, Audio541387_PlaylistManager.class);
        serviceIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", "Audio541387_playlist.json");
        serviceIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Fills the info fields from an item and optional stream metadata. With a non-empty song
     * title, item title Radio and song X give Radio, a blank line, then X. With metadata, the
     * stream section has five lines: online or offline (a non-zero streamStatus means online),
     * current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem itemToUse, TrackMetadata metadata) {
        String shoutcastTextToUse;
        // The comparison with TrackMetadata.empty() is by reference, so only that shared object,
        // or null, counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? itemToUse.title + separator + separator + metadata.getSongTitle() : itemToUse.title;
            shoutcastTextToUse = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = itemToUse.title;
            shoutcastTextToUse = "";
        }
        this.trackInfoShoutcast = shoutcastTextToUse;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = itemToUse.description;
    }

    /**
     * Called with the finished lookup result. The pending task and item are cleared at once, so a
     * state save no longer records the lookup. The dialog swap is posted to the handler so it runs
     * on the main thread.
     */
    private void showTrackInfo(final AudioItem itemToUse, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a fresh one for the next lookup.
                    Audio541387.this.removeDialog(3);
                    Audio541387.this.fillTrackInfo(itemToUse, metadata);
                    Audio541387.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), because prepareDialog
                    // fills the views only while it is true.
                    Audio541387.this.showingTrackInfo = true;
                    Audio541387.this.showDialog(2);
                    Audio541387.this.hasNewHtml(itemToUse.uri);
                }
            });
        }
    }

    /**
     * The Audio541387 track info listeners and runnables reach the activity through these four.
     */
    static void showTrackInfo(Audio541387 activity, AudioItem itemToUse, TrackMetadata metadata) {
        activity.showTrackInfo(itemToUse, metadata);
    }

    /**
     * Drops the running info task and the pending item, so a save no longer records the load.
     */
    static void resetTrackInfo(Audio541387 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * A new track opens the info dialog at the top.
     */
    static void prepareTrackInfoDialog(Audio541387 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Refills the info dialog's views from the fields, as onPrepareDialog(2) does. Nothing happens
     * before dialog 2 was created.
     */
    static void updateTrackInfoViews(Audio541387 activity) {
        activity.prepareDialog(2);
    }

    /**
     * Tints the shuffle indicator: SHUFFLE gets primaryColor on whatever icon is set, while every
     * other mode resets the icon and uses secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's copy, redraws the
     * indicator, stores the mode, and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlistCopy = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = mode;
            // The service's copy is shuffled only when its order differs from ours, or when ours
            // is null. A service list in the same order as ours, for example the very list adopted
            // in onServiceConnected, is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !playlistCopy.hasSameOrder(this.playlist) : true) {
                    playlistCopy.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences storage = getPrefs();
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                // The enum name is stored so loadShuffleMode can read it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Toasts appear only for the indicator taps; the options menu passes null.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon with secondaryColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on this list, redraws the indicator, and stores
     * the mode name for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences storage = getPrefs();
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so each caller's listener tells them apart by
     * the which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible, the other gone. Pause shows only while playing
     * this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;
        // Pause shows only if the caller reports playing and the service holds a list with this
        // list's id.
        if (playing && isPlayingThisPlaylist()) {
            showPauseButton = true;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service turns the name into a path and the file system decides.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastHtml; while lastHtml is null, any non-null uri
     * counts as new.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(this.lastHtml);
    }

    /**
     * Stores the pending request, explains it, and on OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult(50) resumes through requestSetAs if
     * the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fensanex.saad_lamjarred"));
                        Audio541387.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio541387.this.pendingPermissionRequest = -1;
                        Audio541387.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio541387.this.pendingPermissionRequest = -1;
                Audio541387.this.pendingPermissionIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist incomingPlaylist) {
        if (this.audioService != null && incomingPlaylist != null) {
            Playlist playlistCopy = this.audioService.getPlaylist();
            if (playlistCopy != null) {
                Playlist.ensureInitialized();
                // When the service's list equals ours, the index step is skipped and only the
                // state is copied. When it differs and has another id, the method returns and the
                // service keeps its own list.
                if (!playlistCopy.isEqualTo(this.playlist)) {
                    if (!playlistCopy.hasSameId(incomingPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is the
                    // one the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by uri. Example: if the playing item
                    // sits at row 2 in the new list, row 2 becomes current even though the old
                    // index was 5.
                    int currentTrack = playlistCopy.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(playlistCopy.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = incomingPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = incomingPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (incomingPlaylist.isValidIndex(currentTrack)) {
                        incomingPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's player state, so the rows can show what is
                // playing.
                incomingPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no list at all; it then receives the new one.
            this.audioService.setPlaylist(incomingPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are dropped; the Toast is made once with empty text and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the two tint colors and paints the controls. -1 means the primary is derived from the
     * toolbar theme's primary text color; when that theme attribute is missing, primaryColor keeps
     * its old value. The secondary starts equal to the primary and comes from the theme's
     * secondary text color when the theme exists.
     */
    private void applyToolbarColors(int desiredColor) {
        int toolbarTheme;
        if (desiredColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                desiredColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = desiredColor;
            }
        } else {
            this.primaryColor = desiredColor;
        }
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Play, pause, the title, both times and the skip buttons take the primary color. The two
        // mode indicators take the secondary color until updateShuffleIndicator and
        // updateRepeatIndicator tint them by mode.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Hands one row to SetRingtoneService. The checks run in this order: external storage mounted,
     * a playlist present, a valid row with an item, not a live stream, and a phone radio for
     * ringtones. Each failure shows a long toast naming the problem and stops.
     */
    private void setTrackAs(int index, int audioSetType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(audioSetType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm
                    // sounds are allowed on devices without one.
                    if (!isTelephonyAvailable() && audioSetType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type; its answer comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fensanex.saad_lamjarred.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fensanex.saad_lamjarred.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_TYPE", audioSetType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(audioSetType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The current index is set on this list first, even if playback is
     * then skipped. Playback needs an item at that row in the adapter and a service. The list is
     * handed over, then the play action is sent with TRACK_INDEX.
     */
    private void playTrackAt(int clickIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(clickIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(clickIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setResumeEnabled(false);
            Intent tempIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            tempIntent.putExtra("com.fensanex.saad_lamjarred.extra.TRACK_INDEX", clickIndex);
            startService(tempIntent);
            // titleView is dropped so the next setTrackTitle looks the view up again.
            this.titleView = null;
            // If the service is not yet connected, the same intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(tempIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Localized name of a ringtone type for the toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int audioSetType) {
        switch (audioSetType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + audioSetType);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is not lost
     * across recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the list from the track resource arrays and then save it
     * to the JSON file. The builder carries only the folder, the modes and the owner class;
     * setCurrentPlaylist hands it to the manager before the intent is sent. The refresh indicator
     * runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio541387_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.folder = "Audio541387/playlist_3";
        playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio541387_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541387_track_files);
        expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541387_track_titles);
        expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541387_track_descriptions);
        expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541387_track_types);
        expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", "Audio541387_playlist.json");
        expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use and swapping the list
     * afterwards, then restores the saved scroll. It also runs a waiting auto-play when the
     * playlist and the service both exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio541387));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean alreadyPlayingThisPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on another list;
                // a service that is playing anything, or is paused on this list, is left alone.
                // The explicit track request is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !alreadyPlayingThisPlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing is waiting, so the method returns early.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean alreadyPlayingThisPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !alreadyPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The modes live in this named file (MODE_PRIVATE). The scroll row and track position use
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fensanex.saad_lamjarred.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: stored preference, this list, the service, then OFF. loadRepeatMode yields OFF when
     * nothing was stored, so the later steps run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loaded = loadRepeatMode();
        if (loaded != null) {
            return loaded;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default, so the later steps run
     * only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loaded = loadShuffleMode();
        if (loaded != null) {
            return loaded;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loaded = null;
        SharedPreferences storage = getPrefs();
        if (storage != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // setRepeatMode stores only names.
            loaded = Playlist.RepeatMode.valueOf(storage.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return loaded;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loaded = null;
        SharedPreferences storage = getPrefs();
        if (storage != null) {
            loaded = Playlist.ShuffleMode.valueOf(storage.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return loaded;
    }

    /**
     * Scrolls to the row stored under "listIndex" by saveScrollPosition, or to row 0 at the top
     * when nothing was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstTrack = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstTrack);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus this list's
     * player state and current index. It runs on pause and before a refresh.
     */
    private void saveScrollPosition() {
        LinearLayoutManager layout = this.layoutManager;
        if (layout != null) {
            int index = layout.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the bar and the label back to the start; the bar is looked up first if it is not cached
     * yet.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Matches by playlist id, so the service's own copy of this list counts as this list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the system-settings permission needs no runtime grant, so the method
     * reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; PHONE_TYPE_NONE does not.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Only Environment.MEDIA_MOUNTED passes; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress sign. Without a menu yet,
     * progressPending asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the indicator if a menu exists and drops any waiting request.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Brings the player bar in line with the service. When the service holds this list, the bar is
     * enabled; if the service is also prepared, duration, position, times and title are copied,
     * and the poller starts while playing. Otherwise everything returns to the idle state with the
     * no_track title. seekBar is looked up again on every call.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when no view is cached yet,
                    // no text is stored, or the stored text is the no_track placeholder, so text
                    // set by a state broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String textToShow = "0:00";
                    int currentTime = this.audioService.getCurrentPosition();
                    // -1 from the service means there is no position yet; the bar then shows 0 and
                    // the label 0:00.
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        textToShow = TimeFormatter.format(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(textToShow);
                    int totalDuration = this.audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                    // While playing, the poller takes over the per-second updates.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks only while the service plays this list; the label follows the
                // thumb in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && Audio541387.this.audioService != null) {
                            if (Audio541387.this.isPlayingThisPlaylist()) {
                                Audio541387.this.audioService.seekTo(position);
                            }
                            Audio541387.this.setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled and at zero, play is shown, both times read 0:00,
            // the title is no_track, blinking stops with the label made visible, and the rows are
            // redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes to the same file name that loadPlaylist reads, with the list handed over through
     * setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.action.SAVE", null, this, Audio541387_PlaylistManager.class);
        serviceIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", "Audio541387_playlist.json");
        Audio541387_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Both indicators follow the stored modes, which getShuffleMode and getRepeatMode read first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The blinker can stop while the label is INVISIBLE, so the label is made visible again;
     * nothing happens before the label has been found.
     */
    private void resetBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRowSelected(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the row actions. Each entry's item id is the row index, which onContextItemSelected
     * reads back with getItemId, and its group id selects the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The info entry is added only for a non-null item, and the
     * ringtone entry only when a phone radio is available.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when the write-settings screen is opened. If the permission is now
        // granted and a request is waiting, requestSetAs runs again and may still ask for storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                    requestSetAs(this.pendingPermissionRequest, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service and starts its current row, or row 0
                    // when there is no list; the index may be -1 when the list has no current row.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent tempIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    tempIntent.putExtra("com.fensanex.saad_lamjarred.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    tempIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
                    startService(tempIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                // While this list is playing, prev and next go to the service. Otherwise only this
                // list's current row moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs the chosen row action. The item id carries the row index and the group id the action;
     * -1 or an unknown group goes to the superclass. Groups 1 to 3 need write-settings and then
     * storage permission. Every handled group returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Without write-settings permission, the request goes through the settings screen
                // and resumes in onActivityResult; with it, requestSetAs checks storage permission
                // next.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem clickedItem = this.playlist.getItem(index);
                        if (clickedItem != null) {
                            String nowPlayingText = describeItem(clickedItem);
                            // If the text is empty, the share names the app instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // Info lookup: the item is stored before showDialog(3), because onPrepareDialog(3)
                // starts the task for pendingItem.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        this.pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Download and play, for remote items that are not live streams only. The play
                    // intent is wrapped in a PendingIntent with a fresh request code from
                    // IdGenerator, so it is not merged with earlier ones, and it carries a
                    // PendingIntent that reloads this screen's JSON list. The cache service fires
                    // the play intent after downloading; it is called directly when bound and
                    // started by intent otherwise.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fensanex.saad_lamjarred.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fensanex.saad_lamjarred.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYLIST_MANAGER_PREFIX", Audio541387_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fensanex.saad_lamjarred.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio541387_PlaylistManager.createLoadIntent(this, "Audio541387_playlist.json");
                        playIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fensanex.saad_lamjarred.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Download only, with the same item rule. A bound cache service queues it;
                    // otherwise an intent starts the service with AUTOPLAY false.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.fensanex.saad_lamjarred.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Both groups simply play the row.
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service holds this list and the row is its
                // current one.
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setResumeEnabled(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setResumeEnabled(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // Restart. For the playing row, the service seeks to 0 and the saved progress goes
                // to 0; for any other row, only the saved progress is reset, which needs the cache
                // service. The rows are redrawn only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file, through the bound cache service or otherwise by a
                // DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.fensanex.saad_lamjarred.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            return true;
                        }
                        this.audioCacheService.deleteCached(audioItem.uri);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The music controls stub has to be inflated before the buttons are looked up, since they live
     * in its layout. setInflatedId(View.NO_ID) keeps the id of the inflated layout's root.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fromNotification;
        super.onCreate(savedInstanceState);
        // Fetched here because onStart registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio541387_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize it, which saves layout
        // passes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the info dialog fields, the title text and the refresh flags. A saved
        // pendingItem means a lookup was running, which makes the load below use max age 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row to start; fromNotification suppresses the plain
            // auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A recreation, or a launch from a notification, leaves the current playback alone.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is idle, an expandable list is loaded from the JSON file and a fixed list
        // is built right here from the resource arrays. If it is still loading, the result arrives
        // by broadcast, and only the flags and the indicator are set up.
        if (!Audio541387_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio541387_track_types, R.array.Audio541387_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is one day; 0 is passed while track info is shown or loading.
                loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed list is built synchronously, so refreshList can show it at once.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.folder = "Audio541387/playlist_3";
                Playlist.Builder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio541387_track_files, R.array.Audio541387_track_titles, R.array.Audio541387_track_descriptions, R.array.Audio541387_track_types);
                resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the saved flags are kept; on a fresh launch they are computed from the
            // arrays.
            if (savedInstanceState == null) {
                this.needRefresh = Playlist.isExpandable(this, R.array.Audio541387_track_types, R.array.Audio541387_track_files);
                this.playlistExpandable = this.needRefresh;
            }
            if (Audio541387_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info dialog and 3 the indeterminate progress
     * dialog shown while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later prepare or state save
                // treats the dialog as closed.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio541387.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio541387.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task with
                        // interruption and forgets the item; removeDialog drops the cached
                        // instance. With no task running, nothing is reset.
                        if (Audio541387.this.pendingTask != null) {
                            Audio541387.this.pendingTask.cancel(true);
                            Audio541387.this.pendingTask = null;
                            Audio541387.this.pendingItem = null;
                            Audio541387.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only while refreshing is possible. Progress requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item stays in the action bar as an icon; otherwise it is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // When the delayed load fires, the banner is loaded again into the content ad layout.
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled with interruption, and the service reference is
        // dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The repeat choices need a playlist and otherwise fall through to
     * the superclass; the shuffle choices also reach the superclass after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current row, or shows a toast when there is none.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list, so
                // refreshList can restore it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                // Share text. With a prepared service, it is listening_to with the now-playing
                // text, unless that text is empty or no_track, plus the current item's uri when it
                // is public. Otherwise it is describeItem of this list's current row. An empty
                // result falls back to the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String titleText = this.audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll, the player state and the current row each time the screen leaves the
        // foreground.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * For id 2, copies the info fields into the dialog, hiding the heading, line and text of each
     * empty section. For id 3, starts the info lookup for pendingItem, or removes the progress
     * dialog when there is none.
     */
    private void prepareDialog(int id) {
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text.
                    titleTextView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable after setText, so it
                        // runs on a later pass than the text change. It sits in the description
                        // branch, so a dialog without a description keeps its current scroll.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio541387.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem itemToUse = this.pendingItem;
            if (itemToUse != null) {
                // Live streams: a uri that differs from lastHtml starts AssetMetadataTask;
                // otherwise the info is shown at once with empty metadata.
                if (itemToUse.trackType.isLiveStream()) {
                    if (hasNewHtml(itemToUse.uri)) {
                        this.pendingItem = itemToUse;
                        AssetMetadataTask task = new AssetMetadataTask(new Audio541387MetadataListener(this, itemToUse));
                        this.pendingTask = task;
                        task.execute(itemToUse.uri);
                        return;
                    }
                    showTrackInfo(itemToUse, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = itemToUse;
                TrackInfoCallback listener = new Audio541387TrackInfoListener(this, itemToUse);
                // Packaged assets are read from the playlist folder. Folder Audio541387/playlist_3
                // and uri a.mp3 give Audio541387/playlist_3/a.mp3; an empty or null folder uses
                // the uri alone.
                if (itemToUse.isAsset()) {
                    AudioFileTrackInfoTask assetTask = new AudioFileTrackInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = itemToUse.uri;
                        String assetDirectory = this.playlist.folder;
                        String path = assetDirectory != null && !"".equals(assetDirectory) ? assetDirectory + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio541387.this.showTrackInfo(itemToUse, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched remotely by its uri.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(itemToUse.uri);
                return;
            }
            // Without a pending item there is nothing to load, so the progress dialog is removed
            // in a posted runnable.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio541387.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the stored modes.
     * ONE_TRACK and ALL_TRACKS have their own entries; any other repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null && (item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
                item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (!(repeatItem == null || repeatItem.getSubMenu() == null)) {
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
            }
            MenuItem menuItem = repeatItem.getSubMenu().findItem(id);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes 1, 2 and 3 come from requestSetAs and map to ringtone types 1, 2 and 4.
     * pendingPermissionIndex holds the row index. The pending state is cleared for every code,
     * including ones handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart: EXPANDED status expands it again, SAVED
        // status reloads it with a one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio541387_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise it is not
        // saved, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so the value follows the stored setting every time the screen
        // starts.
        this.streamMode = PodcastPreferences.getPlayerMode(this);
        // Binds AudioService with the START action, at most once per start; bindRequested blocks a
        // second bind until onStop.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent tempIntent = new Intent("com.fensanex.saad_lamjarred.audio.action.START", null, this, AudioService.class);
            tempIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
            bindService(tempIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result becomes the flag, so a failed bind is retried on the next start.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent("com.fensanex.saad_lamjarred.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and errors.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.saad_lamjarred.broadcast.STATE_CHANGED");
            filter.addAction("com.fensanex.saad_lamjarred.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fensanex.saad_lamjarred.broadcast.POSITION_CHANGED");
            filter.addAction("com.fensanex.saad_lamjarred.broadcast.TRACK_CHANGED");
            filter.addAction("com.fensanex.saad_lamjarred.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fensanex.saad_lamjarred.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneServiceReceiver = new SetRingtoneReceiver();
            if (this.ringtoneServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneServiceReceiver, filter);
            }
        }
        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and errors.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The UI is synced now. If the service is not connected yet, it shows the idle state until
        // onServiceConnected refreshes it again.
        refreshPlaybackUi();
    }

    /**
     * The list is saved unless a save is already running. The sync task is cancelled, the services
     * unbound and all receivers unregistered. The cached views are cleared so the next refresh
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // No save is queued while the manager is busy.
        if (this.playlistExpandable && !Audio541387_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinds whenever a bind was requested, even if onServiceConnected never ran.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneServiceReceiver);
            this.ringtoneServiceReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped and the refresh indicator is hidden; later uses look the
        // views up again.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means there is no primary swatch, so the control bar keeps its background. The
        // secondary is passed on, and -1 there means the tints are derived from the theme.
        if (primary != -1) {
            this.toolbarColor = primary;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fensanex.saad_lamjarred.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both install the manager's
     * current list with the stored modes and share it with the service; LOADED also saves it,
     * refreshes the player bar and restarts blinking, and EXPANDED hides the refresh indicator.
     * NOT_LOADED triggers an expansion, and an ERROR carrying status ERROR_EXPANDING hides the
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no list, or
                // has one with the old list's id. Example: if the service plays this screen's old
                // list, it receives the new list directly after the reload.
                boolean restarted = Audio541387.this.audioService != null && (Audio541387.this.audioService.getPlaylist() == null || Audio541387.this.audioService.getPlaylist().hasSameId(Audio541387.this.playlist));
                // The modes are read before the swap, so the new list keeps the modes already in
                // use.
                Playlist.RepeatMode previousRepeatMode = Audio541387.this.getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = Audio541387.this.getShuffleMode();
                Playlist newPlaylist = Audio541387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio541387.this.playlist = newPlaylist;
                    Audio541387.this.playlist.repeatMode = previousRepeatMode;
                    Audio541387.this.playlist.shuffleMode = previousShuffleMode;
                    Audio541387.this.syncServicePlaylist(Audio541387.this.playlist);
                    Audio541387.this.refreshList();
                    Audio541387.this.updateModeIndicators();
                    // The loaded list is saved back to the JSON file at once.
                    Audio541387.this.savePlaylist();
                    if (restarted) {
                        Audio541387.this.audioService.setPlaylist(Audio541387.this.playlist);
                        Audio541387.this.audioService.playerType = 0;
                    }
                    Audio541387.this.refreshPlaybackUi();
                    if (Audio541387.this.audioService != null && Audio541387.this.isPlayingThisPlaylist() && Audio541387.this.audioService.getState() == AudioService.State.Paused) {
                        Audio541387.this.startBlinking();
                    }
                }
            } else if ("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio541387.this.expandPlaylist();
            } else if ("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restarted = Audio541387.this.audioService != null && (Audio541387.this.audioService.getPlaylist() == null || Audio541387.this.audioService.getPlaylist().hasSameId(Audio541387.this.playlist));
                Playlist.RepeatMode previousRepeatMode = Audio541387.this.getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = Audio541387.this.getShuffleMode();
                Playlist newPlaylist = Audio541387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio541387.this.playlist = newPlaylist;
                    Audio541387.this.playlist.repeatMode = previousRepeatMode;
                    Audio541387.this.playlist.shuffleMode = previousShuffleMode;
                    Audio541387.this.syncServicePlaylist(Audio541387.this.playlist);
                    Audio541387.this.refreshList();
                    Audio541387.this.updateModeIndicators();
                    if (restarted) {
                        Audio541387.this.audioService.setPlaylist(Audio541387.this.playlist);
                        Audio541387.this.audioService.playerType = 0;
                    }
                }
                Audio541387.this.hideRefreshAction();
            } else if (!"com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(name)) {
                        case ERROR_EXPANDING:
                            Audio541387.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player broadcasts, but only while the service holds this list; all other
     * broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio541387.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fensanex.saad_lamjarred.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.STATE");
                intent.getIntExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed bar; Stopped resets
                // the bar and blanks a real title; Playing resyncs everything; Paused shows play
                // and makes the time blink. The rows are redrawn after any state.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (Audio541387.this.audioService != null) {
                            Audio541387.this.setTrackTitle(Audio541387.this.audioService.getNowPlayingText());
                        }
                        Audio541387.this.updatePlayPauseButtons(true);
                        Audio541387.this.resetBlinker();
                        if (Audio541387.this.seekBar != null) {
                            Audio541387.this.seekBar.setProgress(0);
                        }
                        Audio541387.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio541387.this.resetSeekBar();
                        Audio541387.this.updatePlayPauseButtons(false);
                        Audio541387.this.resetBlinker();
                        // The no_track placeholder is kept; any other title is blanked on stop.
                        if (Audio541387.this.statusText != null && !Audio541387.this.statusText.equals(Audio541387.this.getString(R.string.no_track))) {
                            Audio541387.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio541387.this.refreshPlaybackUi();
                        Audio541387.this.updatePlayPauseButtons(true);
                        Audio541387.this.resetBlinker();
                        break;
                    case Paused:
                        Audio541387.this.updatePlayPauseButtons(false);
                        Audio541387.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio541387.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fensanex.saad_lamjarred.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio541387.this.seekBar != null) {
                    // The position extra is in milliseconds, with 0 when it is missing.
                    int seekMsecs = intent.getIntExtra("com.fensanex.saad_lamjarred.extra.SEEK_POSITION", 0);
                    Audio541387.this.seekBar.setProgress(seekMsecs);
                    Audio541387.this.setCurrentTime(TimeFormatter.format(seekMsecs));
                }
            } else if ("com.fensanex.saad_lamjarred.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. When the service is stopped and a
                // real title is on screen, the title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio541387.this.getString(R.string.no_track);
                } else if (Audio541387.this.audioService != null && Audio541387.this.audioService.getState() == AudioService.State.Stopped && Audio541387.this.statusText != null && !Audio541387.this.statusText.equals(Audio541387.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio541387.this.setTrackTitle(nowPlayingText);
            } else if (!"com.fensanex.saad_lamjarred.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fensanex.saad_lamjarred.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a null message changes nothing.
                String errorText = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Audio541387.this.setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio541387 owner;

        /**
         * Runs off the main thread and returns true when any cache entry changed. With a service
         * it also sets the playing states; without one it checks only the downloaded flags. Either
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist tempPlaylist = this.owner.playlist;
            boolean refreshUi = false;
            if (tempPlaylist != null && this.owner.audioCacheService != null) {
                boolean cacheAudioEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueueAudioEnabled = CacheSettings.isAutoQueueEnabled();
                if (this.owner.audioService != null) {
                    boolean playlistsMatch = this.owner.playlist.hasSameId(this.owner.audioService.getPlaylist());
                    // When the service holds another list, a placeholder item stands in as the
                    // current item, and playlistsMatch being false keeps every row from counting
                    // as the playing one.
                    AudioItem currentItem = playlistsMatch ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    refreshUi = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean itemMatches = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(filename);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. Status DOWNLOADED with the flag clear is repaired: the
                                // flag is set if the file exists, and otherwise the status becomes
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAudioEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(filename, false);
                                        refreshUi = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheAudioEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                    }
                                    refreshUi = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // With auto-queue on, QUEUED remote items that are not live
                                // streams are queued again. Otherwise PLAYING or STREAMING on a
                                // row that is not the service's current item becomes STOPPED.
                                if (autoQueueAudioEnabled && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        this.owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && (!playlistsMatch || !itemMatches)) {
                                    this.owner.audioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                    refreshUi = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left alone.
                            if (playlistsMatch && itemMatches) {
                                CacheItem.Status playingStatus;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playingStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }
                                this.owner.audioCacheService.setStatus(filename, playingStatus);
                                refreshUi = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the DOWNLOADED status are
                    // checked, by the same rules as above.
                    int count = this.owner.playlist.size();
                    refreshUi = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (this.owner.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    if (cacheAudioEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setDownloaded(filename, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAudioEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                    }
                                }
                                refreshUi = true;
                            }
                        }
                    }
                }
            }
            return refreshUi;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task finished without being
         * cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshUi = (Boolean) result;
            if (!isCancelled() && refreshUi && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
