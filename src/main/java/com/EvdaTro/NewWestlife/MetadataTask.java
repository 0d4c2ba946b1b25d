/*
 * Subclasses do the lookup in doInBackground and usually finish with readTags; onPostExecute then
 * passes the result to the callback on the main thread.
 */
package com.EvdaTro.NewWestlife;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands the result to its callback on the main
 * thread; LoadedTrack.empty() when the lookup fails.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, LoadedTrack>
{
  public interface Callback
  {
    void onMetadataLoaded(LoadedTrack track);
  }
  
  private final Callback callback;
  
  protected MetadataTask(Callback callback)
  {
    this.callback = callback;
  }
  
  /** The tags the retriever, already given its source, finds. */
  static LoadedTrack readTags(MediaMetadataRetriever retriever)
  {
    LoadedTrack track = new LoadedTrack();
    // orEmpty keeps every field non-null, so a tag the file lacks reads as "" rather than null.
    track.songTitle = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    track.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
    track.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
    track.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    // The retriever is released only after all four tags are read; a failure to release is ignored
    // and the tags are still returned.
    try
    {
      retriever.release();
    }
    catch (java.io.IOException e) {}
    return track;
  }
  
  private static String orEmpty(String s)
  {
    return s == null ? "" : s;
  }
  
  protected void onPostExecute(LoadedTrack track)
  {
    // AsyncTask calls this on the main thread, so the callback may touch views.
    this.callback.onMetadataLoaded(track);
  }
}
