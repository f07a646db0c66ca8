/*
 * Runs once per stream uri: doInBackground builds the status page's URL from the stream's scheme,
 * host and port, fetches and parses the page, and records an error code whenever it returns null.
 * onPostExecute then reports on the main thread, calling onResult with the uri and code before
 * onMetadata gets an empty record, so a listener gets onMetadata whether or not the fetch worked.
 */
package com.fensanex.saad_lamjarred;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page 7.html from a live stream's server in the background and reads it. The
 * page's body is one comma list: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title (which may hold commas itself).
 */
public class AssetMetadataTask extends AsyncTask<String, Void, TrackMetadata> {
  /**
   * The server answered with an error status.
   */
  static final int ERROR_STATUS = -1;
  /**
   * The server could not be reached or read; a later try may succeed.
   */
  private static final int ERROR_CONNECTION = -2;
  /**
   * The page is not a status list.
   */
  static final int ERROR_FORMAT = -3;

  /**
   * Both are called on the main thread.
   */
  public interface Listener {
    void onMetadata(TrackMetadata metadata);

    /**
     * Called on a failure, before onMetadata gets TrackMetadata.empty(), with the stream's uri and
     * a negative code.
     */
    void onResult(String uri, int error);
  }

  private final Listener listener;
  /**
   * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
   */
  private String uri;
  private int error;

  public AssetMetadataTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... params) {
    this.uri = params[0];
    try {
      URL stream = new URL(this.uri);
      // The stream's path and query are dropped; a port of -1, meaning none was given, makes the
      // URL use the scheme's default port.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      try {
        // The server sends the stream itself instead of the page to anything but a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          this.error = ERROR_STATUS;
          return null;
        }

        TrackMetadata metadata = parse(Playlist.Loader.readText(connection.getInputStream()));
        if (metadata == null) {
          this.error = ERROR_FORMAT;
        }

        return metadata;
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      e.printStackTrace();
      this.error = ERROR_CONNECTION;
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    if (metadata == null) {
      this.listener.onResult(this.uri, this.error);
      metadata = TrackMetadata.empty();
    }

    this.listener.onMetadata(metadata);
  }

  /**
   * Reads the body's text without its tags: "<html><body>3,1,9,100,2,128,Song, live</body></html>"
   * gives 3 current listeners, status 1, peak 9, max 100, 2 unique listeners, 128 kbps and the
   * title "Song, live". Null when the list is short or a number is not one.
   */
  private static TrackMetadata parse(String html) {
    // Tags are stripped first, then the limit of 7 stops splitting after the sixth comma, so
    // commas in the title stay in the last field.
    String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    // Six fields or fewer, such as an empty page, give null and so ERROR_FORMAT.
    if (fields.length < 7) {
      return null;
    }

    try {
      return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
          Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
