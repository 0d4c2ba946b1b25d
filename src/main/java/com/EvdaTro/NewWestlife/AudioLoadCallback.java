/*
 * Runs StreamMetadataTask's lookup and turns the result into a listener call. The first stream
 * argument is kept so that a failure can report it.
 */
package com.EvdaTro.NewWestlife;

/**
 * A live stream's status lookup that reports to a load listener: the track, or the status page's
 * stream URL with code -1 when the lookup fails.
 */
public class AudioLoadCallback extends StreamMetadataTask
{
  public interface Listener
  {
    void onLoaded(LoadedTrack track);
    
    void onError(String message, int code);
  }
  
  private final Listener listener;
  private String url;
  
  public AudioLoadCallback(Listener listener)
  {
    super(null);
    this.listener = listener;
  }
  
  protected LoadedTrack doInBackground(String... streams)
  {
    this.url = streams[0];
    return super.doInBackground(streams);
  }
  
  protected void onPostExecute(LoadedTrack track)
  {
    // Failure is recognized only by identity with the instance LoadedTrack.empty() returns; any
    // other result counts as loaded.
    if (track == LoadedTrack.empty()) {
      this.listener.onError(this.url, -1);
    } else {
      this.listener.onLoaded(track);
    }
  }
}
