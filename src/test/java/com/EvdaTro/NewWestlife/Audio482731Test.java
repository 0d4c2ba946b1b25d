/*
 * Runs the inherited feed-screen checks for Audio482731, plus the cache-sync check.
 */
package com.EvdaTro.NewWestlife;

import org.junit.Test;

public class Audio482731Test extends FeedScreenTest
{
  public Audio482731Test()
  {
    super("Audio482731");
  }

  @Test
  public void theCacheSyncClearsAGoneFile() throws Exception
  {
    assertTheCacheSyncClearsAGoneFile();
  }
}
