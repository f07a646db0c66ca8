/*
 * Formats millisecond counts as minutes and seconds with US digits, whatever the user's locale.
 */
package com.fensanex.saad_lamjarred;

import java.util.Locale;

/**
 * Formats a play time for the controls.
 */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  /**
   * Milliseconds as "m:ss", for example 75000 as "1:15". The minutes are not wrapped into hours.
   */
  public static String format(long millis) {
    // Integer division truncates, so 1999 ms gives "0:01" and 3725000 ms gives "62:05".
    long seconds = millis / 1000L;
    return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
  }
}
