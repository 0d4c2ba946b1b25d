/*
 * Tests for the shared empty result by identity and passes null for it, so onTrackInfo gets either
 * tags or null.
 */
package com.EvdaTro.NewWestlife;

/** A metadata callback that takes the tags alone; a failed lookup gives null. */
public interface InfoCallback extends MetadataTask.Callback
{
  void onTrackInfo(TrackInfo info);
  
  default void onMetadataLoaded(LoadedTrack track)
  {
    onTrackInfo(track == LoadedTrack.empty() ? null : track);
  }
}
