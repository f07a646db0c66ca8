/*
 * Reads the stored player mode from the app's default shared preferences through one static
 * lookup, with no instances.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {
  private static final String KEY_PLAYER_MODE = "player_mode";

  private PodcastPreferences() {
  }

  /**
   * The stored mode's name, STREAM when none is stored.
   */
  public static PlayerMode getPlayerMode(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
    // valueOf maps the stored name back to its constant and throws IllegalArgumentException when
    // the name matches none.
    return PlayerMode.valueOf(name);
  }
}
