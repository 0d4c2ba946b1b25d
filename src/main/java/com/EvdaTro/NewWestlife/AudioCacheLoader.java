/*
 * Loads one cache file in the background. read parses the private file's UTF-8 JSON into a new
 * AudioCacheMap. onHandleIntent registers that map with AudioCacheService under the file name and
 * reports LOADED, FILE_NOT_FOUND or ERROR through AudioCacheSaver.report.
 */
package com.EvdaTro.NewWestlife;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An {@link IntentService} that reads the private cache file FILENAME, registers its map under that
 * name and then broadcasts LOADED; requests run one after another.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }
  
  /**
   * Also used by AudioCacheUpdater. The stream is closed by try-with-resources even when parsing
   * throws, and the new map has no delete listener.
   */
  static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
  {
    try (FileInputStream in = context.openFileInput(fileName))
    {
      AudioCacheMap map = new AudioCacheMap(null);
      map.readJson(new JSONObject(new String(Playlist.PlaylistStore.readAll(in), StandardCharsets.UTF_8)));
      return map;
    }
  }
  
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
    String result;
    try
    {
      AudioCacheService.registerMap(fileName, read(this, fileName));
      result = "LOADED";
    }
    catch (FileNotFoundException e)
    {
      result = "FILE_NOT_FOUND";
    }
    catch (IOException | JSONException e)
    {
      e.printStackTrace();
      result = "ERROR";
    }
    AudioCacheSaver.report(this, "AudioCacheLoader", result, intent);
  }
}
