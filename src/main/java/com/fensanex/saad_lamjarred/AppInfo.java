/*
 * Resolves the application's label resource and turns a resource id into its text.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;

/**
 * The app's name as the manifest gives it.
 */
public final class AppInfo {
  private AppInfo() {
  }

  /**
   * The string resource of the application's label.
   */
  public static int getAppNameResId(Context context) {
    // Zero when the manifest gives the label as a literal string rather than a resource.
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int nameResId) {
    return context.getString(nameResId);
  }
}
