/*
 * Two stateless helpers read through the context: the display width in pixels, and a setting that
 * counts as true while the user has never set it.
 */
package com.privinor.dir;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Screen measures and the user's display settings, as the grid layout needs them.
 */
public class DisplayUtils
{
  /**
   * Key of the boolean setting in the default shared preferences that lets grids pick their column count.
   */
  public static final String PREF_DYNAMIC_COLUMNS="dynamic_columns";
  public static int getScreenWidth(Context context)
  {
    // widthPixels follows the current orientation.
    return context.getResources().getDisplayMetrics().widthPixels;
  }
  public static boolean useDynamicColumns(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DYNAMIC_COLUMNS,true);
  }

}
