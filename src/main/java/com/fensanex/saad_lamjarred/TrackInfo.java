/*
 * Holds the artist, album and year tags of one audio file, read from a retriever whose data source
 * the caller has already set.
 */
package com.fensanex.saad_lamjarred;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
  public final String artist;
  public final String album;
  public final String year;

  TrackInfo(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /**
   * Reads the tags of the retriever's data source and releases it. Null when the file has none of
   * them.
   */
  static TrackInfo read(MediaMetadataRetriever retriever) {
    try {
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // One present tag is enough to make an instance, and the missing ones stay null in it.
      if (artist == null && album == null && year == null) {
        return null;
      }

      return new TrackInfo(artist, album, year);
    } finally {
      try {
        retriever.release();
      } catch (java.io.IOException e) {
        e.printStackTrace();
      }
    }
  }
}
