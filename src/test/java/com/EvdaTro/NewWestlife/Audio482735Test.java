/*
 * Runs the inherited feed-screen checks for Audio482735, plus the cache-sync check.
 */
package com.EvdaTro.NewWestlife;

import org.junit.Test;

public class Audio482735Test extends FeedScreenTest
{
  public Audio482735Test()
  {
    super("Audio482735");
  }

  @Test
  public void theCacheSyncClearsAGoneFile() throws Exception
  {
    assertTheCacheSyncClearsAGoneFile();
  }
}
