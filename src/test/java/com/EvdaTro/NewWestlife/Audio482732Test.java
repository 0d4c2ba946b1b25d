/*
 * Runs the inherited playlist-screen checks on playlist 482732 with two tracks, plus the
 * cache-sync check.
 */
package com.EvdaTro.NewWestlife;

import org.junit.Test;

public class Audio482732Test extends PlaylistScreenTest
{
  public Audio482732Test()
  {
    super("Playlist 482732", "First Track", "Second Track");
  }

  @Test
  public void theCacheSyncClearsAGoneFile() throws Exception
  {
    assertTheCacheSyncClearsAGoneFile();
  }
}
