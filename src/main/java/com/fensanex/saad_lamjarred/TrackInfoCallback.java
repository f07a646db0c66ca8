package com.fensanex.saad_lamjarred;

/**
 * Receives the tags a track info task read, on the main thread.
 */
public interface TrackInfoCallback {
  /**
   * trackInfo is null when the file could not be read or has no tags.
   */
  void onTrackInfo(TrackInfo trackInfo);
}
