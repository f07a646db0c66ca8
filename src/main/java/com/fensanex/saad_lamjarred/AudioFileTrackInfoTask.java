/*
 * Reads the tags of asset tracks: the caller opens the descriptor, the task reads its tags with
 * MediaMetadataRetriever off the main thread, and onPostExecute passes the TrackInfo, or null, to
 * the callback on the main thread.
 */
package com.fensanex.saad_lamjarred;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file in the background and hands them to the callback. The file
 * descriptor is closed when done.
 */
public class AudioFileTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> {
  private final TrackInfoCallback callback;

  public AudioFileTrackInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor fd = params[0];
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      // Offset and length are needed because an asset descriptor can cover a section of a larger
      // file.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      // setDataSource throws when the file cannot be read as audio.
      e.printStackTrace();
      return null;
    } finally {
      try {
        fd.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    // A null here means the file could not be read, so callbacks must accept it.
    this.callback.onTrackInfo(trackInfo);
  }
}
