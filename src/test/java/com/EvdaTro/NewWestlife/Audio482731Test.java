package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import java.util.List;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class Audio482731Test extends PlaylistScreenTest
{
  public Audio482731Test()
  {
    super("Playlist 482731", "Episode 1", "Episode 2");
  }

  @Test
  public void theFeedIsExpandedOnceAndLoadedFromItsFileAfter() throws Exception
  {
    assertEquals(PlaylistStatus.SAVED, Audio482731_PlaylistManager.getStatus(screen));
    assertTrue(screen.getFileStreamPath("Audio482731_playlist.json").exists());
    List<String> results = playlistResults(Audio482731_PlaylistManager.getActionPrefix());
    reopen();
    assertTrue(results.contains("PLAYLIST_LOADED"));
    assertTrue(!results.contains("PLAYLIST_EXPANDED"));
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void refreshExpandsTheFeedAgain() throws Exception
  {
    List<String> results = playlistResults(Audio482731_PlaylistManager.getActionPrefix());
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
    host.run();
    assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", results.toString());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }
}
