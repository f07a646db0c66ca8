/*
 * Supplies the skeleton the app's activities extend: onCreate lays out the subclass's content and,
 * when asked, installs its toolbar as the action bar, after which setToolbarTitle can name the
 * screen. Subclasses answer the abstract queries about navigation, colours and analytics.
 * NavigationHelper uses the list of parent class names to decide whether Up navigation applies.
 */
package com.fensanex.saad_lamjarred;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the subclass's content view and puts its layout's toolbar in
 * place of the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  /**
   * Sets the screen's layout; called from onCreate.
   */
  protected abstract void setContentView();

  /**
   * Whether the layout holds a toolbar with the id toolbar, which then serves as the action bar.
   */
  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * The class names of the app's top screens.
   */
  public abstract String[] getParentClassNamesArray();

  /**
   * Colours picked from the toolbar's artwork; -1 for a colour that was not found.
   */
  protected abstract void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor);

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be in place before the toolbar lookup below, or findViewById finds nothing.
    this.setContentView();
    if (this.isToolbarEnabled()) {
      this.setSupportActionBar(this.findViewById(R.id.toolbar));
    }
  }

  /**
   * Needs an action bar, such as the toolbar installed in onCreate; without one
   * getSupportActionBar returns null.
   */
  protected void setToolbarTitle(int titleResId) {
    this.getSupportActionBar().setTitle(titleResId);
  }

  /**
   * Ends a subclass's onCreateOptionsMenu, which has inflated its own items with the inflater.
   * The base adds no items of its own, whatever addBaseItems says.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    // Activity's default answer is true, so the menu the subclass filled is shown.
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Called when a delayed ad may be shown; subclasses load their banner here. The ad network is a
   * stand-in (AdHelper), so the base has nothing to load.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Tells whether a screen has a parent to go Up to.
   */
  public static class NavigationHelper {
    /**
     * A screen that is not one of its top screens has one. The navigation style (such as
     * "material") does not change the answer.
     */
    public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
      // Compares fully qualified class names, so the array must hold names in the form
      // getClass().getName() returns; a screen listed there gets false.
      return !Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
    }
  }
}
