/*
 * Measures AspectRatioImageView under Robolectric against a 400 by 200 drawable, with the fit
 * mode, parent id and width ratio supplied as XML attributes. Each case offers AT_MOST limits and
 * compares the measured size as a "WxH" string.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /** A view fitted by the given flags showing a 400x200 drawable. */
  private AspectRatioImageView view(String fit, String widthRatio) {
    // The parent attribute names android:id/content; only the second test gives its view a parent
    // with that id, and the first test's views have none.
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
            Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit)
                    .addAttribute(R.attr.aspectParent, "@android:id/content")
                    .addAttribute(R.attr.aspectWidthRatio, widthRatio).build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(400);
    drawable.setIntrinsicHeight(200);
    view.setImageDrawable(drawable);
    return view;
  }

  /**
   * AT_MOST lets the view settle on any size up to the limits, so the expected strings record the
   * size it chose.
   */
  private String measure(AspectRatioImageView view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void sizesFromTheDrawable() {
    AspectRatioImageView width = view("width", "1.0");
    width.setPadding(10, 10, 10, 10);
    // 280 px of content width gives 140 high, plus padding, whatever the height limit.
    assertEquals("300x160", measure(width, 300, 100));

    AspectRatioImageView height = view("height", "1.0");
    height.setPadding(10, 10, 10, 10);
    // With the height fit, the 100 px limit minus 20 px of padding leaves 80. At 2:1 that is 160
    // wide, or 180 with padding.
    assertEquals("180x100", measure(height, 300, 100));

    AspectRatioImageView both = view("width|height", "1.0");
    both.setPadding(10, 10, 10, 10);
    // With both fits and a 100 px wide limit, 80 px of content width gives 40 high, so 60 with
    // padding, well below the 300 allowed.
    assertEquals("100x60", measure(both, 100, 300));
  }

  @Test
  public void cappedByTheParentShare() {
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    parent.setId(android.R.id.content);
    parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    AspectRatioImageView capped = view("width|height", "0.5");
    parent.addView(capped);
    // Half of the 400 px parent caps the width at 200; without a parent it takes the 300 offered.
    assertEquals("200x100", measure(capped, 300, 300));
    assertEquals("300x150", measure(view("width|height", "0.5"), 300, 300));
  }
}
