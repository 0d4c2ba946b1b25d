/*
 * Builds on PlaylistScreenTest for screens whose playlist comes from a feed. The expanded playlist
 * is written to a JSON file named after the screen, and later opens load that file instead of
 * expanding again. A refresh expands it anew.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import java.util.List;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The jobs of a screen whose playlist has a podcast feed: its two episodes come first, then the
 * live stream.
 */
public abstract class FeedScreenTest extends PlaylistScreenTest
{
  private final String screenName;

  FeedScreenTest(String screenName)
  {
    // substring(5) drops the first five characters, e.g. "Audio482730" gives "482730" and the
    // playlist title "Playlist 482730".
    super("Playlist " + screenName.substring(5), "Episode 1", "Episode 2");
    this.screenName = screenName;
  }

  private List<String> managerResults()
  {
    // Results are collected for broadcasts whose action starts with the screen's PlaylistManager
    // prefix.
    return playlistResults("com.EvdaTro.NewWestlife." + screenName + ".PlaylistManager.");
  }

  @Test
  public void theFeedIsExpandedOnceAndLoadedFromItsFileAfter() throws Exception
  {
    assertTrue(screen.getFileStreamPath(screenName + "_playlist.json").exists());
    List<String> results = managerResults();
    // The list is taken before reopening, so it holds only results from the reopened screen.
    reopen();
    assertTrue(results.contains("PLAYLIST_LOADED"));
    assertTrue(!results.contains("PLAYLIST_EXPANDED"));
    // Three rows: the two episodes and the live stream.
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void refreshExpandsTheFeedAgain() throws Exception
  {
    List<String> results = managerResults();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
    host.run();
    assertTrue(results.contains("PLAYLIST_EXPANDED"));
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }
}
