/*
 * Checks the launcher: its list holds one entry per class in MainActivity.SCREENS, and opening
 * entry i by its title through RobolectricHost, as a user would, starts an activity of class i, so
 * the list's order must match SCREENS.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  @Test
  public void listsTheScreensAndOpensTheOneChosen() throws Exception
  {
    RobolectricHost host = new RobolectricHost();
    ListView list = (ListView) host.open(null).get().findViewById(android.R.id.list);
    assertEquals(MainActivity.SCREENS.length, list.getCount());
    for (int i = 0; i < list.getCount(); i++) {
      assertTrue(MainActivity.SCREENS[i].isInstance(host.open((String) list.getItemAtPosition(i)).get()));
    }
  }
}
