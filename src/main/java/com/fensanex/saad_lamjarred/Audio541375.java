/*
 * Shows one screen's playlist of audio tracks in a RecyclerView, with a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar and time labels), and drives playback by sending
 * action intents to a bound AudioService and calling it directly. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio541375_PlaylistManager, whose answers arrive as local broadcasts and replace the playlist
 * field. onStart binds the audio and cache services and registers the broadcast receivers, and
 * onStop undoes all of it. Most methods act on the shared playlist and audioService fields and ask
 * isPlayingThisPlaylist whether the service holds a playlist with the same id before they touch
 * the controls. Ringtone, notification and alarm actions first pass a write-settings check and
 * then a storage-permission check; their request code and track index are kept in the pending
 * fields between these asynchronous steps.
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

/**
 * Acts as its own click listener for the control buttons, and as the row-selected and
 * row-context-menu listener that refreshPlaylistView passes to AudioListAdapter.
 */
public class Audio541375 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnRowSelectedListener, AudioListAdapter.OnRowContextMenuListener {
  /**
   * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and the
   * share actions use it for the fallback "listening to" text when a track yields no text.
   */
  int appNameRes = -1;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 nothing
   * pending. The same number is used as the runtime-permission request code, so
   * onRequestPermissionsResult can map it back to a ringtone type.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index of the pending ringtone action:
   * onContextItemSelected passes childIndex, and the value comes back as the first argument of
   * setRingtoneForItem. -1 means nothing is pending.
   */
  private int pendingTrackIndex = -1;
  /**
   * The three receivers are registered on the local broadcast manager in onStart and are
   * unregistered and nulled in onStop, so a null field means "not registered".
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The playlist this screen shows. The service connection and the playlist-manager broadcasts may
   * swap it for another instance, so any cached reference to it can go stale.
   */
  private Playlist playlist;
  private View trackInfoView;
  private Toast toast = null;
  /**
   * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the service
   * after onStop has unbound it.
   */
  private AudioService audioService;
  /**
   * serviceBound is true only once the connection has arrived. bindRequested is set before
   * bindService is called, so onStart does not bind a second time while a connection is still on
   * its way.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioCacheService audioCacheService;
  /**
   * Holds the result of bindService from onStart, is set again when the connection arrives, and is
   * cleared on disconnect and in onStop.
   */
  private boolean cacheBound;
  /**
   * Item whose track info is being fetched while the progress dialog shows. onSaveInstanceState
   * stores it, and onCreate takes a restored item as a sign that track info was on screen.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and it is nulled when its result is shown.
   */
  AsyncTask infoTask;
  /**
   * hasNewHtml compares a live stream's uri with this value. It is written to and read from the
   * instance-state bundle under its own key; volatile makes a write from one thread visible to
   * reads on another.
   */
  volatile String lastHtml;
  /**
   * True while the track-info dialog should be on screen. Its OK and cancel handlers clear it, and
   * prepareDialog fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo text fields hold what prepareDialog shows in the info dialog. applyTrackMetadata
   * fills them, and they go through the instance state so the dialog can be rebuilt after
   * recreation.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's ScrollView. It is saved only while the dialog
   * shows and is applied with a posted scrollTo.
   */
  int trackInfoScrollY;
  /**
   * Started when the cache service connects and cancelled in onStop. It keeps a direct reference
   * to this activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * True when the playlist comes from the playlist manager rather than being built directly. It
   * makes onStop save the playlist and onRestart reload or re-expand it.
   */
  private boolean playlistExpandable;
  /**
   * Display rotation read in onCreate; -1 until then, or if no display was found.
   */
  private int rotation = -1;
  /**
   * needRefresh decides whether the options menu keeps its refresh item. refreshPending records
   * that an expand started before that item existed, so onCreateOptionsMenu can show the progress
   * state late.
   */
  private boolean needRefresh;
  private boolean refreshPending;
  /**
   * True only on a fresh launch that did not come from the notification. Track 0 then plays once,
   * when both the playlist and the service are ready; whichever of the two arrives last does the
   * start.
   */
  private boolean autoPlayPending;
  private PlayerMode playerMode = PlayerMode.STREAM;
  /**
   * Its action view is expanded while the playlist manager is expanding and collapsed when the
   * expand ends or fails.
   */
  private MenuItem refreshMenuItem;
  /**
   * View references found lazily by the setters. onStop and playTrack null titleView and seekBar
   * so they are looked up again, and a null titleView also makes updateSeekAndControls re-read the
   * now-playing title.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private static boolean enabledFlag = true;
  private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
  private int toolbarColor;
  /**
   * Feature switches that decide which context-menu entries exist and which of their actions run.
   * shareMenuEnabled controls the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Set when the activity hands over a non-configuration instance, and cleared again in the next
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * The visibility that the next blink tick applies to the current-time text.
   */
  private boolean blinkVisible = false;
  /**
   * Each tick toggles the current-time text between VISIBLE and INVISIBLE. INVISIBLE keeps
   * its layout space, so the controls do not shift while it blinks.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (Audio541375.this.currentTimeView != null) {
        Audio541375.this.currentTimeView.setVisibility(Audio541375.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Audio541375.this.blinkVisible = !Audio541375.this.blinkVisible;
      }

    }
  });
  /**
   * Created on the thread that builds the activity, so runnables posted from the track-info
   * callbacks run on that same thread, where dialogs and views may be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state, and several checks compare it with the no_track string to decide whether
   * the title may be replaced.
   */
  private String statusText;
  /**
   * Polls the service once a second for the position and writes it to the seek bar and the
   * current-time label. It reposts itself only while the service reports playing, so pausing or
   * stopping ends the loop after one more tick.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (Audio541375.this.audioService != null && Audio541375.this.seekBar != null) {
        int seekPos = Audio541375.this.audioService.getCurrentPosition();
        if (seekPos != -1) {
          Audio541375.this.seekBar.setProgress(seekPos);
          Audio541375.this.setCurrentTime(TimeFormatter.format(seekPos));
        } else {
          Audio541375.this.seekBar.setProgress(seekPos);
          Audio541375.this.setCurrentTime("0:00");
        }

        if (Audio541375.this.audioService.isPlaying()) {
          Audio541375.this.seekBar.postDelayed(Audio541375.this.progressUpdater, 1000L);
        }
      }

    }
  };
  /**
   * Track index from the AutoPlayTrack intent extra, or -1. Whichever of onServiceConnected and
   * refreshPlaylistView handles it first resets it, so it plays at most once.
   */
  private int autoPlayTrack = -1;
  /**
   * Runs each time the audio service binding connects. It takes the service reference, redraws the
   * controls, reconciles this screen's playlist with the one the service holds, and starts any
   * pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // serviceRef.get() may return null, which is why each later step checks audioService again.
      Audio541375.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      Audio541375.this.serviceBound = true;
      Audio541375.this.updateSeekAndControls();
      // When the service is already paused on this playlist, the current time starts blinking at
      // once, the same as a Paused broadcast would make it.
      if (Audio541375.this.audioService != null && Audio541375.this.isPlayingThisPlaylist()
          && Audio541375.this.audioService.getState() == AudioService.State.Paused) {
        Audio541375.this.startBlinking();
      }

      // If the service already holds a non-empty playlist with this id, that instance is adopted,
      // so the list shows the service's current track and state. If the service has no playlist,
      // or an empty one, it is given this one. A non-empty playlist with another id is left alone,
      // so playback of another screen's list goes on.
      if (Audio541375.this.playlist != null && Audio541375.this.audioService != null) {
        Playlist svcPlaylist = Audio541375.this.audioService.getPlaylist();
        if (svcPlaylist != null && svcPlaylist.size() != 0) {
          if (Audio541375.this.playlist.hasSameId(svcPlaylist)) {
            Audio541375.this.playlist = svcPlaylist;
            // Player type 0 matches the PLAYER_TYPE extra this screen puts on its service intents.
            Audio541375.this.audioService.playerType = 0;
            Audio541375.this.audioService.setResumeEnabled(false);
            AudioListAdapter adapter = (AudioListAdapter) Audio541375.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        } else {
          Audio541375.this.audioService.setPlaylist(Audio541375.this.playlist);
          Audio541375.this.audioService.playerType = 0;
          Audio541375.this.audioService.setResumeEnabled(false);
        }

        // An explicit track from the intent wins over the default start at track 0, and both flags
        // are cleared so a reconnect does not play again. For example, AutoPlayTrack=3 gives
        // playTrack(3) and then autoPlayTrack=-1 and autoPlayPending=false.
        if (Audio541375.this.autoPlayTrack >= 0) {
          Audio541375.this.playTrack(Audio541375.this.autoPlayTrack);
          Audio541375.this.autoPlayTrack = -1;
          Audio541375.this.autoPlayPending = false;
        } else if (Audio541375.this.autoPlayPending) {
          Audio541375.this.playTrack(0);
          Audio541375.this.autoPlayPending = false;
        }
      }

      // Runs even when no playlist exists yet, because getShuffleMode and getRepeatMode can fall
      // back to the service's modes.
      Audio541375.this.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Audio541375.this.serviceBound = false;
    }
  };
  /**
   * When the cache service connects, it switches to the shared cache file, merges this screen's
   * cache file into it, and then starts CacheSyncTask, which reads the merged entries. The sync
   * must come last so it sees the merged state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Audio541375.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Audio541375.this.cacheBound = true;
      Audio541375.this.audioCacheService.switchCache("audio_cache.dat");
      Audio541375.this.audioCacheService.loadAndMerge("Audio541375_cache.dat");
      // The task reads the activity through this field, so the field must be set before execute.
      Audio541375.this.cacheSyncTask = new CacheSyncTask();
      Audio541375.this.cacheSyncTask.activity = Audio541375.this;
      Audio541375.this.cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Audio541375.this.cacheBound = false;
      Audio541375.this.boundSession = null;
    }
  };
  /**
   * Tint for the play, pause, previous and next icons, the title and time texts, and the shuffle
   * and repeat indicators when they are active. applyToolbarColors sets it.
   */
  private int primaryColorOrDefault = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when they are inactive; derived from
   * primaryColorOrDefault in applyToolbarColors.
   */
  private int accentColorOrDefault = -536870913;
  private AudioCacheInterface boundSession;

