/*
 * Holds an ordered track list with a current index that can run from -1 (nothing chosen) to
 * size-1, plus repeat and shuffle modes that control how advance and previous move.
 * PlaylistBuilder copies its header fields and track arrays into a new Playlist, replacing each
 * podcast track with the episodes read from its RSS feed. PlaylistStore saves a Playlist as one
 * JSON object with a timestamp and later rebuilds it; loading happens in two steps, load and then
 * createPlaylist. Playlists are plain objects with no locking, so builders and stores rely on
 * their own volatile state fields when they run on other threads.
 */
package com.EvdaTro.NewWestlife;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a screen shows and the player plays, with the current index and the repeat and
 * shuffle modes. PlaylistBuilder makes one from the track arrays and expands podcast feeds;
 * PlaylistStore keeps one in a private JSON file.
 */
public class Playlist
{
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
  
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
  
  public enum LoadMode { AUTOMATIC }
  
  /** MANUAL is the user's next; TRACK_ENDED follows the repeat mode. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }
  
  public String id;
  public String title;
  public String author;
  public String description;
  public String genre;
  public String artworkUrl;
  public String version;
  /** The asset folder of the playlist's asset tracks. */
  public String folder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  /**
   * Only the builder and the store add to this list, since neither the class nor its nested
   * classes expose any other way to insert tracks.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * -1 means no track is current; getCurrentItem then gives null and advance moves to index 0.
   */
  private int currentIndex = -1;
  
  /** Nothing to prepare: playlists are plain objects. */
  public static void ensureLoaded() {}
  
