package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RowContextMenuTest {
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

  private ScreenHost host;
  private HttpServer server;
  private String base;
  private volatile String statusPage = "<html><body>3,1,9,100,2,128,Song, live</body></html>";
  private final AtomicInteger statusPageRequests = new AtomicInteger();
  private final List<String> ringtoneBroadcasts = new ArrayList<>();

  @Before
  public void setUp() throws IOException {
    host = new ScreenHost();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      statusPageRequests.incrementAndGet();
      respond(exchange, "text/html", statusPage);
    });
    server.createContext("/audio/evening.mp3", exchange -> respond(exchange, "audio/mpeg", "ID3 evening"));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app).grantPermissions(STORAGE);
    IntentFilter filter = new IntentFilter("com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.fensanex.saad_lamjarred.SetRingtoneService.ERROR");
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ringtoneBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private static void respond(HttpExchange exchange, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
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
    new Playlist.Loader(saved).save(host.app, "Audio541387_playlist.json");
    return host.launch(Audio541387.class).get();
  }

  /** Long-presses the row as a user does; the entry of that group in the menu it opens, or null. */
  private static MenuItem entry(Activity screen, int row, int group) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 1080, 1920);
    assertTrue(list.getChildAt(row).performLongClick());
    ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    for (int i = 0; i < menu.getCount(); i++) {
      MenuItem item = (MenuItem) menu.getItem(i);
      if (item.getGroupId() == group) {
        return item;
      }
    }
    return null;
  }

  private void choose(Activity screen, int row, int group) {
    assertTrue(screen.onContextItemSelected(entry(screen, row, group)));
    host.run();
  }

  /** The cache actions come as menu items of their group with the row as item id. */
  private void act(Activity screen, int row, int group) {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    assertTrue(screen.onContextItemSelected(item));
    host.run();
  }

  /** A line of the track info dialog, or null when it is hidden. */
  private static String shown(Activity screen, int id) {
    Dialog info = shadowOf(screen).getDialogById(2);
    assertTrue(info.isShowing());
    TextView view = info.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void trackInfoOfAnAssetShowsItsTags() {
    Object[][] screens = {{Audio541375.class, "Audio541375/playlist_1", "bell.wav", "Bell"},
        {Audio541387.class, "Audio541387/playlist_3", "horn.wav", "Horn"}};
    for (Object[] s : screens) {
      tag(host.source((String) s[1], (String) s[2]), "Artist " + s[3]);
      Activity screen = host.launch((Class<? extends Activity>) s[0]).get();
      choose(screen, 1, 6);
      assertEquals(s[3], shown(screen, R.id.title_text));
      assertEquals("Artist " + s[3], shown(screen, R.id.artist_text));
      assertEquals("Album", shown(screen, R.id.album_text));
      assertEquals("1999", shown(screen, R.id.year_text));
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
    tag(host.source(null, "http://media.example.com/audio/evening.mp3"), "Singer");
    Audio541387 screen = host.launch(Audio541387.class).get();
    choose(screen, 2, 6);
    assertEquals("Evening", shown(screen, R.id.title_text));
    assertEquals("Singer", shown(screen, R.id.artist_text));
    assertEquals("1999", shown(screen, R.id.year_text));
  }

  @Test
  public void trackInfoOfALiveStreamComesFromItsStatusPageAndCancellingStopsTheFetch() throws IOException {
    Audio541387 screen = launchWithRemoteTracksOnServer();
    choose(screen, 3, 6);
    String nl = System.lineSeparator();
    assertEquals("Live radio" + nl + nl + "Song, live", shown(screen, R.id.title_text));
    String lines = shown(screen, R.id.shoutcast_text);
    assertTrue(lines, lines.startsWith("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9"));
    assertTrue(lines, lines.endsWith("Bitrate: 128 kbps"));
    shadowOf(screen).getDialogById(2).cancel();

    // The user gives up while the page is on its way.
    List<Runnable> fetches = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(fetches::add);
    choose(screen, 3, 6);
    shadowOf(screen).getDialogById(3).cancel();
    shadowOf(Looper.getMainLooper()).idle();
    fetches.forEach(Runnable::run);
    host.run();
    assertEquals(1, statusPageRequests.get());
    assertFalse(shadowOf(screen).getDialogById(2).isShowing());
  }

  @Test
  public void aBadStatusPageShowsTheStreamItselfAndIsNotFetchedAgain() throws IOException {
    statusPage = "<html><body>Stream offline</body></html>";
    Audio541387 screen = launchWithRemoteTracksOnServer();
    for (int i = 0; i < 2; i++) {
      choose(screen, 3, 6);
      assertEquals("Live radio", shown(screen, R.id.title_text));
      assertNull(shown(screen, R.id.shoutcast_text));
      assertEquals("A live stream", shown(screen, R.id.description_text));
    }
    assertEquals(1, statusPageRequests.get());
  }
}
