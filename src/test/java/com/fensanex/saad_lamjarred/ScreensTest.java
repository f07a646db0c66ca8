/*
 * Checks that each screen shows its title, the playback controls and one row per track. For
 * Audio541387 it also checks, through the manager's broadcasts, that a first start expands and
 * saves the list and a later start loads the saved file.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  @Rule
  public final ScreenHost host = new ScreenHost();

  /** The title, the controls and one row per track, each row showing its track's title. */
  private static void assertShows(Activity screen, int titleRes, int titlesRes) {
    String[] titles = screen.getResources().getStringArray(titlesRes);
    assertEquals(screen.getString(titleRes), ((AppCompatActivity) screen).getSupportActionBar().getTitle());
    for (int id : new int[] {R.id.music_controls, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title}) {
      assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
    }
    // Play or pause, whichever fits the player's state.
    assertTrue(screen.findViewById(R.id.play).isShown() != screen.findViewById(R.id.pause).isShown());
    RecyclerView list = ScreenHost.rows(screen);
    // The row count must equal the length of the titles array; only the first row's text is
    // compared.
    assertEquals(titles.length, list.getAdapter().getItemCount());
    TextView firstRow = list.getChildAt(0).findViewById(R.id.title);
    assertEquals(titles[0], firstRow.getText().toString());
  }

  @Test
  public void audio541375ShowsItsTracks() {
    Audio541375 screen = host.launch(Audio541375.class).get();
    assertShows(screen, R.string.Audio541375_activity_title, R.array.Audio541375_track_titles);
  }

  @Test
  public void audio541387GetsItsTracksThroughItsManagerAndLoadsThemLater() {
    // Listens for the four manager broadcasts by suffix; the returned list fills in as they arrive
    // and is read after each launch.
    List<String> broadcasts = host.hear("com.fensanex.saad_lamjarred.Audio541387.PlaylistManager.broadcast.",
        "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

    Audio541387 screen = host.launch(Audio541387.class).get();
    assertShows(screen, R.string.Audio541387_activity_title, R.array.Audio541387_track_titles);
    // A first start finds no saved file, so the manager expands the list and then saves it, in
    // that order.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 3));

    // A later start finds the saved file.
    broadcasts.clear();
    assertShows(host.launch(Audio541387.class).get(), R.string.Audio541387_activity_title, R.array.Audio541387_track_titles);
    assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    // Once the saved file is loaded, no expansion happens.
    assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
  }
}
