/*
 * Holds the result of a lookup, with one shared instance that stands for failure.
 */
package com.EvdaTro.NewWestlife;

/**
 * What a metadata lookup found: a track's tags, or a live stream's status (song title, whether the
 * server is online, its listeners and bitrate). empty() is the one result of a failed lookup.
 */
public class LoadedTrack extends TrackInfo
{
  /**
   * Every failure returns this same object, so callers can detect it with ==, and it must never be
   * modified.
   */
  private static final LoadedTrack EMPTY = new LoadedTrack();
  
  String songTitle = "";
  /** Not 0 when the stream's server is online. */
  public int serverStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  
  public static LoadedTrack empty()
  {
    return EMPTY;
  }
  
  public String getSongTitle()
  {
    return this.songTitle;
  }
}