  /** True when one of the tracks is a podcast feed that has to be expanded. */
  public static boolean isExpandable(Context context, int typesRes, int filesRes)
  {
    for (String type : context.getResources().getStringArray(typesRes))
    {
      // Only the types array is scanned, so one podcast entry anywhere is enough to return true.
      if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
        return true;
      }
    }
    return false;
  }
  
  public int size()
  {
    return this.items.size();
  }
  
  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? this.items.get(index) : null;
  }
  
  public String getTrackUri(int index)
  {
    return isValidIndex(index) ? this.items.get(index).uri : null;
  }
  
  public int getCurrentIndex()
  {
    return this.currentIndex;
  }
  
  public void setCurrentIndex(int index)
  {
    this.currentIndex = index;
  }
  
  public boolean isCurrentIndex(int index)
  {
    // Checking the range as well means -1 never counts as current, even when index is also -1.
    return (index == this.currentIndex) && isValidIndex(index);
  }
  
  public AudioItem getCurrentItem()
  {
    return getItem(this.currentIndex);
  }
  
  public boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < this.items.size());
  }
  
  public int indexOf(AudioItem item)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      // This matches by isSameTrack, while indexOfUri compares only uri strings, so the two can
      // find different tracks.
      if (this.items.get(i).isSameTrack(item)) {
        return i;
      }
    }
    return -1;
  }
  
  public int indexOfUri(String uri)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      if (this.items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }
  
  /** Reorders the tracks at random, keeping the current track current. */
  public void shuffle()
  {
    AudioItem current = getCurrentItem();
    // Collections.shuffle reorders the list in place; the current item is then found again with
    // equals to keep it current, for example index 2 becoming 0 if that track landed first.
    Collections.shuffle(this.items);
    if (current != null) {
      this.currentIndex = this.items.indexOf(current);
    }
  }
  
  /** Moves to the next track; false when the end is reached and nothing repeats. */
  public boolean advance(AdvanceReason reason)
  {
    if (this.items.isEmpty()) {
      return false;
    }
    // Only a natural track end repeats the same track; a MANUAL advance under ONE_TRACK moves on
    // and, at the end, wraps like ALL_TRACKS.
    if ((reason == AdvanceReason.TRACK_ENDED) && (this.repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(this.currentIndex)) {
      return true;
    }
    // Example with 3 tracks: from -1 or 0 or 1 this simply steps to the next index; only from
    // index 2 do the repeat rules below apply.
    if (this.currentIndex + 1 < this.items.size())
    {
      this.currentIndex++;
      return true;
    }
    if (this.repeatMode == RepeatMode.OFF) {
      return false;
    }
    // At the wrap the whole list is shuffled again, and unlike shuffle() the old current track is
    // not tracked, so play restarts from whatever track lands first.
    if (this.shuffleMode == ShuffleMode.SHUFFLE) {
      Collections.shuffle(this.items);
    }
    this.currentIndex = 0;
    return true;
  }
  
  public void previous()
  {
    // At index 0 this wraps to the last track only under ALL_TRACKS; otherwise, or with -1, the
    // index is left as it is.
    if (this.currentIndex > 0) {
      this.currentIndex--;
    } else if ((this.repeatMode == RepeatMode.ALL_TRACKS) && !this.items.isEmpty()) {
      this.currentIndex = this.items.size() - 1;
    }
  }
  
  public boolean isSameObject(Playlist other)
  {
    return this == other;
  }
  
  public boolean isSameAs(Object other)
  {
    // A playlist with a null id is never the same as anything, even itself.
    return (other instanceof Playlist) && (this.id != null) && this.id.equals(((Playlist) other).id);
  }
  
  public boolean hasSameOrder(Playlist other)
  {
    if ((other == null) || (other.size() != size())) {
      return false;
    }
    for (int i = 0; i < size(); i++)
    {
      // Compares positions one by one with isSameTrack, so the same tracks in a different order
      // give false.
      if (!this.items.get(i).isSameTrack(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
   * build() expands each podcast track into the episodes of its feed.
   */
  public static class PlaylistBuilder
  {
    public String path;
    public String playlistId;
    public String title;
    public String author;
    public String description;
    public String genre;
    public String artworkUrl;
    public String version;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile boolean built;
    
    /**
     * This constructor sets no fields, so the id, title and tracks have to be assigned or added
     * afterwards.
     */
    public PlaylistBuilder(Context context) {}
    
    public PlaylistBuilder(String id, String title)
    {
      this.playlistId = id;
      this.title = title;
    }
    
    public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types)
    {
      return addTracks(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
        context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types));
    }
    
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // files drives the loop; titles, descriptions and types must be at least as long, or an
      // ArrayIndexOutOfBoundsException is thrown.
      for (int i = 0; i < files.length; i++) {
        this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
      }
      return this;
    }
    
    public void cancel()
    {
      this.cancelled = true;
    }
    
    public boolean isCancelled()
    {
      return this.cancelled;
    }
    
    /** Made and not yet built. */
    public boolean isPending()
    {
      return !this.running && !this.built;
    }
    
    public boolean isRunning()
    {
      return this.running;
    }
    
    /** The playlist, or null when a feed can't be read or the build is cancelled. */
    public Playlist build()
    {
      // The flags are volatile so another thread can see isRunning, isPending and a cancel while
      // build runs here.
      this.running = true;
      try
      {
        Playlist playlist = new Playlist();
        playlist.id = this.playlistId;
        playlist.title = this.title;
        playlist.author = this.author;
        playlist.description = this.description;
        playlist.genre = this.genre;
        playlist.artworkUrl = this.artworkUrl;
        playlist.version = this.version;
        playlist.folder = this.path;
        playlist.shuffleMode = this.shuffleMode;
        playlist.repeatMode = this.repeatMode;
        for (AudioItem track : this.tracks)
        {
          // Cancellation is checked only between tracks, so a feed that is already being read
          // finishes first.
          if (this.cancelled) {
            return null;
          }
          if (track.trackType == AudioItem.TrackType.PODCAST) {
            // The podcast track itself is not kept; its episodes take its place, in feed order.
            playlist.items.addAll(readFeed(track.uri));
          } else {
            playlist.items.add(track);
          }
        }
        // Shuffling happens after the feeds are expanded, so episodes mix with the other tracks.
        if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
          playlist.shuffle();
        }
        return playlist;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return null;
      }
      finally
      {
        // built is set even on failure or cancel, so isPending is false after any build attempt.
        this.running = false;
        this.built = true;
      }
    }
    
    /** The enclosures of an RSS feed's items, as URL tracks with the items' titles and descriptions. */
    private static List<AudioItem> readFeed(String url) throws Exception
    {
      List<AudioItem> episodes = new ArrayList<AudioItem>();
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try (InputStream in = connection.getInputStream())
      {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        AudioItem episode = null;
        // Events are handled until END_DOCUMENT; tags outside an item, such as the channel's own
        // title, are ignored because episode is null there.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
          if (event == XmlPullParser.START_TAG)
          {
            String name = parser.getName();
            if ("item".equals(name)) {
              // The uri starts as null and is set only by an enclosure tag.
              episode = new AudioItem(null, "", "", AudioItem.TrackType.URL);
            } else if ((episode != null) && "title".equals(name)) {
              episode.title = parser.nextText();
            } else if ((episode != null) && "description".equals(name)) {
              episode.description = parser.nextText();
            } else if ((episode != null) && "enclosure".equals(name)) {
              episode.uri = parser.getAttributeValue(null, "url");
            }
          }
          else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName()) && (episode != null))
          {
            // Items without an enclosure url have nothing to play and are dropped.
            if (episode.uri != null) {
              episodes.add(episode);
            }
            episode = null;
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
      return episodes;
    }
  }
  
  /**
   * Saves a playlist to a private JSON file with the time it was saved, and loads it back. A
   * state of CANCELLED, set from another thread, stops a load.
   */
  public static class PlaylistStore
  {
    public enum LoaderState { IDLE, LOADING, SAVING, LOADED, SAVED, FAILED, CANCELLED }
    
    /**
     * volatile so that a CANCELLED set on another thread is seen by load.
     */
    public volatile LoaderState state = LoaderState.IDLE;
    public long timestamp;
    private final Playlist playlist;
    /**
     * Kept from load so that createPlaylist can build the playlist later; it is null until a load
     * has parsed a file.
     */
    private JSONObject json;
    
    public PlaylistStore()
    {
      this(null);
    }
    
    public PlaylistStore(Playlist playlist)
    {
      this.playlist = playlist;
    }
    
    public boolean isLoading()
    {
      return this.state == LoaderState.LOADING;
    }
    
    public boolean isSaving()
    {
      return this.state == LoaderState.SAVING;
    }
    
    public boolean isCancelled()
    {
      return this.state == LoaderState.CANCELLED;
    }
    
    public boolean hasFailed()
    {
      return this.state == LoaderState.FAILED;
    }
    
    /** Reads the file; FileNotFoundException when it is absent, hasFailed() when it is not a playlist. */
    public void load(Context context, String filename) throws IOException
    {
      this.state = LoaderState.LOADING;
      byte[] data;
      // A missing file throws FileNotFoundException here, and state stays LOADING.
      try (FileInputStream in = context.openFileInput(filename))
      {
        data = readAll(in);
      }
      // A cancel that arrived during the read wins: state stays CANCELLED and json is not
      // replaced.
      if (this.state == LoaderState.CANCELLED) {
        return;
      }
      try
      {
        this.json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // Reading timestamp and tracks here means a file lacking either ends as FAILED instead of
        // LOADED.
        this.timestamp = this.json.getLong("timestamp");
        this.json.getJSONArray("tracks");
        this.state = LoaderState.LOADED;
      }
      catch (JSONException e)
      {
        this.state = LoaderState.FAILED;
      }
    }
    
    /** The loaded playlist, or null when nothing was loaded. */
    public Playlist createPlaylist(Context context)
    {
      if (this.state != LoaderState.LOADED) {
        return null;
      }
      try
      {
        Playlist p = new Playlist();
        // JSONObject.put with a null value removes the key, so null fields saved by save come back
        // as null through this default.
        p.id = this.json.optString("id", null);
        p.title = this.json.optString("title", null);
        p.author = this.json.optString("author", null);
        p.description = this.json.optString("description", null);
        p.genre = this.json.optString("genre", null);
        p.artworkUrl = this.json.optString("artworkUrl", null);
        p.version = this.json.optString("version", null);
        p.folder = this.json.optString("folder", null);
        p.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
        JSONArray tracks = this.json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++)
        {
          JSONObject t = tracks.getJSONObject(i);
          // A track without a title or description reads as "", but uri and type must be present
          // or the whole playlist fails.
          AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
            AudioItem.TrackType.valueOf(t.getString("type")));
          item.artist = t.optString("artist", null);
          item.album = t.optString("album", null);
          item.year = t.optString("year", null);
          p.items.add(item);
        }
        return p;
      }
      catch (JSONException e)
      {
        this.state = LoaderState.FAILED;
        return null;
      }
    }
    
    public void save(Context context, String filename) throws IOException
    {
      // This needs the playlist passed to the constructor; the no-argument constructor is for
      // loading only.
      this.state = LoaderState.SAVING;
      try
      {
        JSONObject o = new JSONObject();
        // This save time is what load later reads back into timestamp.
        o.put("timestamp", System.currentTimeMillis());
        o.put("id", this.playlist.id).put("title", this.playlist.title).put("author", this.playlist.author);
        o.put("description", this.playlist.description).put("genre", this.playlist.genre);
        o.put("artworkUrl", this.playlist.artworkUrl).put("version", this.playlist.version);
        o.put("folder", this.playlist.folder);
        o.put("repeatMode", this.playlist.repeatMode.name()).put("shuffleMode", this.playlist.shuffleMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : this.playlist.items)
        {
          tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("type", item.trackType.name())
            .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        o.put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier file of that name; an IOException while writing
        // propagates and leaves state as SAVING.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
          out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
        this.state = LoaderState.SAVED;
      }
      catch (JSONException e)
      {
        // JSON errors are reported as IOException too, so callers handle a single exception type.
        this.state = LoaderState.FAILED;
        throw new IOException(e);
      }
    }
    
    static byte[] readAll(InputStream in) throws IOException
    {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Bytes are appended until read returns -1 at end of stream; an empty file gives an empty
      // array.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }
}
