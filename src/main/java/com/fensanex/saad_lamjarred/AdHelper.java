/*
 * Hides the banner container a screen passes in, so the layout keeps no empty space for an ad;
 * resetAdState does nothing.
 */
package com.fensanex.saad_lamjarred;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows no ad. The banner's place is hidden,
 * and there is no ad state to reset.
 */
public final class AdHelper {
  private AdHelper() {
  }

  public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
    adLayout.setVisibility(View.GONE);
  }

  public static void resetAdState() {
  }
}
