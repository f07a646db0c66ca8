/*
 * Holds one snapshot of a stream server's counters and its current song title in immutable fields,
 * with a shared empty instance for when nothing was read.
 */
package com.fensanex.saad_lamjarred;

/**
 * The status of a live stream, as its server's 7.html page reports it.
 */
public class TrackMetadata {
  /**
   * Every number is zero and the title is empty. A new instance with the same values is still a
   * different reference, so it does not count as empty.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");
  public final int currentListeners;
  /**
   * 1 while the stream is on the air, 0 when it is not.
   */
  public final int streamStatus;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  /**
   * In kbps.
   */
  public final int bitrate;
  private final String songTitle;

  TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.streamStatus = streamStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /**
   * The one instance that stands for "no metadata"; callers compare against it by reference.
   */
  public static TrackMetadata empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return this.songTitle;
  }
}
