/*
 * Runs FileDownloader against a local HttpServer, calling onHandleIntent on the test thread and
 * idling the main looper so the local broadcasts reach received. The server answers paths starting
 * with "/missing" with a 404 and no body, and paths starting with "/page" as text/html. Every
 * other path gets SOUND as audio/mpeg. onRequest runs at the start of each request on the server
 * thread, so a test can inject a cancel while a download is in progress.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

  /**
   * Only the length and the exact bytes of SOUND matter; they are compared with the written file
   * and the progress extras.
   */
  private static final byte[] SOUND = "ID3 not really a sound, but bytes".getBytes();

  private final List<Intent> received = new ArrayList<>();
  private Application app;
  private HttpServer server;
  private String base;
  /**
   * volatile because the test thread sets it and the server's handler thread reads it.
   */
  private volatile Runnable onRequest = () -> { };

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Port 0 takes a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      onRequest.run();
      String path = exchange.getRequestURI().getPath();
      int status = path.startsWith("/missing") ? 404 : 200;
      exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
      // Length -1 means the 404 has no body. The 200 response declares exactly SOUND.length, which
      // the total-bytes extra is checked against.
      exchange.sendResponseHeaders(status, status == 200 ? SOUND.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (status == 200)
          out.write(SOUND);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    IntentFilter filter = new IntentFilter();
    for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
            FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED))
      filter.addAction(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  /**
   * A null argument leaves its extra out, which the error test uses to send an incomplete request.
   */
  private Intent request(String path, String toPath) {
    Intent intent = new Intent(app, FileDownloader.class);
    if (path != null)
      intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
    if (toPath != null)
      intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
    return intent;
  }

  /** Hands the request to a fresh service the way its worker thread would, then delivers the broadcasts. */
  private FileDownloader download(Intent intent) {
    FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
    service.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  private List<String> actions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : received)
      actions.add(intent.getAction());
    return actions;
  }

  @Test
  public void downloadsToPathWithProgress() throws Exception {
    File dir = app.getDir("downloads", Context.MODE_PRIVATE);
    // The target is a directory, so the file takes its name from the last segment of the URI,
    // "track.mp3".
    download(request("/sounds/track.mp3", dir.getPath()));

    File file = new File(dir, "track.mp3");
    assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
    assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
            FileDownloader.BROADCAST_DOWNLOADED), actions());
    // The body is small, so one progress broadcast arrives, with both progress and total equal to
    // SOUND.length.
    Intent progress = received.get(1);
    assertEquals(SOUND.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
    assertEquals(SOUND.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));

    // Without overwrite an existing file is reported as downloaded at once.
    received.clear();
    download(request("/sounds/track.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
    assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED), actions());
  }

  @Test
  public void reportsErrors() {
    String toPath = new File(app.getFilesDir(), "failed.mp3").getPath();
    ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
    // The first two requests fail after DOWNLOADING has been sent, and the third, with no target
    // path, fails before it, which makes five broadcasts in all.
    download(request("/missing.mp3", toPath));
    download(request("/page.mp3", toPath).putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable));
    download(request("/sound.mp3", null));

    assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR,
            FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR,
            FileDownloader.BROADCAST_ERROR), actions());
    assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
    assertTrue(received.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
    assertEquals(app.getString(R.string.error_invalid_parameters),
            received.get(4).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
  }

  @Test
  public void cancelsOnlyTheMatchingDownload() throws Exception {
    Intent intent = request("/sound.mp3", new File(app.getFilesDir(), "cancelled.mp3").getPath());
    // A cancel with no extras at all stops whatever is running.
    for (String cancelPath : new String[]{"/other.mp3", "/sound.mp3", null}) {
      received.clear();
      FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
      Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
      if (cancelPath != null)
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + cancelPath);
      // The cancel arrives through onStartCommand while the worker is downloading.
      onRequest = () -> service.onStartCommand(cancel, 0, 2);
      service.onHandleIntent(intent);
      // The cancel request is queued for the worker too, as a download it must not start.
      service.onHandleIntent(cancel);
      shadowOf(Looper.getMainLooper()).idle();
      boolean matching = !"/other.mp3".equals(cancelPath);
      assertEquals(matching, actions().contains(FileDownloader.BROADCAST_CANCELLED));
      assertEquals(!matching, actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
      assertFalse(actions().contains(FileDownloader.BROADCAST_ERROR));
    }
  }
}
