/*
 * Drives AudioCacheService and its helper IntentServices under Robolectric against a local HTTP
 * server, playing the host's part by hand. Each started service intent is pulled from the shadow
 * application and run explicitly, and the main looper is idled so posted work and local broadcasts
 * arrive. A recorder collects every cache broadcast in delivery order. The tests check item
 * status, files on disk, broadcasts, foreground state and which service is started next.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private static final String P = "com.fensanex.saad_lamjarred.";
  /**
   * setUp registers each of these under the AudioCache.broadcast prefix, so an action missing from
   * this list is never recorded.
   */
  private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
      "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR"};

  private Application app;
  private HttpServer server;
  private String url;
  private String tmpdir;
  private ServiceController<AudioCacheService> controller;
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    // The host's part: Android points java.io.tmpdir at the app's cache directory.
    tmpdir = System.getProperty("java.io.tmpdir");
    System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
    // AsyncTasks then run inline on the calling thread, so their results are in place as soon as
    // the call returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Port 0 asks for any free port, and base() reads the port that was picked, so URLs can only
    // be built after the server is created.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", "ID3 song"));
    server.createContext("/page.html", exchange -> respond(exchange, "text/html", "<html>"));
    server.start();
    url = base() + "/song.mp3";
    IntentFilter filter = new IntentFilter();
    for (String action : BROADCASTS) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    // A broadcast with no categories matches whatever categories the filter lists, and this filter
    // also admits broadcasts that carry the default category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    if (controller != null) {
      controller.destroy();
    }
    server.stop(0);
    // One test turns caching off through this static field, and resetting it keeps later tests
    // from inheriting that setting.
    CacheSettings.cacheEnabled = true;
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  private String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  static void respond(HttpExchange exchange, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    // The length is sent before the body so the client gets a fixed Content-Length, and closing
    // the body stream ends the exchange.
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** A screen binds the cache service and talks to it through the ServiceBinder. */
  private AudioCacheService bind() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    Intent intent = new Intent(app, AudioCacheService.class);
    // The controller keeps a strong hold on the service, so the binder's weak reference still
    // resolves here and through tearDown.
    return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
  }

  /** A screen starts the cache service with an intent; the host hands it on. */
  private void command(Intent intent) {
    app.startService(intent);
    // The intent handed on is the one startService recorded, checked by next(), with start id 1 as
    // for a first start.
    controller.get().onStartCommand(next(AudioCacheService.class), 0, 1);
    idle();
  }

  private Intent next(Class<?> type) {
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** The host runs a started IntentService on its intent. */
  private <T extends IntentService> void handle(Class<T> type, Intent intent) {
    IntentServiceController<T> service = Robolectric.buildIntentService(type, intent).create();
    // handleIntent runs onHandleIntent on the test thread, and destroy ends the service before
    // idle delivers whatever it posted.
    service.handleIntent().destroy();
    idle();
  }

  private <T extends IntentService> void runNext(Class<T> type) {
    handle(type, next(type));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent last(String action) {
    // Scans the whole list and keeps the last match, so earlier broadcasts of the same action are
    // ignored; returns null when none arrived.
    Intent found = null;
    for (Intent intent : broadcasts) {
      if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
        found = intent;
      }
    }
    return found;
  }

  private AudioCacheService downloaded() {
    AudioCacheService service = bind();
    assertTrue(service.download(url, false, false, null));
    runNext(FileDownloader.class);
    return service;
  }

  @Test
  public void downloadIntentCachesTheFileAndAutoplays() throws IOException {
    AudioCacheService service = bind();
    Intent play = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
    // The service is expected to fire this after the download, so its START action later shows up
    // as the next started service.
    PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    command(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", url)
        .putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    runNext(FileDownloader.class);
    String path = service.getFilePath(url);
    assertTrue(service.isDownloaded(url));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    assertEquals("ID3 song", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(P + "AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void secondDownloadAnswersAlreadyInCache() {
    AudioCacheService service = downloaded();
    // The second call still returns true, but the test expects no downloader to start and the item
    // to be back at READY.
    assertTrue(service.download(url, false, false, null));
    idle();
    assertEquals(service.getFilePath(url), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void downloadThatStartsNothingRaisesNoForegroundNorCounter() {
    AudioCacheService service = bind();
    // An empty URL and a disabled cache both return false, and neither may leave a foreground
    // notification or a started downloader.
    assertFalse(service.download("", false, false, null));
    CacheSettings.cacheEnabled = false;
    assertFalse(service.download(url, false, false, null));
    assertNull(shadowOf(service).getLastForegroundNotification());
    assertNull(shadowOf(app).getNextStartedService());

    // One real download then ends foreground mode: the calls above left no count behind.
    CacheSettings.cacheEnabled = true;
    assertTrue(service.download(url, false, false, null));
    runNext(FileDownloader.class);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelDownloadOfQueuedItemEndsCancelled() throws Exception {
    CountDownLatch requested = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // The handler blocks until release opens, which keeps the download in flight long enough to
    // cancel it.
    server.createContext("/slow.mp3", exchange -> {
      requested.countDown();
      try {
        release.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      respond(exchange, "audio/mpeg", "late");
    });
    String slow = base() + "/slow.mp3";
    AudioCacheService service = bind();
    service.download(slow, false, false, null);
    // The host hands the request to the downloader, which runs it on its worker thread.
    IntentServiceController<FileDownloader> downloader =
        Robolectric.buildIntentService(FileDownloader.class).create();
    downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
    // Once the request has reached the server, the downloader's worker thread is known to be
    // mid-download.
    assertTrue(requested.await(5, TimeUnit.SECONDS));
    assertEquals(CacheItem.Status.QUEUED, service.getItem(slow).status);

    service.cancelDownload(slow);
    // The cancel sends the downloader a second intent, which is delivered the same way as the
    // first with start id 2.
    downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
    downloader.destroy(); // the cancel stopped the downloader
    release.countDown();
    // The worker thread ends only after the server answers, and joining it lets its result post
    // before idle runs the main looper.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("IntentService[FileDownloader]")) {
        thread.join(5000);
      }
    }
    idle();
    assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
    assertFalse(service.isDownloaded(slow));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteIntentRemovesTheFile() {
    AudioCacheService service = downloaded();
    String path = service.getFilePath(url);
    command(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", url));
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(url));
    // The entry survives the delete with status READY; only the file and the downloaded flag go.
    assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
  }

  @Test
  public void statusChangeIsBroadcast() {
    AudioCacheService service = bind();
    service.setStatus(url, CacheItem.Status.PLAYING);
    idle();
    Intent change = last("STATUS_CHANGE");
    assertEquals("PLAYING", change.getStringExtra(P + "extra.STATUS"));
    assertEquals(url, change.getStringExtra(P + "extra.FILE"));
  }

  @Test
  public void saveCacheWritesTheCacheAndTheLoaderReadsItBack() {
    AudioCacheService service = bind();
    // Switching starts a loader for the file; none exists yet, so the cache starts empty.
    service.switchCache("saved.dat");
    runNext(AudioCacheLoader.class); // no file yet
    service.updateItem(url, 7, CacheItem.Status.DOWNLOADED);
    command(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
    runNext(AudioCacheSaver.class);
    assertEquals("saved.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
    command(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
    runNext(AudioCacheLoader.class);
    assertEquals("saved.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));

    // A new process: the registry is empty, the file is all there is.
    controller.destroy();
    shadowOf(app).clearStartedServices();
    // Clearing the registry entry forces the next switch to read the file from disk, as a fresh
    // process would, and version 7 must come back from it.
    AudioCacheService.registerCacheMap("saved.dat", null);
    service = bind();
    service.switchCache("saved.dat");
    runNext(AudioCacheLoader.class);
    assertEquals(7, service.getItem(url).version);
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
  }

  @Test
  public void loadAndMergeFoldsTheOldCacheInAndDeletesItsFile() throws Exception {
    // Built with 8 and no listener, then written straight to old.dat as a cache file left on disk.
    AudioCacheMap old = new AudioCacheMap(8, null);
    old.setStatus("old-track", CacheItem.Status.DOWNLOADED);
    AudioCacheSaver.write(app, "old.dat", old);
    AudioCacheService service = bind();
    // An entry gathered before the first switch is kept through it.
    service.setStatus(url, CacheItem.Status.QUEUED);
    service.switchCache("merged.dat");
    runNext(AudioCacheLoader.class);

    // The merge adds the old entries beside the current ones, including the QUEUED entry set
    // before the switch, then deletes old.dat and drops its registry entry.
    service.loadAndMerge("old.dat");
    runNext(AudioCacheLoader.class);
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old-track").status);
    assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
    assertFalse(app.getFileStreamPath("old.dat").exists());
    assertNull(AudioCacheService.getCacheMap("old.dat"));
    // With the file gone, a second merge starts no loader.
    service.loadAndMerge("old.dat");
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void downloadFinishedUnderAnotherCacheReachesItThroughTheUpdater() throws Exception {
    AudioCacheService service = bind();
    service.switchCache("first.dat");
    runNext(AudioCacheLoader.class);
    service.download(url, false, false, null);
    // The downloader's intent is taken now but handled only after first.dat has been saved and
    // second.dat loaded.
    Intent request = next(FileDownloader.class);
    service.switchCache("second.dat");
    runNext(AudioCacheSaver.class);
    runNext(AudioCacheLoader.class);

    handle(FileDownloader.class, request);
    // The updater writes the finished download into first.dat, both in the registry and on disk,
    // while the current cache never gains the item.
    runNext(AudioCacheUpdater.class);
    assertTrue(AudioCacheService.getCacheMap("first.dat").isDownloaded(url));
    assertTrue(AudioCacheLoader.read(app, "first.dat").isDownloaded(url));
    assertFalse(service.containsItem(url));
    assertNotNull(last("DOWNLOADED"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void entryPushedOutPastCapacityLosesItsFile() throws IOException {
    List<String> deleted = new ArrayList<>();
    // Built with 1, the map keeps a single entry, so adding "b" pushes "a" out; the listener
    // receives the key and a result of true, and the file is gone.
    AudioCacheMap map = new AudioCacheMap(1, (key, path, result) -> deleted.add(key + " " + result));
    map.setFileName("a", "a.mp3");
    File file = new File(map.getFilePath("a"));
    // The file must exist on disk for the eviction to delete it, and its path comes from the map
    // itself.
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    map.setStatus("b", CacheItem.Status.QUEUED);
    assertFalse(map.containsItem("a"));
    assertFalse(file.exists());
    assertEquals("[a true]", deleted.toString());
  }

  @Test
  public void failuresAreBroadcastAsErrors() {
    AudioCacheService service = bind();
    String page = base() + "/page.html";
    // The server answers this URL with text/html; the test expects ERROR status, no file, and that
    // type named in the ERROR extra.
    service.download(page, false, false, null);
    runNext(FileDownloader.class);
    assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
    assertFalse(new File(service.getFilePath(page)).exists());
    assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
    assertTrue(shadowOf(service).isForegroundStopped());

    // Cleared so that last() sees only what the following load sends.
    broadcasts.clear();
    command(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", "missing.dat"));
    runNext(AudioCacheLoader.class);
    assertNotNull(last("ERROR"));
    assertNull(last("LOADED"));
  }
}
