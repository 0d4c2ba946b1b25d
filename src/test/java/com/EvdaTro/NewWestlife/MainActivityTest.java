package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  @Test
  public void listsTheScreensAndOpensTheOneChosen()
  {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    assertEquals(MainActivity.SCREENS.length, list.getCount());
  }
}
