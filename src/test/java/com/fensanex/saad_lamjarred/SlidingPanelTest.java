/*
 * Builds a SlidingPanel in code with a 500 ms fade and hides it. It checks that the fade ends in
 * GONE, that this visibility survives saving through a parcel and restoring into a new panel, and
 * that hide works again once the panel is shown.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

  @Test
  public void fadesOutToGoneEachTimeAndRestoresVisibility() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fadeDuration, "500").build();
    SlidingPanel panel = new SlidingPanel(activity, attrs);
    // The panel needs an id, because views without one are skipped by hierarchy save and restore.
    panel.setId(View.generateViewId());
    activity.setContentView(panel);
    shadowOf(Looper.getMainLooper()).idle();

    // Robolectric runs the fade's frames at once, moving the clock on by its length.
    long start = SystemClock.uptimeMillis();
    panel.hide();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(SystemClock.uptimeMillis() - start >= 500);
    assertEquals(View.GONE, panel.getVisibility());

    // The saved state goes through a parcel, as the activity's saved state does.
    SparseArray<Parcelable> state = new SparseArray<>();
    panel.saveHierarchyState(state);
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(state.get(panel.getId()), 0);
    parcel.setDataPosition(0);
    // The panel's class loader is passed so that its own saved-state class can be read back from
    // the parcel.
    state.put(panel.getId(), parcel.readParcelable(SlidingPanel.class.getClassLoader()));

    SlidingPanel restored = new SlidingPanel(activity, attrs);
    // The same id lets the restore find the panel's entry in the state.
    restored.setId(panel.getId());
    restored.restoreHierarchyState(state);
    assertEquals(View.GONE, restored.getVisibility());

    // Shown again, the panel fades out again.
    panel.setVisibility(View.VISIBLE);
    panel.hide();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, panel.getVisibility());
  }
}
