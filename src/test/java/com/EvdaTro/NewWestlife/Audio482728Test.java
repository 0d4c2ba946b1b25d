/*
 * Runs the inherited playlist-screen checks on playlist 482728 with two tracks, plus the
 * cache-sync check.
 */
package com.EvdaTro.NewWestlife;

import org.junit.Test;

public class Audio482728Test extends PlaylistScreenTest
{
  public Audio482728Test()
  {
    super("Playlist 482728", "First Track", "Second Track");
  }

  @Test
  public void theCacheSyncClearsAGoneFile() throws Exception
  {
    assertTheCacheSyncClearsAGoneFile();
  }
}