  /**
   * Lower-cases the activity type and appends a suffix, giving "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * A swatch primary color of -1 means none was found: the control bar keeps its background, and
   * applyToolbarColors is still called so the text and icon tints get set.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor) {
    if (swatchPrimaryColor != -1) {
      this.toolbarColor = swatchPrimaryColor;
      LinearLayout contents = this.findViewById(R.id.music_controls);
      if (contents != null) {
        contents.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColors(swatchAccentColor);
  }

  /**
   * Picks the primary tint from the swatch accent color, or, when that is -1, from the toolbar
   * theme's primary text color. If the theme attribute resolves to 0, primary keeps its previous
   * value. The accent tint starts equal to primary and becomes the theme's secondary text color
   * derived from primary when the theme exists. Every control found is then tinted; any control
   * that is missing is skipped.
   */
  private void applyToolbarColors(int swatchAccentColor) {
    if (swatchAccentColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.primaryColorOrDefault = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    } else {
      this.primaryColorOrDefault = swatchAccentColor;
    }

    this.accentColorOrDefault = this.primaryColorOrDefault;
    int toolbarTheme = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.accentColorOrDefault = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColorOrDefault);
    }

    ImageView play = this.findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.primaryColorOrDefault, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = this.findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.primaryColorOrDefault, PorterDuff.Mode.SRC_IN);
    }

    TextView title = this.findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.primaryColorOrDefault);
    }

    TextView currentTime = this.findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.primaryColorOrDefault);
    }

    ImageView prev = this.findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.primaryColorOrDefault, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = this.findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.primaryColorOrDefault, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(this.accentColorOrDefault, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorRepeat = this.findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(this.accentColorOrDefault, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = this.findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.primaryColorOrDefault);
    }

  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Builds the screen in this order: controls inflated, listeners attached, list set up, saved
   * state restored, auto-play decided, playlist loaded or built, ads and colors applied. The
   * buttons must be looked up after the stub is inflated, because they live inside the inflated
   * layout.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio541375_activity_title);
    // With an inflated id of NO_ID, the inflated root keeps the id given in the music_controls
    // layout. If inflation returns null, the stub is hidden.
    ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlsStub.inflate();
      if (musicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prev = this.findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = this.findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }

    ImageButton indicatorRepeat = this.findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    // The recycler view is required: it is used without a null check here and later.
    this.recyclerView = this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    // Other methods use layoutManager to scroll to a position and to read the first fully visible
    // row.
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameRes == -1) {
      this.appNameRes = AppInfo.getAppNameResId(this);
    }

    // This local becomes true also when an unfinished track-info fetch was saved, so that case
    // also loads the playlist with a maximum age of 0 below, while the field keeps only the saved
    // flag.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // Each key must match the one onSaveInstanceState writes; a key that is missing reads as
      // null, false or the given default.
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        showingTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Puts the last title back before the service reconnects, so the bar does not stay blank in
      // between.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // AutoPlayTrack picks the track to start. fromNotification marks a launch from the playback
    // notification, which must not restart playback.
    Intent intent = this.getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // A recreation such as a rotation brings a non-null bundle, so auto-play stays off and the
    // current playback is not restarted.
    if (savedInstanceState == null && !fromNotification) {
      this.autoPlayPending = true;
    } else {
      this.autoPlayPending = false;
    }

    // If the manager is not loading yet: an expandable playlist is requested from it, and the
    // result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; otherwise the
    // playlist is built now from the resource arrays and shown. If a load is already under way,
    // only the flags are recomputed on a fresh start, and the refresh indicator is shown while the
    // manager is expanding.
    if (!Audio541375_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio541375_track_types, R.array.Audio541375_track_files);
      if (this.playlistExpandable) {
        this.needRefresh = true;
        // Asks for a maximum playlist age of one day on a normal start, and 0
        // when a track-info dialog is being shown or restored.
        this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.Builder expander = new Playlist.Builder(this);
        // Asset folder of the tracks. prepareDialog uses it to build asset paths, and it is passed
        // on to the ringtone service.
        expander.folder = "Audio541375/playlist_1";
        Playlist.Builder configured = expander.fromResources(this, R.array.Audio541375_track_files, R.array.Audio541375_track_titles, R.array.Audio541375_track_descriptions, R.array.Audio541375_track_types);
        configured.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        // The modes come from the saved preferences, so the user's last shuffle and repeat choice
        // carries over to the new playlist.
        configured.shuffleMode = this.getShuffleMode();
        configured.repeatMode = this.getRepeatMode();
        configured.ownerClassName = this.getClass().getName();
        this.playlist = configured.build();
        this.refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio541375_track_types, R.array.Audio541375_track_files);
        this.needRefresh = this.playlistExpandable;
      }

      if (Audio541375_PlaylistManager.isExpanding(this)) {
        this.showRefreshMenu();
      }
    }

    // The volume keys change playback volume while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBannerAd(this, this.findViewById(R.id.contentAdLayout));
    // Records the current display rotation into the rotation field.
    WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }

    // Applies the theme-based tints before any swatch arrives, so the controls never show
    // untinted.
    this.applyToolbarColors(-1);
  }

  /**
   * Starts the playlist manager with a LOAD action for the named JSON file. maxAge is in
   * milliseconds: DAY_IN_MILLIS is 86,400,000, and callers pass 0 when track info is showing. The
   * answer arrives as a broadcast handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent svcIntent = new Intent("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.LOAD", null, this, Audio541375_PlaylistManager.class);
    svcIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", "Audio541375_playlist.json");
    svcIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(svcIntent);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Whether the parent screen can be reached is decided by the shared static helper for the
   * "material" style.
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the ones handleSavePermission passes to requestPermissions.
    // They map to the ringtone, notification and alarm types, the same mapping
    // handleSavePermission uses when the permission is already held.
    switch(requestCode) {
      case 1:
        // An empty grantResults array means the request was interrupted, and that is treated as a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Both pending fields are cleared for every request code, including codes handed to super, so
    // a later result cannot reuse a stale track index.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Request code 50 is the system write-settings screen opened by handleWriteSettingsPermission.
   * The resultCode is ignored and canWrite is checked again. On success the stored action moves on
   * to the storage-permission step; otherwise it is dropped. Every result is also passed to super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case 50:
        if (this.canWriteSettings()) {
          if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
            this.handleSavePermission(this.pendingRequestCode, this.pendingTrackIndex);
          }
        } else {
          this.pendingRequestCode = -1;
          this.pendingTrackIndex = -1;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Before Android 6.0 (API 23) there was no runtime check for writing system settings, so it
   * counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /**
   * Stores the action, then asks the user to confirm. OK opens the system screen that lets this
   * package write settings, with request code 50, so onActivityResult can resume the stored
   * action.
   */
  private void handleWriteSettingsPermission(final int requestCode, final int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        switch(whichButton) {
          // Negative, other buttons and cancel all drop the pending action.
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.fensanex.saad_lamjarred"));
            Audio541375.this.startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            Audio541375.this.pendingRequestCode = -1;
            Audio541375.this.pendingTrackIndex = -1;
            break;
          default:
            Audio541375.this.pendingRequestCode = -1;
            Audio541375.this.pendingTrackIndex = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Audio541375.this.pendingRequestCode = -1;
        Audio541375.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The same listener serves both buttons and tells them apart by whichButton; dismissing the
   * dialog another way calls the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Dispatches control-bar clicks by view id; a null view does nothing.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and starts it at the playlist's current index, or
      // at 0 without a playlist. Without a bound service the click does nothing.
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.fensanex.saad_lamjarred.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          analyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else {
        Intent intent;
        // When the service is playing this playlist, the rewind action goes to the service.
        // Otherwise only the local selection moves back, and the rows are redrawn so the highlight
        // follows.
        if (id == R.id.prev) {
          if (this.isPlayingThisPlaylist()) {
            intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          } else if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.next) {
          if (this.isPlayingThisPlaylist()) {
            intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          } else if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.indicator_shuffle) {
          Playlist.ShuffleMode mode = this.getShuffleMode();
          if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          } else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }
        } else if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode mode = this.getRepeatMode();
          switch(mode) {
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          }
        }
      }
    }

  }

  /**
   * The item id carries the track index and the group id the action, matching how
   * onCreateRowContextMenu builds the menu. An id of -1 and unknown groups go to super. Every
   * group handled here returns true, even when its checks left nothing to do.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int childIndex = item.getItemId();
    if (childIndex != -1) {
      switch(item.getGroupId()) {
        case 1:
          // Each sound-type action runs only if enabled. Without write-settings access it asks for
          // that first; otherwise it moves straight to the storage step. The number 1, 2 or 3
          // follows the action through both steps.
          if (this.ringtoneEnabled) {
            if (this.canWriteSettings()) {
              this.handleSavePermission(1, childIndex);
            } else {
              this.handleWriteSettingsPermission(1, childIndex);
            }
          }
          break;
        case 2:
          if (this.notificationEnabled) {
            if (this.canWriteSettings()) {
              this.handleSavePermission(2, childIndex);
            } else {
              this.handleWriteSettingsPermission(2, childIndex);
            }
          }
          break;
        case 3:
          if (this.alarmEnabled) {
            if (this.canWriteSettings()) {
              this.handleSavePermission(3, childIndex);
            } else {
              this.handleWriteSettingsPermission(3, childIndex);
            }
          }
          break;
        case 4:
          // Sharing sends plain text through ACTION_SEND. An empty text from buildTrackText is
          // replaced by "listening to" plus the app name; a missing item or playlist gives a toast
          // instead.
          if (this.shareEnabled) {
            Intent intent = null;
            if (this.playlist != null) {
              AudioItem itemToShare = this.playlist.getItem(childIndex);
              if (itemToShare != null) {
                String text = this.buildTrackText(itemToShare);
                if (text.length() == 0) {
                  text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              this.startActivity(intent);
            }
          }
          break;
        // Remembers the item and shows the progress dialog. onPrepareDialog then starts the
        // metadata fetch for it.
        case 6:
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(childIndex);
            if (trackItem != null) {
              this.trackInfoItem = trackItem;
              this.showDialog(3);
            }
          }
          break;
        // Download-then-play, only for a remote track that is not a live stream. The play intent
        // for AudioService carries the index, playlist id, manager prefix, optional title, and a
        // nested PendingIntent that reloads the playlist. It goes to the cache service directly if
        // bound, else through a DOWNLOAD intent with AUTOPLAY true.
        case 11:
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(childIndex);
            if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, so a second
              // download does not match an earlier PendingIntent and take over its extras.
              int requestCode = IdGenerator.nextId();
              Playlist playlist = this.playlist;
              String trackTitle = trackItem.title;
              Intent callbackIntent = new Intent("com.fensanex.saad_lamjarred.audio.action.PLAY", null, this, AudioService.class);
              callbackIntent.putExtra("com.fensanex.saad_lamjarred.extra.TRACK_INDEX", childIndex);
              callbackIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                callbackIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYLIST_ID", playlist.id);
              }

              callbackIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYLIST_MANAGER_PREFIX", Audio541375_PlaylistManager.getPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                callbackIntent.putExtra("com.fensanex.saad_lamjarred.extra.TITLE", trackTitle);
              }

              Intent loadIntent = Audio541375_PlaylistManager.newLoadIntent(this, "Audio541375_playlist.json");
              PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
              callbackIntent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYLIST_LOAD_INTENT", loadPending);
              PendingIntent callbackPending = PendingIntent.getService(this, requestCode, callbackIntent, 0);
              // On success the break skips the toast; only a null callback PendingIntent reaches
              // the error message.
              if (callbackPending != null) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.download(trackItem.uri, false, true, callbackPending);
                } else {
                  Intent serviceIntent = new Intent("com.fensanex.saad_lamjarred.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", trackItem.uri);
                  serviceIntent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY_INTENT", callbackPending);
                  this.startService(serviceIntent);
                }

                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
              }

              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
          break;
        // Queues a download of a remote, non-live track with no auto-play, directly when the cache
        // service is bound, else through a DOWNLOAD intent with AUTOPLAY false.
        case 12:
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(childIndex);
            if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
              Intent intent;
              if (this.audioCacheService != null) {
                this.audioCacheService.enqueueDownload(trackItem.uri);
              } else {
                intent = new Intent("com.fensanex.saad_lamjarred.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.fensanex.saad_lamjarred.extra.AUTOPLAY", false);
                this.startService(intent);
              }
            }
          }
          break;
        // Cancelling needs the cache service to be bound; otherwise the action does nothing.
        case 13:
          if (this.playlist != null && this.audioCacheService != null) {
            AudioItem trackItem = this.playlist.getItem(childIndex);
            if (trackItem != null) {
              this.audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          break;
        // Both groups start the chosen track.
        case 14:
        case 15:
          this.playTrack(childIndex);
          analyticsEventName();
          this.getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when this row is the current track of the playlist the service
        // holds, so a row on another list cannot stop the playback.
        case 16:
          if (this.audioService != null && this.playlist != null
              && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(childIndex)) {
            this.audioService.playerType = 0;
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
          break;
        case 17:
          if (this.audioService != null && this.playlist != null
              && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(childIndex)) {
            this.audioService.playerType = 0;
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
          break;
        // Resets a track to its start. For the service's current track it seeks to 0 and clears
        // the saved cache progress. For any other row it only clears the cache progress, which
        // needs the cache service. The rows are redrawn only if something changed.
        case 18:
          if (this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(childIndex)) {
              this.audioService.playerType = 0;
              this.audioService.setResumeEnabled(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.getItemUri(childIndex), 0);
              }
              changed = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getItemUri(childIndex), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy of the track, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19:
          if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(childIndex);
            if (trackItem != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteCached(trackItem.uri);
              } else {
                Intent intent = new Intent("com.fensanex.saad_lamjarred.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fensanex.saad_lamjarred.extra.FROM_URI", trackItem.uri);
                this.startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Fills the long-press menu of a row: the group id selects the action and the item id carries
   * the track index, which onContextItemSelected reads back. An invalid index leaves the menu
   * empty. The ringtone entry also needs a device with telephony.
   */
  @Override
  public final void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
    if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
      AudioItem sel = this.playlist.getItem(trackIndex);
      if (sel != null) {
        menu.setHeaderTitle(sel.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneEnabled && this.isPhoneCapable()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * The second parameter is a track index. If storage access is missing, the
   * action is stored in the pending fields and resumes from onRequestPermissionsResult.
   */
  private void handleSavePermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Without storage permission: if the system wants a rationale, a confirm dialog requests it on
    // OK using the stored code; otherwise it is requested right away. Either way the answer
    // arrives in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            switch(whichButton) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio541375.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio541375.this.pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                Audio541375.this.pendingRequestCode = -1;
                Audio541375.this.pendingTrackIndex = -1;
                break;
              default:
                Audio541375.this.pendingRequestCode = -1;
                Audio541375.this.pendingTrackIndex = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Audio541375.this.pendingRequestCode = -1;
            Audio541375.this.pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission already held: the code is mapped to a ringtone type at once. A code other than
      // 1 to 3 does nothing, and the pending fields are cleared in every case.
      switch(requestCode) {
        case 1:
          this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }

  }

  /**
   * Negative indexes are ignored; any other index starts that track.
   */
  @Override
  public final void onRowSelected(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }

    this.playTrack(trackIndex);
    analyticsEventName();
    this.getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio541375_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Dialog 2 is the track-info dialog, built once on its layout; OK and cancel both clear
   * showingTrackInfo, so it is not restored after a rotation. Dialog 3 is an indeterminate
   * progress dialog; cancelling it stops the fetch, forgets the item and removes the dialog, but
   * only while a fetch task exists.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            Audio541375.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Audio541375.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (Audio541375.this.infoTask != null) {
              Audio541375.this.infoTask.cancel(true);
              Audio541375.this.infoTask = null;
              Audio541375.this.trackInfoItem = null;
              // removeDialog drops the managed dialog, so the next showDialog(3) builds a new one.
              Audio541375.this.removeDialog(3);
            }

          }
        });
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Managed dialogs pass through here each time showDialog shows them, so the fill for dialog 2
   * and the fetch for dialog 3 run on every showing.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    this.prepareDialog(id);
  }

  /**
   * For dialog 2 it copies the stored fields into the view. Each artist, album, year, stream and
   * description block is visible only when its text is non-empty; otherwise its heading, line and
   * text are GONE. The title falls back to track_has_no_title. For dialog 3 it picks and starts
   * the matching fetch.
   */
  private void prepareDialog(int id) {
    if (id == 2) {
      // Nothing is filled unless the dialog should be showing and its view has been inflated.
      if (!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }

      TextView title = this.trackInfoView.findViewById(R.id.title_text);
      if (title != null) {
        title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
      }

      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artist = this.trackInfoView.findViewById(R.id.artist_text);
      if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }

        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }

        if (artist != null) {
          artist.setText(this.trackInfoArtist);
          artist.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }

        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }

        if (artist != null) {
          artist.setVisibility(View.GONE);
        }
      }

      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView album = this.trackInfoView.findViewById(R.id.album_text);
      if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }

        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }

        if (album != null) {
          album.setText(this.trackInfoAlbum);
          album.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }

        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }

        if (album != null) {
          album.setVisibility(View.GONE);
        }
      }

      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView year = this.trackInfoView.findViewById(R.id.year_text);
      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }

        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }

        if (year != null) {
          year.setText(this.trackInfoYear);
          year.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }

        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }

        if (year != null) {
          year.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }

        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }

        if (shoutcast != null) {
          shoutcast.setText(this.trackInfoShoutcast);
          shoutcast.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }

        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }

        if (shoutcast != null) {
          shoutcast.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView description = this.trackInfoView.findViewById(R.id.description_text);
      if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }

        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }

        if (description != null) {
          description.setText(this.trackInfoDescription);
          description.setVisibility(View.VISIBLE);
          final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after layout, when the ScrollView has its content
            // height; scrolling earlier would be clamped to 0.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, Audio541375.this.trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }

        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }

        if (description != null) {
          description.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        // For a live stream, metadata is fetched only when its uri differs from lastHtml;
        // otherwise the dialog shows with empty metadata and no network request.
        if (item.trackType.isLiveStream()) {
          if (this.hasNewHtml(item.uri)) {
            this.trackInfoItem = item;
            AssetMetadataTask shoutcastTask = new AssetMetadataTask(new Audio541375MetadataListener(this, item));
            this.infoTask = shoutcastTask;
            shoutcastTask.execute(item.uri);
          } else {
            this.showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          this.trackInfoItem = item;
          // An asset track is read from the APK assets under the playlist folder. For example
          // folder "Audio541375/playlist_1" and uri "a.mp3" give "Audio541375/playlist_1/a.mp3";
          // an empty or null folder leaves the uri as it is.
          if (item.isAsset()) {
            AudioFileTrackInfoTask fileTask = new AudioFileTrackInfoTask(new Audio541375TrackInfoListener(this, item));
            this.infoTask = fileTask;

            try {
              String uri = item.uri;
              String path = this.playlist.folder;
              if (path != null && !"".equals(path)) {
                uri = path + "/" + uri;
              }

              fileTask.execute(this.getAssets().openFd(uri));
            } catch (IOException e) {
              e.printStackTrace();
              this.infoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Audio541375.this.showTrackInfo(item, null);
                  }
                });
              }
            }
          } else {
            // Any other track is treated as remote, and its metadata is read from its uri.
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio541375TrackInfoListener(this, item));
            this.infoTask = remoteTask;
            remoteTask.execute(item.uri);
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            Audio541375.this.removeDialog(3);
          }
        });
      }
    }

  }

  /**
   * Inflates the list menu. The share item is always shown as an action when enabled and removed
   * otherwise. The refresh item is kept only while needRefresh is set, and a refresh started
   * before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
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
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshPending) {
        this.showRefreshMenu();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = true;
    switch(item.getItemId()) {
      // Scrolls the list to the current track, or shows a toast if there is no valid current
      // index.
      case R.id.goto_current_track:
        if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
          this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      // The list position is saved before the expand, so the rebuilt list can scroll back to it.
      case R.id.refresh:
        this.saveListIndex();
        this.expandPlaylist();
        analyticsEventName();
        this.getActivityTitleForAnalytics();
        break;
      // The repeat menu entries count as handled only when a playlist exists; otherwise the item
      // goes to super.
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          isHandled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          isHandled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          isHandled = false;
        }
        break;
      // Share text comes from the service while a track is prepared: "listening to" plus the
      // now-playing text unless that is no_track, then the track uri after a space when it is
      // public. Without a prepared track the playlist's current item is used; an empty result
      // falls back to the app name.
      case R.id.share:
        String text = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, nowPlaying);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasPublicUri()) {
            if (text.length() > 0) {
              text = text + " ";
            }

            text = text + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = this.buildTrackText(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : text;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        this.startActivity(sendIntent);
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        isHandled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        isHandled = false;
        break;
      // Stop needs a bound service; otherwise nothing happens, though the item still counts as
      // handled.
      case R.id.stop:
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      default:
        isHandled = false;
    }

    return isHandled || super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries that match the current modes. An unrecognised repeat mode checks
   * "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        int checkItem = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleMode = shuffleModeMenu.findItem(checkItem);
        if (shuffleMode != null) {
          shuffleMode.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode mode = this.getRepeatMode();
        int checkId = R.id.repeat_mode_off;
        switch(mode) {
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem repeatModeSetting = repeatModeMenu.findItem(checkId);
        if (repeatModeSetting != null) {
          repeatModeSetting.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadBannerAd(this, this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops any metadata fetch and drops the item and service references before the activity goes
   * away.
   */
  @Override
  public void onDestroy() {
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Re-reads the player mode, binds the audio service with a START intent unless a binding exists
   * or is on its way, and binds the cache service. It registers the audio, ringtone and playlist
   * receivers, each only when its field is null, so a second onStart does not register twice. Last
   * it draws the controls, which shows the idle state until the service connects.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerMode(this);
    Intent intent;
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      intent = new Intent("com.fensanex.saad_lamjarred.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheBound) {
      intent = new Intent("com.fensanex.saad_lamjarred.AudioCache.action.START", null, this, AudioCacheService.class);
      // cacheBound takes the bind result, so a failed bind is tried again on the next onStart.
      this.cacheBound = this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter initFilter = new IntentFilter("com.fensanex.saad_lamjarred.broadcast.STATE_CHANGED");
      initFilter.addAction("com.fensanex.saad_lamjarred.broadcast.NOW_PLAYING_TEXT_CHANGED");
      initFilter.addAction("com.fensanex.saad_lamjarred.broadcast.POSITION_CHANGED");
      initFilter.addAction("com.fensanex.saad_lamjarred.broadcast.TRACK_CHANGED");
      initFilter.addAction("com.fensanex.saad_lamjarred.broadcast.ERROR");
      initFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, initFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.fensanex.saad_lamjarred.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }

    this.updateSeekAndControls();
  }

  /**
   * Undoes onStart in reverse: the playlist is saved if it comes from the manager and no save is
   * already running, the sync task is cancelled, both services are unbound, and the receivers are
   * unregistered.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio541375_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // A requested binding is unbound too, whether it is still connecting or was disconnected.
    if (this.serviceBound || this.bindRequested) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }

    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Views are dropped so they are looked up again after a restart; the refresh indicator is
    // collapsed because the PLAYLIST_EXPANDED broadcast can no longer arrive while stopped.
    this.titleView = null;
    this.seekBar = null;
    this.hideRefreshMenu();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // Saves the list position and the player state on every pause, so restoreListIndex can scroll
    // back later.
    super.onPause();
    this.saveListIndex();
    this.retainingInstance = false;
  }

  /**
   * When a manager playlist comes back from the stopped state, the manager's stored status decides
   * the next step: EXPANDED starts a new expand, SAVED loads the file with a one-day maximum age,
   * and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdHelper.resetAdState();
      PlaylistStatus status = Audio541375_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained; onPause clears the mark again.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is read from the live view and stored
   * only while the info dialog shows, so otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Applies the playlist manager's broadcasts to this screen: load and expand results replace the
   * playlist, a failed load starts an expand, and an expand error collapses the refresh indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Playlist loadedPlaylist;
      if ("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the service has no playlist or
        // holds one with the same id as the old playlist, meaning the service should follow the
        // newly loaded list.
        boolean isEqualPlaylist = Audio541375.this.audioService != null
            && (Audio541375.this.audioService.getPlaylist() == null || Audio541375.this.audioService.getPlaylist().hasSameId(Audio541375.this.playlist));
        // The user's saved modes are kept instead of the modes stored in the loaded file.
        Playlist.RepeatMode definedRepeat = Audio541375.this.getRepeatMode();
        Playlist.ShuffleMode definedShuffle = Audio541375.this.getShuffleMode();
        loadedPlaylist = Audio541375_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio541375.this.playlist = loadedPlaylist;
          Audio541375.this.playlist.repeatMode = definedRepeat;
          Audio541375.this.playlist.shuffleMode = definedShuffle;
          // Order matters: the service's current track is merged in before the list is redrawn,
          // then the playlist is saved back so the file carries the current state.
          Audio541375.this.mergeServicePlaylist(Audio541375.this.playlist);
          Audio541375.this.refreshPlaylistView();
          Audio541375.this.updateModeIndicators();
          Audio541375.this.savePlaylist();
          if (isEqualPlaylist) {
            Audio541375.this.audioService.setPlaylist(Audio541375.this.playlist);
            Audio541375.this.audioService.playerType = 0;
          }

          Audio541375.this.updateSeekAndControls();
          if (Audio541375.this.audioService != null && Audio541375.this.isPlayingThisPlaylist()
              && Audio541375.this.audioService.getState() == AudioService.State.Paused) {
            Audio541375.this.startBlinking();
          }
        }
      } else if ("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio541375.this.expandPlaylist();
      } else if ("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isEqualPlaylist = Audio541375.this.audioService != null
            && (Audio541375.this.audioService.getPlaylist() == null || Audio541375.this.audioService.getPlaylist().hasSameId(Audio541375.this.playlist));
        Playlist.RepeatMode repeat = Audio541375.this.getRepeatMode();
        Playlist.ShuffleMode shuffle = Audio541375.this.getShuffleMode();
        loadedPlaylist = Audio541375_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio541375.this.playlist = loadedPlaylist;
          Audio541375.this.playlist.repeatMode = repeat;
          Audio541375.this.playlist.shuffleMode = shuffle;
          Audio541375.this.mergeServicePlaylist(Audio541375.this.playlist);
          Audio541375.this.refreshPlaylistView();
          Audio541375.this.updateModeIndicators();
          if (isEqualPlaylist) {
            Audio541375.this.audioService.setPlaylist(Audio541375.this.playlist);
            Audio541375.this.audioService.playerType = 0;
          }
        }

        Audio541375.this.hideRefreshMenu();
      } else if ("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        ;
      } else if ("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; valueOf throws
        // IllegalArgumentException for any other string. Only ERROR_EXPANDING needs handling, by
        // collapsing the refresh indicator.
        String statusString = intent.getStringExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch(status) {
            case ERROR_EXPANDING:
              Audio541375.this.hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }

    }
  }

  /**
   * Mirrors the audio service's broadcasts in the control bar. Every broadcast is ignored unless
   * the service holds this screen's playlist, so another screen's playback never changes these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Audio541375.this.isPlayingThisPlaylist()) {
        String stringExtra;
        AudioService.State state;
        if ("com.fensanex.saad_lamjarred.broadcast.STATE_CHANGED".equals(action)) {
          stringExtra = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.STATE");
          intent.getIntExtra("com.fensanex.saad_lamjarred.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold a State constant name, since valueOf throws for anything
          // else.
          state = AudioService.State.valueOf(stringExtra);
          RecyclerView.Adapter adapter;
          switch(state) {
            // A new track is starting: the title is taken from the service, the pause button is
            // shown, blinking stops, and the position is set to the start.
            case Preparing:
              if (Audio541375.this.audioService != null) {
                Audio541375.this.setTrackTitle(Audio541375.this.audioService.getNowPlayingText());
              }

              Audio541375.this.updatePlayPauseButtons(true);
              Audio541375.this.stopBlinking();
              if (Audio541375.this.seekBar != null) {
                Audio541375.this.seekBar.setProgress(0);
              }

              Audio541375.this.setCurrentTime("0:00");
              break;
            // After a stop the position is reset and the play button returns. The title is blanked
            // unless it already reads no_track.
            case Stopped:
              Audio541375.this.resetProgress();
              Audio541375.this.updatePlayPauseButtons(false);
              Audio541375.this.stopBlinking();
              if (Audio541375.this.statusText != null && !Audio541375.this.statusText.equals(Audio541375.this.getString(R.string.no_track))) {
                Audio541375.this.setTrackTitle("");
              }
              break;
            // Playing refreshes the duration and position and restarts the once-a-second progress
            // loop.
            case Playing:
              Audio541375.this.updateSeekAndControls();
              Audio541375.this.updatePlayPauseButtons(true);
              Audio541375.this.stopBlinking();
              break;
            // Paused shows the play button and makes the current time blink.
            case Paused:
              Audio541375.this.updatePlayPauseButtons(false);
              Audio541375.this.startBlinking();
              break;
            default:
              break;
          }

          // Every state change redraws the rows, so the playing marker follows.
          adapter = Audio541375.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.fensanex.saad_lamjarred.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio541375.this.seekBar != null) {
            int seekPos = intent.getIntExtra("com.fensanex.saad_lamjarred.extra.SEEK_POSITION", 0);
            Audio541375.this.seekBar.setProgress(seekPos);
            Audio541375.this.setCurrentTime(TimeFormatter.format(seekPos));
          }
        } else if ("com.fensanex.saad_lamjarred.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          stringExtra = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.NOW_PLAYING_TEXT");
          if (stringExtra == null || stringExtra.length() == 0) {
            stringExtra = Audio541375.this.getString(R.string.no_track);
          } else if (Audio541375.this.audioService != null && Audio541375.this.audioService.getState() == AudioService.State.Stopped) {
            if (Audio541375.this.statusText != null && !Audio541375.this.statusText.equals(Audio541375.this.getString(R.string.no_track))) {
              stringExtra = "";
            }
          }

          Audio541375.this.setTrackTitle(stringExtra);
        } else if (!"com.fensanex.saad_lamjarred.broadcast.TRACK_CHANGED".equals(action)) {
          if ("com.fensanex.saad_lamjarred.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.fensanex.saad_lamjarred.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
              Audio541375.this.setTrackTitle(errorMessage);
            }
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_SET".equals(action)) {
        if ("com.fensanex.saad_lamjarred.SetRingtoneService.ERROR".equals(action)) {
          ;
        }
      }

    }
  }

  /**
   * Builds share text as title plus the available details in parentheses, followed by the uri when
   * it is public. Title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B" alone gives
   * "T (B)". Without a title the uri alone is used. The result is always wrapped in the
   * listening_to format.
   */
  private String buildTrackText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }

            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }

          title = details + ")";
        }

        text = item.hasPublicUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, text);
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the track is not a live stream, and that a ringtone is not asked for on a device
   * without telephony. Each failure shows a toast. If all pass, SetRingtoneService gets the item,
   * the folder and the type.
   */
  private void setRingtoneForItem(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem trackItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          trackItem = this.playlist.getItem(trackIndex);
        }

        if (trackItem != null) {
          if (trackItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fensanex.saad_lamjarred.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.fensanex.saad_lamjarred.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

  }

  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as capable.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Gives the label used in the error toasts. Only the ringtone, notification and alarm types are
   * accepted; any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int id = -1;
    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    return this.getString(id);
  }

  /**
   * Sets the mode on the local playlist and shuffles it when shuffle is turned on. The service's
   * playlist is shuffled only if its order differs from the local one, so a playlist instance
   * shared with the service is not shuffled twice. Then the indicator is updated, the mode is
   * stored under PLAYLIST_MODE with a synchronous commit, and a non-empty message is shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist svcPlaylist = null;
    if (this.audioService != null) {
      svcPlaylist = this.audioService.getPlaylist();
    }

    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needShuffle = this.playlist != null ? !svcPlaylist.hasSameOrder(this.playlist) : true;
        if (needShuffle) {
          svcPlaylist.shuffle();
        }
      }
    }

    this.updateShuffleIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Updates the service, the local playlist and the indicator, stores the mode under REPEAT_MODE,
   * and shows a non-empty message. With no service and no playlist, only the stored preference
   * changes.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Shared-preferences file for the shuffle and repeat modes, separate from the activity-private
   * preferences that hold the list position.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.fensanex.saad_lamjarred.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored preference wins. Because loadSavedRepeatMode falls back to OFF when nothing is
   * stored, the playlist and service fallbacks are used only if getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = this.loadSavedRepeatMode();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * A stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }

    return mode;
  }

  /**
   * Same as the repeat mode, with SEQUENTIAL as the default when nothing is stored.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }

    return mode;
  }

  /**
   * Active shuffle gets the primary tint; sequential and any other mode get the accent tint with
   * the shuffle icon.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      switch(mode) {
        case SEQUENTIAL:
          indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(this.accentColorOrDefault, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicatorShuffle.setColorFilter(this.primaryColorOrDefault, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(this.accentColorOrDefault, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * OFF shows the repeat icon in the accent tint. ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the repeat icon, both in the primary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicatorRepeat = this.findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      switch(mode) {
        case OFF:
          indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(this.accentColorOrDefault, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(this.primaryColorOrDefault, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicatorRepeat.setColorFilter(this.primaryColorOrDefault, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(this.accentColorOrDefault, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * Refreshes both indicators from the effective modes, which are usually the stored preferences.
   */
  private void updateModeIndicators() {
    this.updateShuffleIndicator(this.getShuffleMode());
    this.updateRepeatIndicator(this.getRepeatMode());
  }

  /**
   * Hands the given playlist to the audio service, keeping the current track of
   * the service's playlist when both describe the same list.
   */
  private void mergeServicePlaylist(Playlist localPlaylist) {
    // Without a service or a local playlist, nothing happens. If the service has no playlist, the
    // local one is handed over as it is.
    if (this.audioService != null && localPlaylist != null) {
      Playlist svcPlaylist = this.audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.ensureInitialized();
        // The lists differ but share an id: the service's index is kept if its item is the
        // service's current item; otherwise the current item is looked up in the local list, first
        // by identity and then by uri. For example, if the service plays "b.mp3" and the local
        // list holds it at 4, local index 4 becomes current. A different id returns early, so the
        // service keeps its own list.
        if (!svcPlaylist.isEqualTo(this.playlist)) {
          if (!svcPlaylist.hasSameId(localPlaylist)) {
            return;
          }

          int playlistPosition = svcPlaylist.getCurrentIndex();
          if (playlistPosition == -1 || !AudioItem.areSame(svcPlaylist.getItem(playlistPosition), this.audioService.getCurrentItem())) {
            AudioItem currentTrack = this.audioService.getCurrentItem();
            if (currentTrack != null) {
              playlistPosition = localPlaylist.indexOf(currentTrack);
              if (playlistPosition == -1) {
                playlistPosition = localPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              playlistPosition = -1;
            }
          }

          if (localPlaylist.isValidIndex(playlistPosition)) {
            localPlaylist.setCurrentIndex(playlistPosition);
          }
        }

        // The player state is copied so the rows can show whether the current track is playing or
        // paused.
        localPlaylist.playerState = this.audioService.getState();
      }

      this.audioService.setPlaylist(localPlaylist);
      this.audioService.playerType = 0;
    }
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
   * saved position. If the service is bound, a pending auto-play starts only when the service is
   * stopped, or paused on a different playlist. Either way the auto-play flags are cleared, so a
   * later refresh cannot start playback again.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      AudioListAdapter adaptor = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio541375);
      this.recyclerView.setAdapter(adaptor);
    } else {
      AudioListAdapter adaptor = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adaptor != null) {
        adaptor.setPlaylist(this.playlist);
      }
    }

    this.restoreListIndex();
    if (this.playlist != null && this.audioService != null) {
      boolean isEqualPlaylist;
      if (this.autoPlayTrack >= 0) {
        isEqualPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isEqualPlaylist) {
          this.playTrack(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }

        isEqualPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isEqualPlaylist) {
          this.playTrack(0);
        }
      }

      this.autoPlayPending = false;
    }

  }

  /**
   * Scrolls to the list position saved in the activity-private preferences, or to the top if none
   * was saved.
   */
  private void restoreListIndex() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }

  }

  /**
   * Saves the first fully visible row and, if a playlist exists, its player state and current
   * index, with a synchronous commit.
   */
  private void saveListIndex() {
    if (this.layoutManager != null) {
      int visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // No fully visible row is stored as 0.
      if (visibleIndex == RecyclerView.NO_POSITION) {
        visibleIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", visibleIndex);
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
   * Marks the track as current, then sends a play intent for that index after handing the playlist
   * to the service. This needs an adapter that has an item at the index and a bound service;
   * otherwise only the local selection changes. titleView is dropped so the title is read again.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem sel = null;
    if (adapter != null) {
      sel = adapter.getItem(trackIndex);
    }

    if (sel != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 0;
      this.audioService.setResumeEnabled(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.fensanex.saad_lamjarred.extra.TRACK_INDEX", trackIndex);
      this.startService(intent);
      this.titleView = null;
      // If not bound yet, binding again with the same intent makes onServiceConnected redraw the
      // controls once the service arrives.
      if (!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updateSeekAndControls();
      }

    }
  }

  /**
   * Re-finds the seek bar each time. When the service holds this playlist, it enables the bar,
   * sets the maximum to the duration, shows position and total time, refreshes the title when
   * needed and, while playing, starts the progress loop. Otherwise all controls go to the idle
   * state with no_track as the title.
   */
  private void updateSeekAndControls() {
    this.seekBar = this.findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && this.isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(true);
        String title;
        if (this.audioService.isPrepared()) {
          int duration = this.audioService.getDuration();
          this.seekBar.setMax(duration);
          // The title is replaced only when no title view is cached, no text is stored, or the
          // text is no_track, so an error message or current text stays in place.
          if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            title = this.audioService.getNowPlayingText();
            this.setTrackTitle(title);
          }

          int seekPos = this.audioService.getCurrentPosition();
          if (seekPos != -1) {
            this.seekBar.setProgress(seekPos);
            this.setCurrentTime(TimeFormatter.format(seekPos));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }

          duration = this.audioService.getDuration();
          if (duration != -1) {
            title = TimeFormatter.format(duration);
          } else {
            title = "0:00";
          }

          this.setTotalTime(title);
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the service; the progress updater's own setProgress calls
            // arrive with fromUser false and must not seek. Seeking also needs the service to hold
            // this playlist, but the time label follows the drag either way.
            if (fromUser) {
              if (Audio541375.this.audioService != null) {
                if (Audio541375.this.isPlayingThisPlaylist()) {
                  Audio541375.this.audioService.seekTo(progress);
                }

                Audio541375.this.setCurrentTime(TimeFormatter.format(progress));
              }
            }

          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // The seek bar's enabled state and the buttons are set only after the listener is
        // installed.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Shows pause only while playing this playlist, otherwise play; exactly one of the two buttons
   * is visible once both are found.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && this.isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (isPlaying) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (isPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Puts the seek bar and the current-time label back to the start, looking up the bar if it is
   * not cached.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = this.findViewById(R.id.seekbar);
    }

    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTime("0:00");
  }

  /**
   * True whenever the service holds a playlist with this id, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlaying = false;
    if (this.audioService != null) {
      isPlaying = this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    return isPlaying;
  }

  /**
   * True only when the cache service is bound and a file exists at the path it gives for the name;
   * a null or empty name is false.
   */
  private boolean hasCachedFile(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * The playlist goes through the manager's static holder, because the intent carries only the
   * file name. It must be set before the service starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.SAVE", null, this, Audio541375_PlaylistManager.class);
    saveIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", "Audio541375_playlist.json");
    Audio541375_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  /**
   * Puts an empty playlist with this screen's folder, modes and owner into the manager's holder,
   * then asks the manager to fill it from the four resource arrays and save the result to the JSON
   * file. The result arrives as PLAYLIST_EXPANDED, and the refresh indicator shows until then.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.fensanex.saad_lamjarred.Audio541375.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio541375_PlaylistManager.class);
    Playlist.Builder expander = new Playlist.Builder(this);
    expander.folder = "Audio541375/playlist_1";
    expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Playlist stub = expander.build();
    Audio541375_PlaylistManager.setCurrentPlaylist(stub);
    expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541375_track_files);
    expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541375_track_titles);
    expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541375_track_descriptions);
    expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541375_track_types);
    expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.FILENAME", "Audio541375_playlist.json");
    expandIntent.putExtra("com.fensanex.saad_lamjarred.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    this.showRefreshMenu();
  }

  /**
   * Looks up the total-time label on first use; a missing label is skipped.
   */
  private void setTotalTime(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = this.findViewById(R.id.time_total);
    }

    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }

  }

  private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = this.findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }

  }

  /**
   * statusText is stored even when no title view exists, so it can be saved and shown later.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = this.findViewById(R.id.track_title);
    }

    if (this.titleView != null) {
      this.titleView.setText(title);
    }

  }

  /**
   * The blink runnable toggles the current-time text on each tick.
   */
  private void startBlinking() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Stopping leaves the time visible. If the time view was never found, the blinker is not
   * stopped.
   */
  private void stopBlinking() {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  /**
   * If the menu does not exist yet, the request is remembered, and onCreateOptionsMenu applies it.
   */
  private void showRefreshMenu() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.refreshPending = false;
    } else {
      this.refreshPending = true;
    }

  }

  /**
   * Collapses the refresh indicator when it exists and drops any request not yet applied.
   */
  private void hideRefreshMenu() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.refreshPending = false;
  }

  /**
   * With real metadata, the title becomes the track title, two line breaks and the current song,
   * and the stream text lists status, listeners, peak, maximum and bitrate, one per line. For
   * example, title "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". Null or
   * empty metadata gives only the title. Artist, album and year are always cleared; the
   * description comes from the item.
   */
  private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      shoutcastText = this.getString((metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator
          + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
          + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
          + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
          + this.getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }

    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * May be called by a fetch listener. The dialog work is posted to the handler, in this order:
   * remove the progress dialog, store the metadata, reset the scroll, mark the info as showing,
   * then show dialog 2, whose prepare step fills the views.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    this.infoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          Audio541375.this.removeDialog(3);
          Audio541375.this.applyTrackMetadata(item, metadata);
          Audio541375.this.trackInfoScrollY = 0;
          Audio541375.this.showingTrackInfo = true;
          Audio541375.this.showDialog(2);
          Audio541375.this.hasNewHtml(item.uri);
        }
      });
    }

  }

  /**
   * Static entry points let the listener classes reach members of this activity.
   */
  static void showTrackInfo(Audio541375 activity, AudioItem item, TrackMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  /**
   * Drops the finished fetch and its item, so a later save does not store them for restart.
   */
  static void resetTrackInfo(Audio541375 activity) {
    activity.infoTask = null;
    activity.trackInfoItem = null;
  }

  static void prepareTrackInfoDialog(Audio541375 activity) {
    // The info dialog opens scrolled back to the top.
    activity.trackInfoScrollY = 0;
  }

  /**
   * Refills the open info dialog from the stored fields.
   */
  static void updateTrackInfoViews(Audio541375 activity) {
    activity.prepareDialog(2);
  }

  /**
   * Reuses one Toast, so quick mode changes replace the text instead of queueing several toasts.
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
   * A null uri is never new; any other uri is new unless it equals lastHtml.
   */
  private boolean hasNewHtml(String uri) {
    return uri != null && !uri.equals(this.lastHtml);
  }

  /**
   * Reconciles the cache entries of this playlist's tracks with the files on disk and with the
   * service's playback state, on a background thread. It reads the activity's fields directly and
   * returns whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio541375 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean itemsChanged = false;
      // Without a playlist or a bound cache service, nothing is checked and the result is false.
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        boolean cacheAllowed = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoQueueEnabled();
        int nItems;
        if (this.activity.audioService != null) {
          boolean isCurrentPlaylist = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
          // For a playlist other than the service's, AudioItem.empty() is used as the current
          // track.
          AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          nItems = this.activity.playlist.size();

          for (int index = 0; index < nItems && !this.isCancelled(); ++index) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isItemCurrent = item.isSameAs(currentTrack);
              if (this.activity.audioCacheService.containsItem(uri)) {
                CacheItem ce = this.activity.audioCacheService.getItem(uri);
                // A downloaded flag without a usable file, or with caching off, is cleared. A
                // DOWNLOADED status with the flag unset is fixed up: the flag is set when the file
                // exists, otherwise the status returns to NONE.
                if (ce.downloaded) {
                  if (!(cacheAllowed && this.activity.hasCachedFile(ce.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    itemsChanged = true;
                  }
                } else if (ce.status == CacheItem.Status.DOWNLOADED) {
                  if (cacheAllowed && this.activity.hasCachedFile(ce.fileName)) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }

                  itemsChanged = true;
                }

                CacheItem.Status status = ce.status;
                // With auto-queue on, queued remote non-live tracks are queued again. A PLAYING or
                // STREAMING status left on a track that is no longer current is set to STOPPED.
                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                  if (item.isRemote() && !item.trackType.isLiveStream()) {
                    this.activity.audioCacheService.enqueueDownload(item.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isItemCurrent)) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  itemsChanged = true;
                }
              }

              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. In any other state the status is left as it is.
              if (isCurrentPlaylist && isItemCurrent) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }

                  this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                }

                itemsChanged = true;
              }
            }
          }
        } else {
          // Without the audio service, only the downloaded flags and the DOWNLOADED status are
          // checked against the files.
          nItems = this.activity.playlist.size();

          for (int index = 0; index < nItems && !this.isCancelled(); ++index) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.containsItem(uri)) {
                CacheItem ce = this.activity.audioCacheService.getItem(uri);
                if (ce.downloaded) {
                  if (cacheAllowed && this.activity.hasCachedFile(ce.fileName)) {
                    continue;
                  }

                  this.activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (ce.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }

                  if (cacheAllowed && this.activity.hasCachedFile(ce.fileName)) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                }

                itemsChanged = true;
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        ;
      }

      return itemsChanged;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      if (!this.isCancelled() && result && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

    @Override
    protected final void onCancelled() {
    }
  }
}
