/*
 * Drives AudioService under Robolectric by calling onStartCommand with action intents and
 * advancing the main looper, then checks the service's state, its local broadcasts, its audio
 * focus and its foreground notification. setUp gives ShadowMediaPlayer a duration for every data
 * source the playlist can hand over: two assets, a remote file and a live stream. A receiver turns
 * each broadcast into an "ACTION extra" string in events, so tests can compare ordered lists. Each
 * test sets a playlist before sending PLAY, because the service plays from its current playlist.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * These prefixes are joined with names such as "PLAY" or "TRACK_INDEX" to build the intents the
   * service reads, so they must match the service's own strings exactly.
   */
  private static final String ACTION = "com.fensanex.saad_lamjarred.audio.action.";
  private static final String EXTRA = "com.fensanex.saad_lamjarred.extra.";
  /**
   * The assets registered under this folder must exist in the test assets, or openFd in setUp
   * throws.
   */
  private static final String FOLDER = "Audio541387/playlist_3";
  /**
   * These uris must equal the third and fourth entries of the screen's track arrays, since the
   * playlist reads its uris from those resources and the shadow player looks media info up by
   * them.
   */
  private static final String REMOTE = "http://media.example.com/audio/evening.mp3";
  private static final String LIVE = "http://media.example.com:8000/live";

  /**
   * Filled by the receiver in delivery order, which the list assertions depend on.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  private AudioService service;

  @Before
  public void setUp() throws IOException {
    // Asset sources are known by their offset in the package, as AudioPlayer hands them over.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Durations are in milliseconds: horn's 3000 is what getDuration reports in the first test.
    addAsset(FOLDER + "/whistle.wav", 2000);
    addAsset(FOLDER + "/horn.wav", 3000);
    // MediaInfo(4000, 0) gives a 4000 ms track with no preparation delay, so seekTo(2500) lands
    // inside it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(REMOTE)), new MediaInfo(4000, 0));
    // A live stream has no duration and does not end.
    MediaInfo live = new MediaInfo(-1, 0);
    // The scheduled info event sits at 60000 ms, beyond any time these tests idle.
    live.scheduleInfoAtOffset(60000, 0, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(LIVE)), live);

    IntentFilter filter = new IntentFilter();
    // Only these five broadcast actions are recorded.
    for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction("com.fensanex.saad_lamjarred.broadcast." + action);
    }
    // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists that category
    // too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps the text after the last dot, so
        // "com.fensanex.saad_lamjarred.broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
        String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        // The first non-null string extra wins. Otherwise the seek position is used, defaulting to
        // 0, which is why a TRACK_CHANGED with no extras reads "TRACK_CHANGED 0".
        String extra = intent.getStringExtra(EXTRA + "STATE");
        if (extra == null) extra = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
        if (extra == null) extra = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
        if (extra == null) extra = String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
        events.add(action + " " + extra);
      }
    }, filter);

    // Only onCreate runs here; commands reach the service through direct onStartCommand calls in
    // send.
    service = Robolectric.buildService(AudioService.class).create().get();
  }

  /**
   * Registers the asset by descriptor, offset and length; the transform in setUp turns that into
   * the key "asset@<offset>", the same key the player builds for the asset.
   */
  private void addAsset(String path, int duration) throws IOException {
    AssetFileDescriptor fd = app.getAssets().openFd(path);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
        new MediaInfo(duration, 0));
    fd.close();
  }

  private Playlist playlist() {
    return playlist("Audio541387", "playlist_3");
  }

  /**
   * Finds the four track arrays by name, e.g. "Audio541387_track_titles"; getIdentifier returns 0
   * when no such array exists.
   */
  private Playlist playlist(String screen, String folder) {
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.folder = screen + "/" + folder;
    int[] arrays = new int[4];
    String[] names = {"files", "titles", "descriptions", "types"};
    for (int i = 0; i < 4; i++) {
      arrays[i] = app.getResources().getIdentifier(screen + "_track_" + names[i], "array", app.getPackageName());
    }
    return builder.fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
  }

  /**
   * A negative trackIndex leaves TRACK_INDEX out. idle(0) runs tasks already posted to the main
   * looper without moving the clock, so preparation and broadcasts finish before the caller
   * asserts.
   */
  private void send(String action, int trackIndex) {
    Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
    if (trackIndex >= 0) {
      intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
    }
    service.onStartCommand(intent, 0, 1);
    idle(0);
  }

  private static void idle(long millis) {
    // Advancing the clock also advances ShadowMediaPlayer playback, so idle(1200) moves the
    // current position to 1200.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private AudioManager audioManager() {
    return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
  }

  @Test
  public void boundServicePlaysAnAssetTrackInTheForeground() {
    ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(ACTION + "START", null, app, AudioService.class));
    assertSame(service, binder.serviceRef.get());

    service.setPlaylist(playlist());
    // Index 1 is Horn. Preparation has no delay in the media info, so Preparing and Playing both
    // arrive within the idle(0) in send.
    send("PLAY", 1);
    assertEquals(List.of("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Horn", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
    assertEquals("Horn", service.getCurrentItem().title);
    assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
    assertEquals(3000, service.getDuration());
    idle(1200);
    assertEquals(1200, service.getCurrentPosition());

    // Playback requests audio focus and posts a foreground notification whose text joins the title
    // and the state, on a channel that must exist.
    assertNotNull(shadowOf(audioManager()).getLastAudioFocusRequest());
    assertEquals("Horn (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));
  }

  @Test
  public void playsRemoteFilesAndLiveStreamsAndSeeksOnlyInFiles() {
    service.setPlaylist(playlist());
    // Index 2 is the remote file: it counts as streaming, yet it has a duration, so seeking works.
    send("PLAY", 2);
    assertTrue(service.isPlaying() && service.isStreaming());
    service.seekTo(2500);
    idle(0);
    assertEquals(2500, service.getCurrentPosition());
    assertTrue(events.contains("POSITION_CHANGED 2500"));

    // Index 3 is the live stream; with no duration the seek is dropped and the position stays at
    // 0.
    send("PLAY", 3);
    assertEquals("Live radio", service.getNowPlayingText());
    assertTrue(service.isPlaying() && service.isStreaming());
    service.seekTo(1000);
    idle(0);
    assertEquals(0, service.getCurrentPosition());
  }

  @Test
  public void pauseStopSkipAndRewind() {
    service.setPlaylist(playlist());
    send("PLAY", 0);
    send("PAUSE", -1);
    assertTrue(service.isPaused());
    // PLAY of the paused index resumes it, leaving the player prepared.
    send("PLAY", 0);
    assertTrue(service.isPlaying() && service.isPrepared());

    // SKIP moves from Whistle to Horn, and REWIND moves back again while playback continues.
    send("SKIP", -1);
    assertEquals("Horn", service.getCurrentItem().title);
    send("REWIND", -1);
    assertEquals("Whistle", service.getCurrentItem().title);
    assertTrue(service.isPlaying());

    // STOP must release everything: the player is no longer prepared, focus is abandoned and the
    // foreground state ends.
    send("STOP", -1);
    assertTrue(service.isStopped() && !service.isPrepared());
    assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void completionFollowsRepeatAndAdvanceModes() throws IOException {
    // Each track lasts 1000 ms, so every idle(1000) reaches exactly one completion.
    for (String file : new String[] {"chime.wav", "bell.wav", "drum.wav"}) {
      addAsset("Audio541375/playlist_1/" + file, 1000);
    }
    Playlist playlist = playlist("Audio541375", "playlist_1");
    service.setPlaylist(playlist);

    // OFF: the next track follows, and the last one stops.
    send("PLAY", 1);
    idle(1000);
    assertEquals("Drum", service.getCurrentItem().title);
    idle(1000);
    assertTrue(service.isStopped());

    // With ALL_TRACKS, the completion of the last track (index 2) wraps around to index 0.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    send("PLAY", 2);
    idle(1000);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    // With ONE_TRACK, the completion replays index 0, so a fresh Preparing is broadcast.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    events.clear();
    idle(1000);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(events.contains("STATE_CHANGED Preparing") && service.isPlaying());

    // A MANUAL playlist stops after each track.
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
    idle(1000);
    assertTrue(service.isStopped());
  }

  @Test
  public void failingDataSourceBroadcastsError() {
    // Once this source throws on open, playing index 2 after index 0 shows that the failure stops
    // playback and the foreground state. The error extra is the exception's toString text.
    ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(REMOTE)), new IOException("unreachable"));
    service.setPlaylist(playlist());
    send("PLAY", 0);
    send("PLAY", 2);
    assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
    assertEquals("ERROR java.io.IOException: unreachable", events.get(events.size() - 1));
  }

  @Test
  public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() throws IOException {
    // The playlist is saved to file and the PLAY intent carries only its id and a PendingIntent
    // that loads it. The service has no playlist yet, so it stays null until the manager answers.
    Playlist saved = playlist();
    new Playlist.Loader(saved).save(app, "Audio541387_playlist.json");
    Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
    play.putExtra(EXTRA + "TRACK_INDEX", 1);
    play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
    play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
        Audio541387_PlaylistManager.createLoadIntent(app, "Audio541387_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
    service.onStartCommand(play, 0, 1);
    assertNull(service.getPlaylist());

    // The load intent started through the PendingIntent; running it on the manager loads the file,
    // and the next idle delivers the result so the service plays track 1.
    Intent load = shadowOf(app).getNextStartedService();
    Robolectric.buildIntentService(Audio541387_PlaylistManager.class, load).create().get().onHandleIntent(load);
    idle(0);
    assertEquals(saved.id, service.getPlaylist().id);
    assertEquals("Horn", service.getCurrentItem().title);
    assertTrue(service.isPlaying());
  }

  @Test
  public void shortFocusLossPausesUntilTheFocusReturns() {
    service.setPlaylist(playlist());
    send("PLAY", 0);
    // The listener from the focus request made by PLAY stands in for the system's focus callbacks.
    AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager()).getLastAudioFocusRequest().listener;
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(service.isPaused());
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(service.isPlaying());

    // A user action in between cancels the resume.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    // Called between the loss and the gain, as a user action would be, so the gain no longer
    // resumes playback.
    service.setResumeEnabled(false);
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertFalse(service.isPlaying());
  }
}
