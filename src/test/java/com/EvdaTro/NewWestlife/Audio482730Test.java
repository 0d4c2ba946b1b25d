/*
 * Runs the feed-screen checks for Audio482730 and adds a check on episode track info. The info
 * dialog is found as the latest dialog shown, and its fields are read from inside the scroll view.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Audio482730 shows track info through its nested listeners. */
public class Audio482730Test extends FeedScreenTest
{
  public Audio482730Test()
  {
    super("Audio482730");
  }

  @Test
  public void theCacheSyncClearsAGoneFile() throws Exception
  {
    assertTheCacheSyncClearsAGoneFile();
  }

  @Test
  public void trackInfoOfAnEpisodeShowsItsTitleAndDescription() throws Exception
  {
    // This context call opens the track-info dialog that the next line reads.
    contextItem(6, 0);
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Episode 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Episode 1 of the podcast", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    // An episode's info hides the artist heading instead of showing it empty.
    assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
  }
}
