/*
 * Writes a registered cache map to disk and holds helpers that all the cache services share. EXTRA
 * prefixes the extras' names, startForeground runs a service in the foreground, write stores a map
 * as UTF-8 JSON, and report sends the result broadcast. onHandleIntent finds the map in
 * AudioCacheService by file name, writes it and reports SAVED or ERROR.
 */
package com.EvdaTro.NewWestlife;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An {@link IntentService} that writes the cache map published under FILENAME to that private
 * file. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
  static final String EXTRA = "com.EvdaTro.NewWestlife.extra.";
  
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }
  
  public void onCreate()
  {
    super.onCreate();
    startForeground(this);
  }
  
  /** The quiet notification a foreground cache service shows, on AudioCacheService's channel. */
  static void startForeground(android.app.Service service)
  {
    // The notification id is the hash of the service's class name, so each service class posts
    // under its own id.
    service.startForeground(service.getClass().getSimpleName().hashCode(),
      new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
  }
  
  static void write(Context context, String fileName, AudioCacheMap map) throws IOException
  {
    try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
    {
      out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }
  }
  
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(EXTRA + "FILENAME");
    AudioCacheMap map = AudioCacheService.findMap(fileName);
    // ERROR remains the result when no map is registered under the name; nothing is written in
    // that case.
    String result = "ERROR";
    try
    {
      if (map != null)
      {
        write(this, fileName, map);
        result = "SAVED";
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    report(this, "AudioCacheSaver", result, intent);
  }
  
  /** Broadcasts a cache service's result locally, echoing the request's extras. */
  static void report(Context context, String service, String result, Intent request)
  {
    // Example: AudioCacheSaver with SAVED gives the action
    // com.EvdaTro.NewWestlife.AudioCacheSaver.broadcast.SAVED. Receivers match on that action and
    // read the echoed extras, such as FILENAME.
    Intent done = new Intent("com.EvdaTro.NewWestlife." + service + ".broadcast." + result);
    done.addCategory(Intent.CATEGORY_DEFAULT);
    done.putExtras(request.getExtras());
    LocalBroadcastManager.getInstance(context).sendBroadcast(done);
  }
}
