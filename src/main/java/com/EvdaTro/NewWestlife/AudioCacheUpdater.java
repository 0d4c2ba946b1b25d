/*
 * Records one finished download in a cache file. It takes the map registered under that file name,
 * or else reads the file, or else starts an empty map when the file is missing. It then marks the
 * key cached with its path and DOWNLOADED state, and writes the whole map back.
 */
package com.EvdaTro.NewWestlife;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one. It is started as a foreground service; its
 * broadcasts echo the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }
  
  public void onCreate()
  {
    super.onCreate();
    AudioCacheSaver.startForeground(this);
  }
  
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(AudioCacheSaver.EXTRA + "KEY");
    String result = "SAVED";
    try
    {
      // A registered map is the one a later save writes, so the record goes there.
      AudioCacheMap map = AudioCacheService.findMap(fileName);
      if (map == null)
      {
        try
        {
          map = AudioCacheLoader.read(this, fileName);
        }
        catch (FileNotFoundException e)
        {
          map = new AudioCacheMap(null);
        }
      }
      map.setFileFlag(key, true);
      map.setFilePath(key, intent.getStringExtra(AudioCacheSaver.EXTRA + "PATH"));
      // setState also calls the map's statusListener, so anyone watching a registered map sees the
      // change.
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      // Because the whole map is rewritten, the other keys' records in the file are kept.
      AudioCacheSaver.write(this, fileName, map);
    }
    catch (IOException | JSONException e)
    {
      e.printStackTrace();
      result = "ERROR";
    }
    AudioCacheSaver.report(this, "AudioCacheUpdater", result, intent);
  }
}
