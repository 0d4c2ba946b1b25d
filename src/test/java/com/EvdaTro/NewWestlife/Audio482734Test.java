/*
 * Runs the playlist-screen checks for playlist 482734. It adds two checks: the artist tag of an
 * asset track appears in the info dialog, and a failed lookup ends in a toast.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio482734 shows track info through its own listeners. */
public class Audio482734Test extends PlaylistScreenTest
{
  public Audio482734Test()
  {
    super("Playlist 482734", "First Track", "Second Track");
  }

  @Test
  public void trackInfoShowsAnAssetsTags() throws Exception
  {
    // The dialog this call opens is read back as the latest dialog.
    contextItem(6, 0);
    TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
    assertEquals("NewWestlife", artist.getText().toString());
  }

  @Test
  public void aFailedLookupSaysSo() throws Exception
  {
    // With no track pending, the lookup behind the progress dialog fails.
    screen.showDialog(3);
    // Runs the pending background work so the failed lookup's toast appears before the assertion.
    host.run();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theCacheSyncClearsAGoneFile() throws Exception
  {
    assertTheCacheSyncClearsAGoneFile();
  }
}
