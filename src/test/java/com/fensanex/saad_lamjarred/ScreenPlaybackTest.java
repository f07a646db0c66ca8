/*
 * Drives both player screens the way a user does, through row clicks, control buttons, seek-bar
 * touches and options-menu items. It then checks the result on screen and in host.audio, the audio
 * service the rule exposes. Each scenario is a private method that takes a launched screen, and a
 * pair of tests calls it once per screen class. The helpers act first, then call host.run() or
 * idle, so the asserts come after the queued work. Assertions read button visibility, texts and
 * the now-playing mark, plus the service's state, current item, position and modes.
 */
package com.fensanex.saad_lamjarred;

import static com.fensanex.saad_lamjarred.ScreenHost.idle;
import static com.fensanex.saad_lamjarred.ScreenHost.rows;
import static com.fensanex.saad_lamjarred.ScreenHost.shared;
import static com.fensanex.saad_lamjarred.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import java.util.HashSet;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Playback, controls and options menu of both screens, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {
  /**
   * A fresh host for every test; each scenario launches its screens through it and reads the
   * playing service from it.
   */
  @Rule
  public final ScreenHost host = new ScreenHost();

  /** The one row that shows the now-playing mark, or -1. */
  private static int markedRow(Activity screen) {
    RecyclerView list = rows(screen);
    int marked = -1;
    for (int i = 0; i < list.getChildCount(); i++) {
      if (list.getChildAt(i).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE) {
        // Fails the test if a second row also shows the mark, so at most one row may ever be
        // marked.
        assertEquals(-1, marked);
        // Adapter position rather than child index, so the value names the track in the list.
        marked = list.getChildAdapterPosition(list.getChildAt(i));
      }
    }
    return marked;
  }

  private void tap(Activity screen, int id) {
    screen.findViewById(id).performClick();
    host.run();
  }

  private void tapRow(Activity screen, int row) {
    rows(screen).getChildAt(row).performClick();
    host.run();
  }

  /** An item of the screen's options menu, made again as the toolbar does after an invalidate. */
  private static MenuItem menuItem(Activity screen, int id) {
    // Invalidating and then idling lets the menu be rebuilt, so checked flags reflect the modes as
    // they are now.
    screen.invalidateOptionsMenu();
    idle(0);
    return shadowOf(screen).getOptionsMenu().findItem(id);
  }

  private void select(Activity screen, int id) {
    // The handler is called directly with the rebuilt item, as a toolbar tap would, and then
    // whatever it queued is run.
    screen.onOptionsItemSelected(menuItem(screen, id));
    host.run();
  }

  /** The controls show a playing track (pause button) or not (play button), and its title. */
  private void assertControls(Activity screen, boolean playing, String title) {
    // Exactly one of play and pause is visible: a playing state hides play and shows pause,
    // otherwise the reverse.
    assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(title, text(screen, R.id.track_title));
  }

  private static String title(Activity screen, int track) {
    // The titles array is chosen by screen class; any screen that is not an Audio541375 reads
    // Audio541387's titles.
    int titles = screen instanceof Audio541375 ? R.array.Audio541375_track_titles : R.array.Audio541387_track_titles;
    return screen.getResources().getStringArray(titles)[track];
  }

  // A tap on a row.

  @Test
  public void audio541375TapOnARowPlaysIt() {
    tapOnARowPlaysIt(host.launch(Audio541375.class).get());
  }

  @Test
  public void audio541387TapOnARowPlaysIt() {
    tapOnARowPlaysIt(host.launch(Audio541387.class).get());
  }

  private void tapOnARowPlaysIt(Activity screen) {
    String second = title(screen, 1);
    tapRow(screen, 1);
    assertEquals(second, host.audio.getCurrentItem().title);
    assertControls(screen, true, second);
    // A total of 0:03 matches the 3000 ms track length that the seek bar's maximum also shows.
    assertEquals("0:03", text(screen, R.id.time_total));
    assertEquals(1, markedRow(screen));
    // 1500 ms of play shows as 0:01, not 0:02, so the time is shown in whole seconds, rounded
    // down.
    idle(1500);
    assertEquals("0:01", text(screen, R.id.time_current));
  }

  // Play, pause, previous and next while the service plays this screen's list.

  @Test
  public void audio541375ControlsWorkThroughTheService() {
    controlsWorkThroughTheService(host.launch(Audio541375.class).get());
  }

  @Test
  public void audio541387ControlsWorkThroughTheService() {
    controlsWorkThroughTheService(host.launch(Audio541387.class).get());
  }

  private void controlsWorkThroughTheService(Activity screen) {
    String first = title(screen, 0);
    String second = title(screen, 1);
    // A fresh launch plays the first track.
    assertControls(screen, true, first);
    // Pause and play are each checked twice: in the service state and in the swapped buttons.
    tap(screen, R.id.pause);
    assertEquals(AudioService.State.Paused, host.audio.getState());
    assertControls(screen, false, first);
    tap(screen, R.id.play);
    assertEquals(AudioService.State.Playing, host.audio.getState());
    assertControls(screen, true, first);
    tap(screen, R.id.next);
    assertEquals(second, host.audio.getCurrentItem().title);
    assertControls(screen, true, second);
    // next moves the mark to row 1 as well; prev then brings it back to row 0.
    assertEquals(1, markedRow(screen));
    tap(screen, R.id.prev);
    assertEquals(first, host.audio.getCurrentItem().title);
    assertControls(screen, true, first);
    assertEquals(0, markedRow(screen));
  }

  // Dragging the seek bar.

  @Test
  public void audio541375SeekBarSeeksTheService() {
    seekBarSeeksTheService(host.launch(Audio541375.class).get());
  }

  @Test
  public void audio541387SeekBarSeeksTheService() {
    seekBarSeeksTheService(host.launch(Audio541387.class).get());
  }

  private void seekBarSeeksTheService(Activity screen) {
    SeekBar bar = screen.findViewById(R.id.seekbar);
    assertEquals(3000, bar.getMax());
    long now = SystemClock.uptimeMillis();
    // Three quarters of the width gives a progress near 2250 of 3000, hence the check for above
    // 2000 and the 0:02 display.
    int x = bar.getWidth() * 3 / 4;
    // A down at the left edge, a move to x and an up at x, all with one timestamp, form a drag
    // that the SeekBar handles as a user's.
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 0, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 0, 0));
    idle(0);
    assertTrue(bar.getProgress() > 2000);
    // The service position must equal the bar's progress exactly, so the seek reaches the service
    // unchanged.
    assertEquals(bar.getProgress(), host.audio.getCurrentPosition());
    assertEquals("0:02", text(screen, R.id.time_current));
  }

  // Shuffle and repeat.

  @Test
  public void audio541375ModesCycleAndLast() {
    modesCycleAndLast(host.launch(Audio541375.class));
  }

  @Test
  public void audio541387ModesCycleAndLast() {
    modesCycleAndLast(host.launch(Audio541387.class));
  }

  private static ColorFilter filter(Activity screen, int id) {
    return ((ImageView) screen.findViewById(id)).getColorFilter();
  }

  private static int repeatIcon(Activity screen) {
    return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
  }

  private void modesCycleAndLast(ActivityController<? extends Activity> controller) {
    Activity screen = controller.get();
    // The shuffle filter before any tap is the off look; repeat starts off too, so both indicators
    // share it.
    ColorFilter off = filter(screen, R.id.indicator_shuffle);
    assertEquals(off, filter(screen, R.id.indicator_repeat));
    tap(screen, R.id.indicator_shuffle);
    // The filter after the tap is the on look, which repeat must later match.
    ColorFilter on = filter(screen, R.id.indicator_shuffle);
    assertNotEquals(off, on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    // Repeat cycles from off to one track, then to all tracks; the icon becomes the repeat-one
    // drawable, then the plain repeat drawable.
    tap(screen, R.id.indicator_repeat);
    assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    tap(screen, R.id.indicator_repeat);
    assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(screen));
    assertEquals(on, filter(screen, R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    // The switch to all tracks is also announced by a toast.
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    // The menu's items follow the modes that were set by the indicator taps.
    assertTrue(menuItem(screen, R.id.shuffle_mode_on).isChecked());
    assertTrue(menuItem(screen, R.id.repeat_mode_all).isChecked());

    // A new start of the screen shows and plays the stored modes.
    controller.pause().stop().destroy();
    screen = host.launch(screen.getClass()).get();
    assertEquals(on, filter(screen, R.id.indicator_shuffle));
    assertEquals(on, filter(screen, R.id.indicator_repeat));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

    // The menu sets the same modes.
    select(screen, R.id.shuffle_mode_off);
    select(screen, R.id.repeat_mode_single);
    assertEquals(off, filter(screen, R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    assertTrue(menuItem(screen, R.id.shuffle_mode_off).isChecked());
    assertTrue(menuItem(screen, R.id.repeat_mode_single).isChecked());
    // From one track, a single tap goes straight to all tracks, so the cycle follows the current
    // mode wherever that mode was set.
    tap(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
  }

  // The options menu: share, go to current track, stop.

  @Test
  public void audio541375OptionsMenu() {
    optionsMenu(host.launch(Audio541375.class).get());
  }

  @Test
  public void audio541387OptionsMenu() {
    optionsMenu(host.launch(Audio541387.class).get());
  }

  private void optionsMenu(Activity screen) {
    String second = title(screen, 1);
    tapRow(screen, 1);
    // Share comes after the row tap, so the shared text names the second track.
    select(screen, R.id.share);
    assertEquals(screen.getString(R.string.listening_to, second), shared(screen));

    // With room for one row only, going to the current track scrolls it into view.
    RecyclerView list = screen.findViewById(R.id.recycler);
    // The list is cut to the first row's height; the weight is zeroed too, or the LinearLayout
    // would hand it the spare height again.
    list.getLayoutParams().height = list.getChildAt(0).getHeight();
    ((LinearLayout.LayoutParams) list.getLayoutParams()).weight = 0;
    list.requestLayout();
    // Idling lets the new layout happen before visible positions are read.
    idle(100);
    LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
    // Only row 0 fits, so the playing row 1 is out of view before the menu item is chosen.
    assertEquals(0, rows.findLastVisibleItemPosition());
    select(screen, R.id.goto_current_track);
    assertEquals(1, rows.findLastVisibleItemPosition());
    // No toast is shown, since a current track exists.
    assertEquals(0, ShadowToast.shownToastCount());

    select(screen, R.id.stop);
    // Stop leaves the play button showing and an empty title.
    assertEquals(AudioService.State.Stopped, host.audio.getState());
    assertControls(screen, false, "");
  }

  @Test
  public void audio541387RefreshExpandsTheListAgain() {
    Activity screen = host.launch(Audio541387.class).get();
    // The item is taken once and kept, because its action-view state is checked both before and
    // after the run.
    MenuItem refresh = menuItem(screen, R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    // The selection starts the playlist manager with an action ending in .action.EXPAND; the
    // request is only peeked here, not yet run.
    Intent expand = shadowOf(host.app).peekNextStartedService();
    assertEquals(Audio541387_PlaylistManager.class.getName(), expand.getComponent().getClassName());
    assertTrue(expand.getAction().endsWith(".action.EXPAND"));
    // Once it runs, the view collapses, the list has four rows, row 0 is marked and playback goes
    // on.
    host.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(4, rows(screen).getAdapter().getItemCount());
    assertEquals(0, markedRow(screen));
    assertTrue(host.audio.isPlaying());
  }

  // Returning to a screen.

  @Test
  public void audio541375ReturnKeepsWhatPlays() {
    returnKeepsWhatPlays(host.launch(Audio541375.class), Audio541375.class);
  }

  @Test
  public void audio541387ReturnKeepsWhatPlays() {
    returnKeepsWhatPlays(host.launch(Audio541387.class), Audio541387.class);
  }

  private <T extends Activity> void returnKeepsWhatPlays(ActivityController<T> controller, Class<T> screenClass) {
    Activity screen = controller.get();
    String second = title(screen, 1);
    // next and then 1200 ms of play put the second track at position 1200, which shows as 0:01
    // after the return.
    tap(screen, R.id.next);
    idle(1200);
    tap(screen, R.id.pause);
    // The same activity instance is stopped and restarted, so the same screen object is checked
    // afterward.
    controller.pause().stop();
    host.run();
    controller.restart().start().resume();
    host.run();
    assertControls(screen, false, second);
    assertEquals("0:01", text(screen, R.id.time_current));
    assertEquals("0:03", text(screen, R.id.time_total));
    assertEquals(1, markedRow(screen));
    Set<Integer> seen = new HashSet<>();
    // Four 500 ms ticks while paused; the current time's visibility takes two values, so it blinks
    // rather than staying fixed.
    for (int tick = 0; tick < 4; tick++) {
      idle(500);
      seen.add(screen.findViewById(R.id.time_current).getVisibility());
    }
    assertEquals(2, seen.size());

    // Back from the notification, after the screen was closed: nothing starts again.
    controller.pause().stop().destroy();
    // The last foreground notification's content intent must open this same screen class.
    Intent tap = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(screenClass.getName(), tap.getComponent().getClassName());
    // A new activity built from that intent must show the paused second track without starting
    // playback again.
    ActivityController<T> back = Robolectric.buildActivity(screenClass, tap).setup();
    host.run();
    assertEquals(AudioService.State.Paused, host.audio.getState());
    assertControls(back.get(), false, second);
    // Closed here because this controller was built directly rather than through the host.
    back.close();
  }

  // The service plays another list.

  @Test
  public void whileAnotherListPlaysTheControlsMoveTheLocalCursor() {
    ActivityController<Audio541375> first = host.launch(Audio541375.class);
    // The first screen is stopped while its list keeps playing in the service.
    first.pause().stop();
    Activity screen = host.launch(Audio541387.class).get();
    String playing = host.audio.getCurrentItem().title;
    // The second screen shows no track and a disabled seek bar, because the service's item is not
    // from its list.
    assertControls(screen, false, screen.getString(R.string.no_track));
    assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    assertEquals(-1, markedRow(screen));
    // The local cursor starts unset at -1; the first next moves it to row 0, the second to row 1,
    // and prev back to 0, all without changing what the service plays.
    tap(screen, R.id.next);
    tap(screen, R.id.next);
    assertEquals(1, markedRow(screen));
    tap(screen, R.id.prev);
    assertEquals(0, markedRow(screen));
    assertEquals(playing, host.audio.getCurrentItem().title);
    assertTrue(host.audio.isPlaying());

    // Now this list plays, and the first screen comes back to another list.
    tapRow(screen, 1);
    playing = host.audio.getCurrentItem().title;
    // The first screen comes back while another list plays, so its mark starts at row 0 and its
    // controls show no track.
    screen = first.restart().start().resume().get();
    host.run();
    assertControls(screen, false, screen.getString(R.string.no_track));
    assertEquals(0, markedRow(screen));
    tap(screen, R.id.next);
    assertEquals(1, markedRow(screen));
    tap(screen, R.id.prev);
    assertEquals(0, markedRow(screen));
    assertEquals(playing, host.audio.getCurrentItem().title);
    assertTrue(host.audio.isPlaying());

    // Play takes the service over at the local cursor.
    tap(screen, R.id.next);
    tap(screen, R.id.play);
    String second = title(screen, 1);
    assertEquals(second, host.audio.getCurrentItem().title);
    assertControls(screen, true, second);
  }

  // Before the screen has its list.

  @Test
  public void audio541387WithoutAListSaysSo() {
    // The screen is up, but its playlist manager has not been run yet.
    Activity screen = host.start(Audio541387.class).get();
    // Both next and prev must give the no-playlist toast; the reset clears earlier toasts so each
    // check sees only its own.
    for (int id : new int[] {R.id.next, R.id.prev}) {
      ShadowToast.reset();
      screen.findViewById(id).performClick();
      assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
    // With no current track, going to it gives a toast, and share falls back to the app name.
    screen.onOptionsItemSelected(menuItem(screen, R.id.goto_current_track));
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    screen.onOptionsItemSelected(menuItem(screen, R.id.share));
    assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared(screen));
  }
}
