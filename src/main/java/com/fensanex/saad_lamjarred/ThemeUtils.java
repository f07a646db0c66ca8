/*
 * Static helpers that query a context's theme attributes and the app's resources, which can change
 * with the configuration. The colour readers build a one-attribute TypedArray, read index 0 and
 * recycle the array before returning.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and values from a context's theme and the app's resources.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /** Returns the resource the theme attribute points to, such as a style, or 0 when it is unset. */
  public static int resolveAttrResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Because resolveRefs is true, an attribute that points at another reference is followed to
    // its final resource.
    if (!context.getTheme().resolveAttribute(attr, value, true))
      return 0;
    return value.resourceId;
  }

  public static Context createThemedContext(Context context, int themeResId) {
    // The wrapper applies themeResId on top of the base context, so theme lookups made through it
    // see that theme.
    return new ContextThemeWrapper(context, themeResId);
  }

  public static int getPrimaryTextColor(Context context) {
    return getAttrColor(context, android.R.attr.textColorPrimary);
  }

  /**
   * Returns fallback when the theme leaves textColorSecondary unset; a colour state list yields
   * its default colour.
   */
  public static int getSecondaryTextColor(Context context, int fallback) {
    TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
    int color = array.getColor(0, fallback);
    array.recycle();
    return color;
  }

  /** Returns the colour of the theme attribute, or 0 (transparent) when it is unset. */
  public static int getAttrColor(Context context, int attr) {
    TypedArray array = context.obtainStyledAttributes(new int[]{attr});
    int color = array.getColor(0, 0);
    array.recycle();
    return color;
  }

  public static boolean isAutoColumnsEnabled(Context context) {
    // Because this is a resource value, it can differ by configuration qualifiers such as screen
    // width.
    return context.getResources().getBoolean(R.bool.auto_columns_enabled);
  }

  /** The grid width at which the count a ColumnGridLayoutManager was created with fits best. */
  public static int getDefaultGridWidth(Context context) {
    return context.getResources().getDimensionPixelSize(R.dimen.default_grid_width);
  }
}
