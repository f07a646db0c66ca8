/*
 * Runs download requests one at a time on the IntentService worker thread, taking source URI,
 * target path and options from intent extras, and reports each stage (downloading, progress,
 * downloaded, error, cancelled) as local broadcasts that also carry the request's own extras.
 * onHandleIntent checks the extras and calls downloadFile, which resolves the target file, holds a
 * Wi-Fi lock and hands the transfer to FileTransfer with a DownloadProgressListener. Cancel
 * requests are handled in onStartCommand on the main thread, which sets volatile flags shared with
 * the worker and the current listener. onCreate must run before any broadcast because it sets
 * broadcastManager.
 */
package com.fensanex.saad_lamjarred;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads a file and reports its state and progress through
 * local broadcasts.
 */
public class FileDownloader extends IntentService {

  public static final String ACTION_CANCEL = "com.fensanex.saad_lamjarred.FileDownloader.action.CANCEL";

  public static final String BROADCAST_CANCELLED = "com.fensanex.saad_lamjarred.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_DOWNLOADED = "com.fensanex.saad_lamjarred.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_DOWNLOADING = "com.fensanex.saad_lamjarred.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_ERROR = "com.fensanex.saad_lamjarred.FileDownloader.broadcast.ERROR";
  public static final String BROADCAST_PROGRESS = "com.fensanex.saad_lamjarred.FileDownloader.broadcast.PROGRESS";

  public static final String EXTRA_ACCEPT_HEADER = "com.fensanex.saad_lamjarred.extra.ACCEPT_HEADER";
  public static final String EXTRA_ERROR_MESSAGE = "com.fensanex.saad_lamjarred.extra.ERROR_MESSAGE";
  public static final String EXTRA_FROM_URI = "com.fensanex.saad_lamjarred.extra.FROM_URI";
  public static final String EXTRA_OVERWRITE = "com.fensanex.saad_lamjarred.extra.OVERWRITE";
  public static final String EXTRA_PROGRESS_BYTES = "com.fensanex.saad_lamjarred.extra.PROGRESS_BYTES";
  public static final String EXTRA_TIMESTAMP = "com.fensanex.saad_lamjarred.extra.TIMESTAMP";
  public static final String EXTRA_TO_PATH = "com.fensanex.saad_lamjarred.extra.TO_PATH";
  public static final String EXTRA_TOTAL_BYTES = "com.fensanex.saad_lamjarred.extra.TOTAL_BYTES";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fensanex.saad_lamjarred.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Set by a matching cancel or by onDestroy; checked after downloadFile returns to pick the
   * cancelled broadcast over the downloaded one.
   */
  private volatile boolean cancelled;
  /**
   * URI of the request the worker is handling, stored so onStartCommand can match a cancel's URI
   * against it.
   */
  private volatile String fromUri;
  // Allows cancellations to be ignored if they're for an older download
  private volatile long timestamp;

