/*
 * Declares only the listener told when a cached key's state changes.
 */
package com.EvdaTro.NewWestlife;

/** What holds and loads the audio cache. */
public interface CacheLoader
{
  interface CacheStatusListener
  {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }
}
