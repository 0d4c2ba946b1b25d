/*
 * Reads the colour id saved in the default shared preferences and gives a display name from the
 * app's label.
 */
package com.EvdaTro.NewWestlife;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored colour (station) id and its display name, which the share text falls back to.
 */
public class ColorPrefs
{
  public static int getDefaultColor(Context context)
  {
    // Gives 0 when no "color" value has been stored yet.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("color", 0);
  }
  
  public static String getName(Context context, int id)
  {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
