/*
 * Runs a MediaMetadataRetriever on a background thread against the URL in the first parameter.
 * TrackInfo then reads and releases the retriever, and the result, which may be null, goes to the
 * callback on the main thread.
 */
package com.fensanex.saad_lamjarred;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL, in the background and hands them to
 * the callback.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
  private final TrackInfoCallback callback;

  public RemoteTrackInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... params) {
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      // Only params[0] is read, so any further URLs are ignored, and the empty map adds no request
      // headers.
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      // setDataSource throws when the URL cannot be read as audio.
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    this.callback.onTrackInfo(trackInfo);
  }
}
