/*
 * The fields start empty, not null, so they can be shown as they are.
 */
package com.EvdaTro.NewWestlife;

/** A track's tags. */
public class TrackInfo
{
  public String artist = "";
  public String album = "";
  public String year = "";
}
