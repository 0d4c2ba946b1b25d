package com.EvdaTro.NewWestlife;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Its onCreate sets the screen's content view and the action bar
 * before it returns; Up goes to the first class of getParentClassNamesArray() that loads.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /**
   * Tells whether the screen has a parent activity that Up can reach. The style is not used.
   */
  public static class ParentActivityChecker
  {
    public boolean isReachable(AndromoActivity activity, String style)
    {
      return findParent(activity) != null;
    }
  }
  
  static Class<?> findParent(AndromoActivity activity)
  {
    for (String name : activity.getParentClassNamesArray())
    {
      try
      {
        Class<?> parent = Class.forName(name);
        if (android.app.Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
          return parent;
        }
      }
      catch (ClassNotFoundException e) {}
    }
    return null;
  }
  
  protected abstract boolean isParentReachable();
  
  public abstract String[] getParentClassNamesArray();
  
  protected abstract String getActivityTypeForAnalytics();
  
  protected abstract String getActivityTitleForAnalytics();
  
  protected abstract void setContentView();
  
  protected abstract boolean isDetailActivity();
  
  protected abstract boolean isToolbarEnabled();
  
  protected abstract boolean getHandleCustomWindowColor();
  
  protected abstract void onToolbarSwatchReady(int color, int textColor);
  
  public void onDelayedAdLoad() {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      bar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }
  
  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }
  
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
  {
    return super.onCreateOptionsMenu(menu);
  }
  
  public Intent getSupportParentActivityIntent()
  {
    Class<?> parent = findParent(this);
    return parent == null ? null : new Intent(this, parent);
  }
}
