/*
 * Drives the row context menus of the two audio screens, Audio541375 and Audio541387, as a user
 * does, and checks what each entry reaches. That covers the track info dialog, the ringtone,
 * notification and alarm defaults, sharing, and the download, cache and playback services.
 * ScreenHost launches the screens, binds the audio and cache services and feeds them every started
 * intent when run() is called, so each step that starts a service is followed by host.run(). A
 * local HttpServer serves the status page and the remote file. launchWithRemoteTracksOnServer
 * points the screen's saved playlist at that server before launch, which lets tests count page
 * requests or make the file unavailable. Menu entries are addressed by their group id.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RowContextMenuTest {
  /**
   * Prefix of this app's broadcast actions and intent extras, as the assertions build them.
   */
  private static final String P = "com.fensanex.saad_lamjarred.";
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

  @Rule
  public final ScreenHost host = new ScreenHost();
  /**
   * Declared after host so it is initialized after ScreenHost's constructor has reset the local
   * broadcast manager; a receiver registered on the old instance would hear nothing. Collects
   * SetRingtoneService's RINGTONE_SET and ERROR broadcasts in arrival order.
   */
  private final List<String> ringtoneBroadcasts = host.hear(P + "SetRingtoneService.", "RINGTONE_SET", "ERROR");
  private HttpServer server;
  private String base;
  /**
   * Written on the test thread and read on the server's handler thread, hence volatile. Tests
   * replace it before launching. With this page, the info dialog is expected to show 3 listeners,
   * 2 unique, a peak of 9, 128 kbps and the song "Song, live" with its comma kept.
   */
  private volatile String statusPage = "<html><body>3,1,9,100,2,128,Song, live</body></html>";
  /**
   * Incremented on the server thread; lets tests prove the page was requested once only.
   */
  private final AtomicInteger statusPageRequests = new AtomicInteger();

  @Before
  public void setUp() throws IOException {
    // AsyncTask background work runs inline on the calling thread, so a fetch finishes within the
    // step that starts it. One test swaps this for a queue.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Port 0 lets the system pick a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      statusPageRequests.incrementAndGet();
      AudioCacheServiceTest.respond(exchange, "text/html", statusPage);
    });
    server.createContext("/audio/evening.mp3", exchange -> AudioCacheServiceTest.respond(exchange, "audio/mpeg", "ID3 evening"));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Mounted storage and a granted storage permission are the starting point. Tests that need
    // them missing change them, and the storage state is restored afterwards.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app).grantPermissions(STORAGE);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Audio541387 as a later start finds it: the playlist an earlier run saved, built from the
   * screen's arrays as its manager does, with the remote file and the live stream on this test's
   * server.
   */
  private Audio541387 launchWithRemoteTracksOnServer() throws IOException {
    Resources res = host.app.getResources();
    String[] files = res.getStringArray(R.array.Audio541387_track_files);
    for (int i = 0; i < files.length; i++) {
      files[i] = files[i].replaceFirst("^http://[^/]+", base);
    }
    Playlist saved = new Playlist.Expander("Audio541387/playlist_3", "Audio541387/playlist_3").addTracks(files,
        res.getStringArray(R.array.Audio541387_track_titles), res.getStringArray(R.array.Audio541387_track_descriptions),
        res.getStringArray(R.array.Audio541387_track_types)).build();
    // Saved before the launch, so the screen starts with this playlist.
    new Playlist.Loader(saved).save(host.app, "Audio541387_playlist.json");
    return host.launch(Audio541387.class).get();
  }

  /** Long-presses the row as a user does; the position of that group's entry in the menu it opens, or -1. */
  private static int entry(Activity screen, int row, int group) {
    // The long click must be handled, or the latest dialog could be an earlier one. The context
    // menu shows as an AlertDialog whose list items are the MenuItems.
    assertTrue(ScreenHost.rows(screen).getChildAt(row).performLongClick());
    ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    for (int i = 0; i < menu.getCount(); i++) {
      if (((MenuItem) menu.getItem(i)).getGroupId() == group) {
        return i;
      }
    }
    // -1 means the menu leaves that group out, as with the ringtone entry on a device that cannot
    // call.
    return -1;
  }

  /** Picks that entry of the row's context menu. */
  private void choose(Activity screen, int row, int group) {
    int position = entry(screen, row, group);
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
    // Picking an entry may start services; run() hands their intents over before the test looks.
    host.run();
  }

  /** The cache actions come as menu items of their group with the row as item id. */
  private void act(Activity screen, int row, int group) {
    // Goes straight to onContextItemSelected with the row index as item id, so it reaches actions
    // even when the menu hides their entry.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    assertTrue(screen.onContextItemSelected(item));
  }

  /** A line of the track info dialog, or null when it is hidden. */
  private static String shown(Activity screen, int id) {
    // Dialog id 2 is the track info dialog, and it must be showing.
    Dialog info = shadowOf(screen).getDialogById(2);
    assertTrue(info.isShowing());
    TextView view = info.findViewById(id);
    // GONE and INVISIBLE both read as null.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void trackInfoOfAnAssetShowsItsTags() {
    Object[][] screens = {{Audio541375.class, "Audio541375/playlist_1", "bell.wav", "Bell"},
        {Audio541387.class, "Audio541387/playlist_3", "horn.wav", "Horn"}};
    for (Object[] s : screens) {
      // Tags go on the asset's data source, keyed as ScreenHost keys it by offset in the package,
      // so the screen's retriever finds them. No title tag is added, so the shown title is the
      // track's own.
      tag(host.source((String) s[1], (String) s[2]), "Artist " + s[3]);
      Activity screen = host.launch((Class<? extends Activity>) s[0]).get();
      // Row 1 of each screen is the tagged asset; group 6 opens the track info.
      choose(screen, 1, 6);
      assertEquals(s[3], shown(screen, R.id.title_text));
      assertEquals("Artist " + s[3], shown(screen, R.id.artist_text));
      assertEquals("Album", shown(screen, R.id.album_text));
      assertEquals("1999", shown(screen, R.id.year_text));
      // An asset is no live stream, so the stream lines stay hidden.
      assertNull(shown(screen, R.id.shoutcast_text));
    }
  }

  private static void tag(org.robolectric.shadows.util.DataSource source, String artist) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
  }

  @Test
  public void trackInfoOfARemoteFileReadsItsTagsFromTheUrl() {
    // This test launches without the server playlist, so the URL exactly as the resources give it
    // is tagged. The shadow retriever answers from these tags.
    tag(host.source(null, "http://media.example.com/audio/evening.mp3"), "Singer");
    Audio541387 screen = host.launch(Audio541387.class).get();
    // Row 2 is the remote file.
    choose(screen, 2, 6);
    assertEquals("Evening", shown(screen, R.id.title_text));
    assertEquals("Singer", shown(screen, R.id.artist_text));
    assertEquals("1999", shown(screen, R.id.year_text));
  }

  @Test
  public void trackInfoOfALiveStreamComesFromItsStatusPageAndCancellingStopsTheFetch() throws IOException {
    Audio541387 screen = launchWithRemoteTracksOnServer();
    // Row 3 is the live stream. With the inline executor, its status page is fetched before the
    // dialog is checked.
    choose(screen, 3, 6);
    String nl = System.lineSeparator();
    // The stream's own title, a blank line, then the song read from the page.
    assertEquals("Live radio" + nl + nl + "Song, live", shown(screen, R.id.title_text));
    String lines = shown(screen, R.id.shoutcast_text);
    assertTrue(lines, lines.startsWith("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9"));
    assertTrue(lines, lines.endsWith("Bitrate: 128 kbps"));
    shadowOf(screen).getDialogById(2).cancel();

    // The user gives up while the page is on its way.
    List<Runnable> fetches = new ArrayList<>();
    // From here on, AsyncTask work is queued instead of run, so the cancel can come before the
    // fetch.
    ShadowPausedAsyncTask.overrideExecutor(fetches::add);
    choose(screen, 3, 6);
    // Dialog 3 is the one showing while the fetch is pending; cancelling it is the user giving up.
    shadowOf(screen).getDialogById(3).cancel();
    ScreenHost.idle(0);
    // Running the queued work after the cancel must not reach the server. The count stays at the
    // first open's single request, and the info dialog does not come back.
    fetches.forEach(Runnable::run);
    host.run();
    assertEquals(1, statusPageRequests.get());
    assertFalse(shadowOf(screen).getDialogById(2).isShowing());
  }

  @Test
  public void aBadStatusPageShowsTheStreamItselfAndIsNotFetchedAgain() throws IOException {
    // A page the screen cannot read as stream status.
    statusPage = "<html><body>Stream offline</body></html>";
    Audio541387 screen = launchWithRemoteTracksOnServer();
    // Opened twice; the request count checked after the loop shows the second open did not ask the
    // server again.
    for (int i = 0; i < 2; i++) {
      choose(screen, 3, 6);
      assertEquals("Live radio", shown(screen, R.id.title_text));
      assertNull(shown(screen, R.id.shoutcast_text));
      // The fallback shows the stream's description from the playlist instead.
      assertEquals("A live stream", shown(screen, R.id.description_text));
    }
    assertEquals(1, statusPageRequests.get());
  }

  /** The default sound of that type is the track this screen's set registered last. */
  private void assertDefault(int ringtoneType, String title) {
    // Each set inserts a media row, so the latest insert belongs to the set just done.
    List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
    assertEquals(title, inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
    // The shadow resolver numbers inserted rows from 1, so the default's uri must end in the
    // insert count: after three sets it ends in /3.
    assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(),
        String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, ringtoneType)));
    // Consumes one broadcast per call, so the next call checks the next one.
    assertEquals("RINGTONE_SET", ringtoneBroadcasts.remove(0));
  }

  @Test
  public void setAsRingtoneNotificationOrAlarmMakesTheTrackThatDefault() {
    for (Activity screen : new Activity[] {host.launch(Audio541375.class).get(), host.launch(Audio541387.class).get()}) {
      // Row 0's title, read from the laid-out list, is the title each set must register.
      String title = ((TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.title)).getText().toString();
      // Group ids 1, 2 and 3 map in that order to these types.
      int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
      for (int group = 1; group <= 3; group++) {
        choose(screen, 0, group);
        assertDefault(types[group - 1], title);
      }
    }
  }

  @Test
  public void aRemoteTrackItsServerCannotServeGivesErrorAndRegistersNothing() throws IOException {
    // With this context gone, the server answers the file request with an error instead of the
    // audio.
    server.removeContext("/audio/evening.mp3");
    Audio541387 screen = launchWithRemoteTracksOnServer();
    // Group 1 on remote row 2 needs the file from the server before anything can be registered.
    choose(screen, 2, 1);
    host.run();
    assertEquals(Arrays.asList("ERROR"), ringtoneBroadcasts);
    // No media row is inserted when the file cannot be fetched.
    assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
  }

  private void writeSettings(int mode) {
    AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
    // Sets the WRITE_SETTINGS app op for this process's uid and the app's package.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
  }

  @Test
  public void withoutPermissionsTheSetCarriesOnOnceTheSettingsScreenAndTheStorageRequestGrantThem() {
    for (Class<? extends Activity> type : Arrays.asList(Audio541375.class, Audio541387.class)) {
      Activity screen = host.launch(type).get();
      writeSettings(AppOpsManager.MODE_ERRORED);
      shadowOf(host.app).denyPermissions(STORAGE);
      // Group 3 sets the alarm. With both write settings and storage refused, a support
      // AlertDialog shows first, and its positive button leads on.
      choose(screen, 0, 3);
      ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Lets posted work run before the started activity is read.
      ScreenHost.idle(0);
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals(50, settings.requestCode);
      // The user allows writing before coming back; the result itself carries no grant.
      writeSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

      // Only once settings can be written does the screen ask for storage.
      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
      host.run();
      // Nothing is set while the storage request is unanswered.
      assertTrue(ringtoneBroadcasts.isEmpty());
      shadowOf(host.app).grantPermissions(STORAGE);
      screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
      host.run();
      // The alarm is each screen's row 0 track.
      assertDefault(RingtoneManager.TYPE_ALARM, type == Audio541375.class ? "Chime" : "Whistle");
    }
  }

  @Test
  public void aLiveStreamAPhoneThatCannotCallAndNoExternalStorageEachGiveTheirToast() {
    Audio541387 streams = host.launch(Audio541387.class).get();
    // Row 3 is the live stream; group 2 asks for the notification sound.
    choose(streams, 3, 2);
    assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
    for (Activity screen : new Activity[] {streams, host.launch(Audio541375.class).get()}) {
      shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      // With no phone, the ringtone entry is left out of row 0's menu. act() still reaches the
      // action, which answers with a toast.
      assertEquals(-1, entry(screen, 0, 1));
      act(screen, 0, 1);
      assertEquals("This device cannot make calls: no ringtone to set", ShadowToast.getTextOfLatestToast());
      shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
      // The phone is back, so missing storage is now the only refusal.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      choose(screen, 0, 1);
      assertEquals("No external storage to save the ringtone to", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
    // None of the refusals started a set.
    assertTrue(ringtoneBroadcasts.isEmpty());
  }

  @Test
  public void shareSendsTheListeningToTextOfTheRow() {
    // An asset row shares its title alone; a remote row adds its URL, here the one from resources,
    // since these screens launch without the server playlist.
    Object[][] rows = {{Audio541375.class, 0, "Listening to Chime"},
        {Audio541387.class, 2, "Listening to Evening http://media.example.com/audio/evening.mp3"}};
    for (Object[] row : rows) {
      Activity screen = host.launch((Class<? extends Activity>) row[0]).get();
      choose(screen, (Integer) row[1], 4);
      assertEquals(row[2], ScreenHost.shared(screen));
    }
  }

  @Test
  public void downloadAndPlayPlaysTheTrackOnceCachedAndDeleteRemovesItsFile() throws IOException {
    // The player is on the other screen's list: the download's end brings this screen's list back.
    host.launch(Audio541375.class);
    Audio541387 screen = launchWithRemoteTracksOnServer();
    // Starting the other screen left the player's playlist as it was.
    assertEquals("Audio541375/playlist_1", host.audio.getPlaylist().id);
    String url = base + "/audio/evening.mp3";
    // Gives the player media info, 3 s long, for the rewritten URL, which ScreenHost's feed does
    // not know.
    ShadowMediaPlayer.addMediaInfo(host.source(null, url), new ShadowMediaPlayer.MediaInfo(3000, 0));
    // Group 11 downloads and plays; run() handles the cache and download intents until the player
    // is on this URL.
    act(screen, 2, 11);
    host.run();
    assertTrue(host.cache.isDownloaded(url));
    assertEquals(url, host.audio.getCurrentItem().uri);
    assertEquals(AudioService.State.Playing, host.audio.getState());

    File file = new File(host.cache.getFilePath(url));
    assertTrue(file.exists());
    // Group 19 deletes the cached file and its cache entry.
    act(screen, 2, 19);
    host.run();
    assertFalse(file.exists());
    assertFalse(host.cache.isDownloaded(url));
  }

  @Test
  public void downloadOnlyAndCancelReachTheCacheService() throws IOException {
    Audio541387 screen = launchWithRemoteTracksOnServer();
    String url = base + "/audio/evening.mp3";
    // Group 12 downloads only. No run() follows, so the downloader intent is still queued for
    // inspection.
    act(screen, 2, 12);
    Intent download = shadowOf(host.app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
    assertEquals(url, download.getStringExtra(P + "extra.FROM_URI"));
    // With true as the default, this check proves the extra is set to false.
    assertFalse(download.getBooleanExtra(P + "extra.AUTOPLAY", true));
    // The cache marks the item queued before any download runs.
    assertEquals(CacheItem.Status.QUEUED, host.cache.getItem(url).status);
    // Group 13 sends a CANCEL action for the same URL.
    act(screen, 2, 13);
    Intent cancel = shadowOf(host.app).getNextStartedService();
    assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(url, cancel.getStringExtra(P + "extra.FROM_URI"));
  }

  @Test
  public void playPauseRestartAndStopTheRowsTrackThroughTheAudioService() {
    Object[][] rows = {{Audio541375.class, "Bell"}, {Audio541387.class, "Horn"}};
    for (Object[] row : rows) {
      Activity screen = host.launch((Class<? extends Activity>) row[0]).get();
      // Group 14 plays row 1's asset.
      act(screen, 1, 14);
      host.run();
      assertEquals(row[1], host.audio.getCurrentItem().title);
      assertEquals(AudioService.State.Playing, host.audio.getState());
      // Moves the looper clock 2 s on, so the shadow player's position advances.
      ScreenHost.idle(2000);
      assertTrue(host.audio.getCurrentPosition() >= 2000);
      // Group 18 restarts the track from its start.
      act(screen, 1, 18);
      host.run();
      assertTrue(host.audio.getCurrentPosition() < 1000);
      // Then 16 pauses, 15 plays again and 17 stops.
      act(screen, 1, 16);
      host.run();
      assertEquals(AudioService.State.Paused, host.audio.getState());
      act(screen, 1, 15);
      host.run();
      assertEquals(AudioService.State.Playing, host.audio.getState());
      act(screen, 1, 17);
      host.run();
      assertEquals(AudioService.State.Stopped, host.audio.getState());
    }
  }
}