  @SuppressWarnings("all")
  LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  /**
   * Returns the target file when it already exists or the transfer completes. Returns null on
   * missing arguments or an IOException, the latter after an error broadcast. Throws
   * IllegalArgumentException when toPath is a directory and no filename can be guessed from the
   * URI.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
  {
    if (fromUri == null || toPath == null)
      return null;

    File toFile = new File(toPath);
    if (toFile.isDirectory())
    {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename == null)
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

      toFile = new File(toFile, filename); // Representing "./foo.pdf" relative to "/bar/"

    }

    // With overwrite false an existing file is returned without any transfer or downloading
    // broadcast, and the caller still reports it as downloaded.
    if (!overwrite && toFile.exists())
      return toFile; // Already downloaded

    // The lock keeps Wi-Fi up during the transfer, and the finally block below releases it on
    // every exit from the try.
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

    try
    {
      if (wifiLock != null)
      {
        // A single release frees the lock
        wifiLock.setReferenceCounted(false);

        try
        {
          // If acquiring fails the error is only logged and the download goes ahead without the
          // lock.
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException e)
        {
          e.printStackTrace();
        }
      }

      String toPathAbs = toFile.getAbsolutePath();

      // Let any UI components know this file is being downloaded
      Intent downloading = new Intent().setAction(BROADCAST_DOWNLOADING)
              .addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null)
        downloading.putExtras(intent.getExtras());
      broadcastManager.sendBroadcast(
              downloading.putExtra(EXTRA_FROM_URI, fromUri)
                      .putExtra(EXTRA_TO_PATH, toPathAbs));

      // Each download gets a new listener holding a copy of the request intent; storing it in the
      // field lets onStartCommand and onDestroy flag the running transfer.
      progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
      FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

      return toFile;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      broadcastError(fromUri, e.getMessage(), intent);
    }
    finally
    {
      if (wifiLock != null)
      {
        // isHeld guards the release for the case where acquire threw.
        if (wifiLock.isHeld())
        {
          wifiLock.release();
        }
      }
    }

    return null;
  }

  private void broadcastCancelled(String fromUri, Intent intent) {
    // Copied extras go in first, so the EXTRA_FROM_URI put afterwards overrides any value copied
    // from the request.
    Intent cancelledIntent = new Intent().setAction(BROADCAST_CANCELLED)
            .addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null && intent.getExtras() != null)
      cancelledIntent.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(
            cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri));
  }

  private void broadcastError(String fromUri, String message, Intent intent) {
    Intent errorIntent = new Intent().setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null && intent.getExtras() != null)
      errorIntent.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(
            errorIntent.putExtra(EXTRA_FROM_URI, fromUri)
                    .putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Volatile because the worker replaces it per download while main-thread callbacks read it to
   * cancel.
   */
  volatile DownloadProgressListener progressListener;

  @Override
  public void onDestroy() {
    // Flags both the service and the running listener, so the listener's next reportProgress
    // returns true.
    cancelled = true;
    if (progressListener != null)
      progressListener.cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was acted on in onStartCommand; its queued copy starts no download.
    if (ACTION_CANCEL.equals(intent.getAction()))
      return;
    // Stored before validation so a cancel arriving during the transfer can be matched; a missing
    // timestamp defaults to 0, which matches any cancel.
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwrite defaults to true, so a request without this extra always transfers again.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Cancellation wins even when downloadFile returned a file.
    if (cancelled) {
      broadcastCancelled(fromUri, intent);
    }
    else if (toFile != null) {
      Intent downloaded = new Intent().setAction(BROADCAST_DOWNLOADED)
              .addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null)
        downloaded.putExtras(intent.getExtras());
      broadcastManager.sendBroadcast(
              downloaded.putExtra(EXTRA_FROM_URI, fromUri)
                      .putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath()));
    }

  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Example: a cancel stamped 100 against a download stamped 150 is ignored as stale; a
        // cancel stamped 150 or later, or either stamp being 0, matches.
        boolean cancelCorrectFile = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

        // Since && binds tighter, a cancel with no URI always applies, regardless of timestamp;
        // otherwise the URI must be non-empty, equal the current one and pass the timestamp check.
        if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelCorrectFile) {
          cancelled = true;
          if (progressListener != null)
            progressListener.cancelled = true;

          broadcastCancelled(this.fromUri, intent);
          stopSelf(); // Drop any other file requests in the queue
        }
      }
    }
    // The cancel intent is still queued; onHandleIntent returns early for it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sends progress broadcasts for one download and lets FileTransfer read the cancel flag through
   * reportProgress.
   */
  final class DownloadProgressListener implements FileTransfer.TransferListener {

    DownloadProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent; // Additional params from the original request
    }

    volatile boolean cancelled;
    private String fromUri;

    private Intent originalIntent;
    private long totalBytes;

    @Override
    public final int getBufferSize() {
      // Five percent of the total size with a 2 MiB floor: a 100,000,000-byte file gives
      // 5,000,000, while a total of 0 (before setTotalBytes) gives 2,097,152.
      return Math.max((int) (totalBytes * .05), 1024 * 1024 * 2);
    }

    /**
     * Broadcasts progress with the last total set; once cancelled no broadcast is sent and true is
     * returned.
     */
    @Override
    public final boolean reportProgress(long progressBytes) {
      if (!cancelled) {
        Intent progress = new Intent().setAction(BROADCAST_PROGRESS)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
          progress.putExtras(originalIntent.getExtras());
        broadcastManager.sendBroadcast(
                progress.putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                        .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
      }
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

  }

}
