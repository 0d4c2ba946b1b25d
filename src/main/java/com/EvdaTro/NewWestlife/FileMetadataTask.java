/*
 * Reads title, artist, album and year from a local file or an http(s) URL on a background thread,
 * through MetadataTask.
 */
package com.EvdaTro.NewWestlife;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The tags of a track in a file or at a web URL. */
public class FileMetadataTask extends MetadataTask<String>
{
  public FileMetadataTask(Callback callback)
  {
    super(callback);
  }
  
  protected LoadedTrack doInBackground(String... locations)
  {
    try
    {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      // Web locations use the overload that takes a request-header map, here an empty one;
      // anything else is treated as a file path; only locations[0] is read.
      if (locations[0].startsWith("http://") || locations[0].startsWith("https://")) {
        retriever.setDataSource(locations[0], new HashMap<String, String>());
      } else {
        retriever.setDataSource(locations[0]);
      }
      return readTags(retriever);
    }
    catch (RuntimeException e)
    {
      // Any RuntimeException, such as one from a source that can't be read, becomes the shared
      // empty result that marks a failed lookup.
      return LoadedTrack.empty();
    }
  }
}
