/*
 * Holds per-key cache records (state, cached flag, file path, progress) in insertion order and
 * converts them to and from a JSON object keyed the same way. The setters create a missing record
 * on first use through item, while getItem hands out a detached copy, so callers never hold the
 * live record. toJson and readJson give the form AudioCacheSaver writes and AudioCacheLoader
 * reads, and mergeFrom reuses them to copy records between maps.
 */
package com.EvdaTro.NewWestlife;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by key (a track's URL). Its methods are synchronized, as the saver, the loader
 * and the screens' sync tasks use maps from worker threads; state changes go to statusListener.
 */
public class AudioCacheMap
{
  interface ItemDeleteListener
  {
    void onItemDeleted(String key, String path, boolean success);
  }
  
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);
  
  volatile CacheLoader.CacheStatusListener statusListener;
  volatile ItemDeleteListener deleteListener;
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  
  public AudioCacheMap(ItemDeleteListener deleteListener)
  {
    this.deleteListener = deleteListener;
  }
  
  /**
   * Not synchronized itself; every caller holds this map's lock. An unknown key gets a new record
   * with CacheItem's defaults, so setting one field of a new key leaves the others at those
   * defaults.
   */
  private CacheItem item(String key)
  {
    CacheItem item = this.items.get(key);
    if (item == null)
    {
      item = new CacheItem();
      this.items.put(key, item);
    }
    return item;
  }
  
  public synchronized boolean isTracked(String key)
  {
    return this.items.containsKey(key);
  }
  
  public synchronized boolean isCached(String key)
  {
    // isTracked comes first, so an unknown key gives false rather than dereferencing a missing
    // record.
    return isTracked(key) && this.items.get(key).cached;
  }
  
  /** A copy of the record, empty for an unknown key. */
  public synchronized CacheItem getItem(String key)
  {
    CacheItem copy = CacheItem.empty();
    CacheItem item = this.items.get(key);
    if (item != null)
    {
      copy.state = item.state;
      copy.cached = item.cached;
      copy.fileName = item.fileName;
      copy.progress = item.progress;
    }
    return copy;
  }
  
  public synchronized CacheItem.CacheState getState(String key)
  {
    return getItem(key).state;
  }
  
  /**
   * The record changes under the lock, but the listener runs after the lock is released.
   * statusListener is read once into a local, so clearing it meanwhile cannot lead to a call on
   * null.
   */
  public void setState(String key, CacheItem.CacheState state)
  {
    synchronized (this)
    {
      item(key).state = state;
    }
    CacheLoader.CacheStatusListener listener = this.statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }
  
  public synchronized void setFileFlag(String key, boolean present)
  {
    item(key).cached = present;
  }
  
  public synchronized void setProgress(String key, int progress)
  {
    item(key).progress = progress;
  }
  
  /** The file's path, "" for an unknown key. */
  public synchronized String getFilePath(String key)
  {
    return getItem(key).fileName;
  }
  
  public synchronized void setFilePath(String key, String path)
  {
    item(key).fileName = path;
  }
  
  public String getCacheDir()
  {
    return new File(NetworkUtils.appContext().getFilesDir(), "audio_cache").getAbsolutePath();
  }
  
  /** A file in the cache folder named after the key's last path segment, unique for the key. */
  public String createFilePath(String key)
  {
    String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return getCacheDir() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
  }
  
  /** Takes the other map's records, which win over this map's for the same key. */
  public void mergeFrom(AudioCacheMap other)
  {
    // The other map is serialized under its own lock, and only afterwards is this map locked, so
    // the two locks are never held together.
    JSONObject records = other.toJson();
    synchronized (this)
    {
      readJson(records);
    }
  }
  
  synchronized JSONObject toJson()
  {
    try
    {
      JSONObject json = new JSONObject();
      for (Map.Entry<String, CacheItem> e : this.items.entrySet())
      {
        CacheItem item = e.getValue();
        // The enum's name is stored so that readJson's valueOf can turn it back into the state.
        json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
          .put("fileName", item.fileName).put("progress", item.progress));
      }
      return json;
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  synchronized void readJson(JSONObject json)
  {
    for (Iterator<String> keys = json.keys(); keys.hasNext(); )
    {
      String key = keys.next();
      // A known key's record is overwritten field by field. A field missing from the JSON takes
      // the default given here (NONE, false, "", 0), not the old value.
      JSONObject record = json.optJSONObject(key);
      CacheItem item = item(key);
      item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
      item.cached = record.optBoolean("cached");
      item.fileName = record.optString("fileName", "");
      item.progress = record.optInt("progress");
    }
  }
}
