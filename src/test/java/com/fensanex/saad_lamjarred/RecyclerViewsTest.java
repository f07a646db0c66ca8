/*
 * Checks the list helpers on real Robolectric layouts: list() builds a RecyclerView with 40 px
 * items and the selective divider decoration, and show() attaches it and drains the main looper so
 * layout has run. Only after that does a test read the per-item offsets or the drawn dividers.
 * Each test checks one thing on that laid-out state: the per-item offsets, the nine-patch
 * rectangles drawn for dividers, the grid manager's column count across a re-attach, or the
 * detaching view dropping its adapter.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewsTest {

  /**
   * JUnit creates a new instance for each test, so each test gets one fresh launched activity. It
   * gives every view its context and, through setContentView, a window to be laid out in.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** Square 40 px items; the one at position 2 is not dividable. */
  static class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
    /**
     * Fixed number of rows, read by getItemCount.
     */
    final int count;

    Adapter(int count) {
      this.count = count;
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableItem {
      Holder(View view) {
        super(view);
      }

      @Override
      public boolean isDividable() {
        // Layout position decides here, so position 2 gets neither offsets nor a divider, as the
        // offset and drawing tests expect.
        return getLayoutPosition() != 2;
      }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = new View(parent.getContext());
      view.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
      return new Holder(view);
    }

    /**
     * Rows carry no data, so binding has nothing to set.
     */
    @Override
    public void onBindViewHolder(Holder holder, int position) {
    }

    @Override
    public int getItemCount() {
      return count;
    }
  }

  private void show(View view, int width, int height) {
    activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
    // setContentView only requests layout; idling the main looper runs the pending measure and
    // layout so children are attached before any assertion reads them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private RecyclerView list(int orientation, int count) {
    RecyclerView recycler = new RecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
    recycler.setAdapter(new Adapter(count));
    // The divider attribute is read from the attributes first: 14 px wide, 1 px high.
    recycler.addItemDecoration(new SelectiveDividerItemDecoration(activity, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.listDivider, "@android:drawable/divider_horizontal_textfield").build(), orientation));
    return recycler;
  }

  private Rect offsets(RecyclerView recycler, int position) {
    Rect rect = new Rect();
    // Asks every decoration for the child's offsets, so the position must be attached, as it is
    // for the short lists here.
    recycler.getLayoutManager().calculateItemDecorationsForChild(
            recycler.getLayoutManager().findViewByPosition(position), rect);
    return rect;
  }

  @Test
  public void dividerOffsetsAndPadding() {
    // Position 0 is the header; 1 is the first content item, 4 the last; 2 is not dividable.
    RecyclerView vertical = list(RecyclerView.VERTICAL, 5);
    show(vertical, 320, 400);
    assertEquals(new Rect(0, 0, 0, 0), offsets(vertical, 0));
    // The first content item gets the 1 px divider plus 16 like any dividable item, and another 16
    // on top. Position 3 gets only 1 + 16, and the last item, 4, also gets 16 at its bottom.
    assertEquals(new Rect(0, 1 + 16 + 16, 0, 0), offsets(vertical, 1));
    assertEquals(new Rect(0, 0, 0, 0), offsets(vertical, 2));
    assertEquals(new Rect(0, 1 + 16, 0, 0), offsets(vertical, 3));
    assertEquals(new Rect(0, 1 + 16, 0, 16), offsets(vertical, 4));

    // Position 1 of two items is both the first and the last content item.
    RecyclerView horizontal = list(RecyclerView.HORIZONTAL, 2);
    show(horizontal, 320, 100);
    // Horizontally the divider's 14 px width takes the place of its 1 px height, and the
    // first-and-last extras land left and right.
    assertEquals(new Rect(14 + 16 + 16, 0, 16, 0), offsets(horizontal, 1));
  }

  @Test
  public void dividersDrawnBeforeEachDividableItem() {
    for (int orientation : new int[]{RecyclerView.VERTICAL, RecyclerView.HORIZONTAL}) {
      RecyclerView recycler = list(orientation, 8);
      // The first attached child is position 1, not the header.
      ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(1, 0);
      show(recycler, 200, 200);

      List<Rect> expected = new ArrayList<>();
      // Trace for 40 px items in 200 px, vertical: position 1 ends at 33 + 40 = 73, 2 at 113, and
      // 3 at 113 + 17 + 40 = 170. Position 4 starts at 170, so children 1 to 4 are attached and
      // three of them are dividable. Horizontally the offsets are 46, 0 and 70, which attaches the
      // same four children.
      for (int i = 0; i < recycler.getChildCount(); i++) {
        View child = recycler.getChildAt(i);
        // Each divider starts the space reserved in front of its item, not the item itself.
        Rect reserved = new Rect();
        recycler.getDecoratedBoundsWithMargins(child, reserved);
        if (recycler.getChildLayoutPosition(child) != 2)
          expected.add(orientation == RecyclerView.VERTICAL
                  ? new Rect(0, reserved.top, 200, reserved.top + 1)
                  : new Rect(reserved.left, 0, reserved.left + 14, 200));
      }
      List<Rect> drawn = new ArrayList<>();
      // The divider drawable is a nine-patch, so recording every drawPatch destination collects
      // the divider bounds in drawing order.
      recycler.draw(new Canvas() {
        @Override
        public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
          drawn.add(new Rect(dst));
        }
      });
      // Pins the count, so a layout that attached fewer children cannot pass with two matching
      // short lists.
      assertEquals(3, expected.size());
      assertEquals(expected, drawn);
    }
  }

  @Test
  public void columnCountFitsWidthOnce() {
    RecyclerView recycler = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    recycler.setLayoutManager(manager);
    // 1080 px wide with a 600 px default grid width: columns near 300 px, so 4.
    show(recycler, 1080, 400);
    assertEquals(4, manager.getSpanCount());

    // Attached again, and laid out again, it keeps the count.
    ((ViewGroup) recycler.getParent()).removeView(recycler);
    show(recycler, 1080, 400);
    assertEquals(4, manager.getSpanCount());
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapter() {
    DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity));
    recycler.setAdapter(new Adapter(3));
    show(recycler, 320, 400);
    assertNotNull(recycler.getAdapter());

    ((ViewGroup) recycler.getParent()).removeView(recycler);
    assertNull(recycler.getAdapter());
  }
}
