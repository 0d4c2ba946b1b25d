/*
 * Stand-in for the app builder's ad service, which can't be had here: it shows no ad. The ad slot
 * is hidden so that no empty space is left.
 */
package com.EvdaTro.NewWestlife;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper
{
  public static void loadAd(Activity activity, LinearLayout layout)
  {
    if (layout != null) {
      layout.setVisibility(View.GONE);
    }
  }
  
  public static void refresh() {}
}
