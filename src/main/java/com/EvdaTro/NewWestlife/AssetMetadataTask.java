package com.EvdaTro.NewWestlife;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The tags of an asset track. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
  public AssetMetadataTask(Callback callback)
  {
    super(callback);
  }
  
  protected LoadedTrack doInBackground(AssetFileDescriptor... fds)
  {
    try
    {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
      return readTags(retriever);
    }
    catch (RuntimeException e)
    {
      return LoadedTrack.empty();
    }
  }
}
