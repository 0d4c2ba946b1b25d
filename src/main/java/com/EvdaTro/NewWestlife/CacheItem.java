/*
 * Holds the mutable cache record of one track, which callers fill in field by field.
 */
package com.EvdaTro.NewWestlife;

/**
 * The cache record of one remote track: its state, whether its file is on disk, the file's path
 * and the saved playback position.
 */
public class CacheItem
{
  /** Stored by name. */
  public enum CacheState
  {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
  }
  
  public CacheState state = CacheState.NONE;
  /** True when the file is on disk. */
  public boolean cached;
  /** The downloaded file's path, "" when none. */
  public String fileName = "";
  public int progress;
  
  /**
   * Returns a fresh instance on each call, so callers may change it freely, unlike the shared
   * LoadedTrack.empty().
   */
  static CacheItem empty()
  {
    return new CacheItem();
  }
}
