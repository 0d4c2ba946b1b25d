/*
 * Drives AudioCacheService under Robolectric through its start-command intents and records every
 * local broadcast it sends. The send helper issues one command and then runs the host, so the
 * background work and its broadcasts finish before any assertion. The last helper returns the
 * newest broadcast whose action ends with a suffix. Tests then check files on disk, cache item
 * states and maps read back from saved files.
 */
package com.EvdaTro.NewWestlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Prefix of every extra name the service reads and writes.
   */
  private static final String EXTRA = "com.EvdaTro.NewWestlife.extra.";
  private static final String EPISODE = "http://localhost:8765/podcast/episode1.ogg";
  /**
   * Filled by the receiver in arrival order, which last relies on.
   */
  private final List<Intent> received = new ArrayList<Intent>();
  private RobolectricHost host;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception
  {
    host = new RobolectricHost();
    cache = host.cache;
    IntentFilter filter = new IntentFilter();
    // A filter matches only if it lists every category the intent carries, so this also admits
    // broadcasts tagged with the default category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] { "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
      "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND" }) {
      filter.addAction("com.EvdaTro.NewWestlife." + b);
    }
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        received.add(intent);
      }
    }, filter);
  }

  private void send(String action, String extra, String value) throws Exception
  {
    // Called directly with flags 0 and start id 1, so no real service start is involved.
    cache.onStartCommand(new Intent("com.EvdaTro.NewWestlife.AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
    // Without this, the download and its broadcasts would still be pending when the test asserts.
    host.run();
  }

  private Intent last(String action)
  {
    // Scans from the end, so a repeated action yields its most recent broadcast.
    for (int i = received.size() - 1; i >= 0; i--)
    {
      if (received.get(i).getAction().endsWith(action)) {
        return received.get(i);
      }
    }
    // The message lists everything received, to show what arrived instead.
    throw new AssertionError("no " + action + " in " + received);
  }

  @Test
  public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception
  {
    send("DOWNLOAD", "FROM_URI", EPISODE);
    // The DOWNLOADED broadcast carries the cached file's path in TO_PATH.
    String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    assertTrue(new File(path).length() > 0);
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(EPISODE).state);
    assertTrue(cache.isCached(EPISODE));
    // A request for a file already in hand starts nothing, so the download notice stays gone.
    send("DOWNLOAD", "FROM_URI", EPISODE);
    assertTrue(shadowOf(cache).isForegroundStopped());

    send("DELETE", "FROM_URI", EPISODE);
    // DELETE reports the same path the download used.
    assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(cache.isCached(EPISODE));
  }

  @Test
  public void aWebPageIsRefused() throws Exception
  {
    // This URL serves an HTML page, which the service rejects by content type.
    send("DOWNLOAD", "FROM_URI", "http://localhost:8765/7.html");
    Intent error = last("AudioCache.broadcast.ERROR");
    assertEquals("http://localhost:8765/7.html", error.getStringExtra(EXTRA + "FILE"));
    assertEquals("Unacceptable type text/html", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem("http://localhost:8765/7.html").state);
    // No file is left behind for a rejected download.
    assertFalse(new File(cache.getFilePath("http://localhost:8765/7.html")).exists());
  }

  @Test
  public void aSavedCacheLoadsBack() throws Exception
  {
    send("DOWNLOAD", "FROM_URI", EPISODE);
    send("SAVE_CACHE", "FILENAME", "test_cache.dat");
    // Passing null under the file's name means the map that findMap returns can only come from
    // this LOAD_CACHE.
    AudioCacheService.registerMap("test_cache.dat", null);
    send("LOAD_CACHE", "FILENAME", "test_cache.dat");
    last("AudioCacheLoader.broadcast.LOADED");
    // The reloaded item keeps state, the cached flag and the file path exactly as saved.
    CacheItem item = AudioCacheService.findMap("test_cache.dat").getItem(EPISODE);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.cached);
    assertEquals(cache.getFilePath(EPISODE), item.fileName);

    // A file that was never saved yields FILE_NOT_FOUND rather than LOADED.
    send("LOAD_CACHE", "FILENAME", "missing_cache.dat");
    last("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
  }

  @Test
  public void switchingFromTheUnnamedCacheKeepsItsRecords() throws Exception
  {
    send("DOWNLOAD", "FROM_URI", EPISODE);
    cache.switchToFile("switched_cache.dat");
    // The switch finishes in background work, so the host runs before the check.
    host.run();
    assertTrue(cache.isCached(EPISODE));
  }

  @Test
  public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception
  {
    // The switch comes first so the saves below write to a named file.
    cache.switchToFile("changed_cache.dat");
    send("DOWNLOAD", "FROM_URI", EPISODE);
    // Not followed by host.run. Instead, the saver intent the service started is taken and handled
    // synchronously, so the test controls when the save result arrives.
    cache.onStartCommand(new Intent("com.EvdaTro.NewWestlife.AudioCache.action.SAVE_CACHE"), 0, 1);
    Intent save = shadowOf(host.app).getNextStartedService();
    Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
    // The file is deleted after the saver wrote the map and before its result arrives.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    new File(cache.getFilePath(EPISODE)).delete();
    cache.deleteCached(EPISODE);
    // The clock moves one second on each side of the deletion, so the change time falls strictly
    // between the saver's write and its result.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    host.run();
    // With ONLY_IF_CHANGED, a save runs only if the cache has changed since the last one. The
    // assertion passes only if the deletion still counted as a change.
    cache.onStartCommand(new Intent("com.EvdaTro.NewWestlife.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
    host.run();
    // Reads the file directly instead of through the service's in-memory map.
    assertFalse(AudioCacheLoader.read(host.app, "changed_cache.dat").isCached(EPISODE));
  }
}
